// Stand-in for Google Play Billing: acknowledge result listener, not the real library.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
