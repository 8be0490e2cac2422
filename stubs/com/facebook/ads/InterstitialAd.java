// Stand-in for the Facebook Audience Network SDK, which is not served here: loadAd() loads at once;
// show() unloads the ad and reports it displayed, then dismissed, on the main thread, as when the
// user closes it.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
  private InterstitialAdListener listener;
  private boolean loaded;

  public InterstitialAd(Context context, String placementId) { }
  public void setAdListener(InterstitialAdListener listener) { this.listener = listener; }
  public void loadAd() { loaded = true; }
  public boolean isAdLoaded() { return loaded; }

  public void show() {
    if (!loaded) {
      return;
    }
    loaded = false;
    new Handler(Looper.getMainLooper()).post(() -> {
      listener.onInterstitialDisplayed(this);
      listener.onInterstitialDismissed(this);
    });
  }
}
