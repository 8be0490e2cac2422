// Stand-in for the AdMob SDK, which is not served here: an ad with a unit id loads at once; show()
// unloads it and reports it closed on the main thread, as when the user closes it.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
  private String adUnitId;
  private AdListener adListener;
  private boolean loaded;

  public InterstitialAd(Context context) { }
  public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
  public void setAdListener(AdListener adListener) { this.adListener = adListener; }
  public void loadAd(AdRequest adRequest) { loaded = adUnitId != null; }
  public boolean isLoaded() { return loaded; }

  public void show() {
    if (!loaded) {
      return;
    }
    loaded = false;
    new Handler(Looper.getMainLooper()).post(() -> adListener.onAdClosed());
  }
}
