// Stand-in for Google Mobile Ads: initialization listener, not the real SDK.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {

    void onInitializationComplete(InitializationStatus initializationStatus);
}
