// Stand-in for Google Play Billing: details of a product (none are ever found), not the real library.
package com.android.billingclient.api;

public class ProductDetails {
}
