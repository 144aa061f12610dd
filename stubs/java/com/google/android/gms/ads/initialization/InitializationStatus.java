// Stand-in for Google Mobile Ads: initialization status (no details), not the real SDK.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
