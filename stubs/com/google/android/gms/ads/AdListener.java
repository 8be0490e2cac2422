// Stand-in for the AdMob SDK, which is not served here.
package com.google.android.gms.ads;

public abstract class AdListener {
  public void onAdLoaded() { }
  public void onAdClosed() { }
  public void onAdFailedToLoad(LoadAdError loadAdError) { }
}
