// Stand-in for the AdMob SDK, which is not served here.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
