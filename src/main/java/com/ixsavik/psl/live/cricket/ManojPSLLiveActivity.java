/*
 * Runs the main screen of eight buttons, each opening a link taken from bundled pages or from a
 * remote JSON config, often behind an interstitial ad. onCreate picks the mode by comparing the
 * clock to a fixed cut-off. After the cut-off it chains two Volley requests: a country lookup,
 * then a config fetch that sets appLiveFlag from the country list, prepares AdMob and Facebook
 * interstitials and labels the buttons. A tap goes through adPostAction, which builds the link
 * with prepareFinalUrl and parks the target intent in nextIntent. It then either shows an ad,
 * whose close callback starts that intent, or starts it at once.
 */
package com.ixsavik.psl.live.cricket;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ManojPSLLiveActivity extends AppCompatActivity {
  /**
   * This holds null until the config response arrives. Reads made before then throw, and each
   * reader catches the exception and falls back.
   */
  private JSONObject fullJsonObject;
  private String countryCode;
  /**
   * Being static, the flag outlives this activity instance. onCreate sets it, and the config
   * response sets it again.
   */
  public static boolean appLiveFlag = false;
  private ProgressBar loadingProgress;
  /**
   * This is the pending destination. The ad close callbacks start whatever intent it holds when
   * they fire.
   */
  private Intent nextIntent;
  private com.google.android.gms.ads.InterstitialAd googleIntAd;
  private InterstitialAd facebookIntAd;
  /**
   * Decides which network serves the next tap: true means Facebook, false means AdMob.
   */
  private boolean isFbAdReady;
  /**
   * Only the value "false" (trimmed, any case) suppresses AdMob, and only while appLiveFlag is
   * false. It is null until the config is read.
   */
  private String SHOW_ADMOB_OUTSIDE_MULKI_LIST;
  /**
   * This is the number of Facebook interstitials still allowed. It stays 0 until the config sets
   * it, so facebookAdObjPrep loads nothing before then, and each shown Facebook ad takes one off.
   */
  private int FBADS_MAX_LIMIT;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.manojpsliveactivity);
    // The init listener is empty, so ad loads do not wait for initialization to finish.
    MobileAds.initialize(this, new OnInitializationCompleteListener() {
	@Override
	public void onInitializationComplete(InitializationStatus initializationStatus) {
	}
    });
    RelativeLayout mainRel = findViewById(R.id.manoj_list_activity);
    loadingProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(102,102);
    params.addRule(RelativeLayout.CENTER_IN_PARENT);
    mainRel.addView(loadingProgress, params);
    try {
      // Any exception in this block is swallowed, and then neither path runs and the buttons keep
      // their layout texts.
      SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
      Date date = sdf.parse("04-11-2020 22:22:22");
      Date currDate = new Date();
      // Before the cut-off date only the bundled button texts and pages are used
      if (currDate.compareTo(date) < 0) {
        appLiveFlag = false;
        htmlDataValues();
      } else {
        loadingProgress.setVisibility(View.VISIBLE);
        // Setting the flag here is provisional, because the config response works it out again
        // from the country list.
        appLiveFlag = true;
        firebaseDataGetter();
      }
    } catch(Exception ex){
    }
  }
  
  /**
   * Used as the fallback wherever the config cannot be used. It also hides the spinner.
   */
  private void htmlDataValues() {
    loadingProgress.setVisibility(View.GONE);
    ((Button) findViewById(R.id.manojbt1)).setText(getString(R.string.btn1_str));
    ((Button) findViewById(R.id.manojbt2)).setText(getString(R.string.btn2_str));
    ((Button) findViewById(R.id.manojbt3)).setText(getString(R.string.btn3_str));
    ((Button) findViewById(R.id.manojbt4)).setText(getString(R.string.btn4_str));
    ((Button) findViewById(R.id.manojbt5)).setText(getString(R.string.btn5_str));
    ((Button) findViewById(R.id.manojbt6)).setText(getString(R.string.btn6_str));
    ((Button) findViewById(R.id.manojbt7)).setText(getString(R.string.btn7_str));
    ((Button) findViewById(R.id.manojbt8)).setText(getString(R.string.btn8_str));
  }
  
  // Looks up the user's country code, then loads the remote configuration
  private void firebaseDataGetter() {
     // Each call makes its own queue, and both callbacks stop it once they finish.
     RequestQueue queue = Volley.newRequestQueue(this);
     JsonObjectRequest jsonObjectReq = new JsonObjectRequest(Request.Method.GET, "https://ipinfo.io/json/", null, new Response.Listener<JSONObject>() {
	 @Override
	 public void onResponse(JSONObject response) {
	   try {
	     countryCode = response.getString("country");
	   } catch (Exception e) {
	   } finally {
	     // If "country" is missing, countryCode is set to "invalid" so the config lookup still runs.
	     if(countryCode == null) { countryCode = "invalid"; }
	     queue.stop();
	     // The config fetch starts only after the country is known, because it compares
	     // countryCode against the list.
	     getFirebaseDB();
	   } 
	 }
	  
     }, new Response.ErrorListener() {
       @Override
       public void onErrorResponse(VolleyError error) {
	 // The config is fetched even if the country lookup fails; countryCode is then null and matches
	 // no list entry.
	 queue.stop();
	 getFirebaseDB();
       }
     });
  
   // The first argument is the initial timeout in milliseconds. Retry count and backoff keep
   // Volley's defaults.
   jsonObjectReq.setRetryPolicy(new DefaultRetryPolicy(45678, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
   queue.add(jsonObjectReq);
 }
 
  /**
   * Fetches the config as a JSON object. Its callbacks choose between remote and bundled mode and
   * set up ads.
   */
  private void getFirebaseDB() {
     RequestQueue queue = Volley.newRequestQueue(this);
     JsonObjectRequest jsonObjectReq = new JsonObjectRequest(Request.Method.GET, "https://storage.example/appconfig.txt", null, new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
	  try {
            fullJsonObject = response;
	    // The flag is reset and then set only on a match. If the "mulki_list" value itself
	    // contains the text "mulki_list", every country counts as listed. For example, the list
	    // "PK,AE" with countryCode "ae" matches through equalsIgnoreCase. A null countryCode
	    // matches nothing, and a missing key throws and falls back to the bundled texts.
	    appLiveFlag = false;
	    String[] inputValueArr;
	    if (fullJsonObject.getString("mulki_list").trim().contains("mulki_list")) {
	      appLiveFlag = true;
	    } else {
	      inputValueArr = fullJsonObject.getString("mulki_list").trim().split(",");
	      for (String s : inputValueArr) {
	        if(s.equalsIgnoreCase(countryCode)) {
	          appLiveFlag = true;
	        }
	      }
	    }
	    // Both ad settings must be read before the ad prep calls below. A missing key throws,
	    // which skips ad setup; the bundled texts and pages are used then.
	    FBADS_MAX_LIMIT = fullJsonObject.getInt("fb_ads_max_limit");
	    SHOW_ADMOB_OUTSIDE_MULKI_LIST = fullJsonObject.getString("show_admob_outside_mulki_list");
	    // Both preps run after appLiveFlag and the ad settings are known, because they read them.
	    admobAdObjPrep();
	    facebookAdObjPrep();
	    // If any serverN_text key is missing, the catch below clears the flag and relabels every
	    // button from bundled strings. Ads already prepared stay in place.
	    if(appLiveFlag) {
	      ((Button) findViewById(R.id.manojbt1)).setText(fullJsonObject.getString("server1_text"));
              ((Button) findViewById(R.id.manojbt2)).setText(fullJsonObject.getString("server2_text"));
              ((Button) findViewById(R.id.manojbt3)).setText(fullJsonObject.getString("server3_text"));
              ((Button) findViewById(R.id.manojbt4)).setText(fullJsonObject.getString("server4_text"));
              ((Button) findViewById(R.id.manojbt5)).setText(fullJsonObject.getString("server5_text"));
              ((Button) findViewById(R.id.manojbt6)).setText(fullJsonObject.getString("server6_text"));
              ((Button) findViewById(R.id.manojbt7)).setText(fullJsonObject.getString("server7_text"));
              ((Button) findViewById(R.id.manojbt8)).setText(fullJsonObject.getString("server8_text"));
	    } else {
	      htmlDataValues();
	    }
	  } catch(Exception e){
	    appLiveFlag = false;
	    htmlDataValues();
	  }
	  // Runs after both the success path and the parse-failure path.
	  loadingProgress.setVisibility(View.GONE);
	  queue.stop();
        }
     }, new Response.ErrorListener() {
       @Override
       public void onErrorResponse(VolleyError error) {
	 loadingProgress.setVisibility(View.GONE);
	 queue.stop();
	 // Without the config, the bundled texts and pages are used.
	 appLiveFlag = false;
	 htmlDataValues();
	 Toast.makeText(ManojPSLLiveActivity.this, "App Error!", Toast.LENGTH_LONG).show();
       }
     });
	
   // Caching is off so that each launch reads the current config. The request has its own timeout
   // and 2 retries.
   jsonObjectReq.setShouldCache(false);
   jsonObjectReq.setRetryPolicy(new DefaultRetryPolicy(39364, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
   queue.add(jsonObjectReq);
 }
 
 /**
  * In live mode, a link containing "SHARINGDATA" opens a share chooser and one containing
  * "OPENDEFAULTAPP" opens in an outside app through ACTION_VIEW. Neither of these shows an ad.
  * Every other link, and every link in bundled mode, opens in ManojHtmlPage.
  */
 private void adPostAction(char butValue) {
   String finalLink = prepareFinalUrl(butValue);
   if(appLiveFlag) {
     if(finalLink.contains("SHARINGDATA")) {
       Intent share = new Intent(Intent.ACTION_SEND);
       share.setType("text/plain");
       // The store link is built from this app's own package name.
       String storeLink = "\nhttps://play.google.com/store/apps/details?id="+getPackageName();
       String shareBody = "Watch PSL Live Cricket 2020. Install now @"+storeLink;
       share.putExtra(Intent.EXTRA_SUBJECT, "PSL Live Cricket");
       share.putExtra(Intent.EXTRA_TEXT, shareBody);
       startActivity(Intent.createChooser(share, "Share"));
       return;
     } else if(finalLink.contains("OPENDEFAULTAPP")) {
       Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(finalLink));
       startActivity(i);
       return;
     } else {
       nextIntent = new Intent(ManojPSLLiveActivity.this, ManojHtmlPage.class);
     }
   } else {
     nextIntent = new Intent(ManojPSLLiveActivity.this, ManojHtmlPage.class);
   }
   // The intent is kept in a field because an ad's close callback may start it later.
   nextIntent.putExtra("link", finalLink);
   // Facebook and AdMob interstitials take turns; the page opens when the ad is closed
   if(isFbAdReady) {
     // A loaded Facebook ad is shown and counted against the limit. Otherwise a new one is
     // requested and the page opens at once. Either way the next tap goes to AdMob.
     if(facebookIntAd != null && facebookIntAd.isAdLoaded()) {
       FBADS_MAX_LIMIT--;
       facebookIntAd.show();
     } else {
       facebookAdObjPrep();
       startActivity(nextIntent);
     }
     isFbAdReady = false;
   } else {
     if(googleIntAd != null && googleIntAd.isLoaded()) {
       googleIntAd.show();
     } else {
       admobAdObjPrep();
       startActivity(nextIntent);
     }
     // Facebook is armed for the next tap only if one of its ads is already loaded; otherwise
     // loading starts. For example, the first tap gets AdMob, the second gets Facebook if it
     // loaded, and the third gets AdMob again.
     if(facebookIntAd != null && facebookIntAd.isAdLoaded()) {
       isFbAdReady = true;
     } else {
       facebookAdObjPrep();
     }
   }
 }
 /**
  * The View parameter fits an onClick handler named in the layout. Buttons 1 to 8 pass the letters
  * 'D' to 'K', which select the keys "serverD_value" to "serverK_value".
  */
 public void buttonAction1(View view) {
   adPostAction('D');
 }
 public void buttonAction2(View view) {
   adPostAction('E');
 }
 public void buttonAction3(View view) {
   adPostAction('F');
 }
 public void buttonAction4(View view) {
   adPostAction('G');
 }
 public void buttonAction5(View view) {
   adPostAction('H');
 }
 public void buttonAction6(View view) {
   adPostAction('I');
 }
 public void buttonAction7(View view) {
   adPostAction('J');
 }
 public void buttonAction8(View view) {
   adPostAction('K');
 }
 /**
  * Maps the button letter to a link. For example, 'D' reads "serverD_value" or builds
  * "PageD.html". If the lookup throws, the bundled page is returned.
  */
 private String prepareFinalUrl(char inputChar) {
   String url = "";
   try {
     if(appLiveFlag) {
       url = fullJsonObject.getString("server"+inputChar+"_value");
     } else {
         url = "https://pages.example/pages/Page"+inputChar+".html";
     }
    } catch(Exception ex) {
      url = "https://pages.example/pages/Page"+inputChar+".html";
    }
   return url;
  }
  
  /**
   * Before the config arrives, reading the ID throws and the catch leaves no ad. An ID shorter
   * than 6 characters counts as absent. Each call replaces googleIntAd with a fresh object.
   */
  private void admobAdObjPrep() {
    try {
      if (!appLiveFlag && SHOW_ADMOB_OUTSIDE_MULKI_LIST != null && SHOW_ADMOB_OUTSIDE_MULKI_LIST.trim().equalsIgnoreCase("false")) {
        return;
      }
      String googleAdsId = fullJsonObject.getString("google_idnew");
      if(googleAdsId.trim().length() < 6) {
        return;
      }
      googleIntAd = new com.google.android.gms.ads.InterstitialAd(this);
      googleIntAd.setAdUnitId(googleAdsId);
      AdRequest adRequest = new AdRequest.Builder().build();
      googleIntAd.loadAd(adRequest);

      googleIntAd.setAdListener(new AdListener() {
        @Override
        public void onAdLoaded() {
          super.onAdLoaded();
        }
        @Override
        public void onAdClosed() {
	  // A replacement ad is requested before the pending page opens, so the next AdMob tap can
	  // find one loaded.
	  admobAdObjPrep();
	  startActivity(nextIntent);
        }
        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
          // Load failures are only logged. adPostAction then sees no loaded ad and opens the page
          // directly.
          Log.d("ManojPSLLiveActivity", " = "+loadAdError.getCode() + " : "+loadAdError.getMessage());
          super.onAdFailedToLoad(loadAdError);
        }
      });
    } catch(Exception ex) {
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.privacymenu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.privacy_menu) {
      // The privacy page opens in ManojHtmlPage in either mode, with no ad.
      nextIntent = new Intent(ManojPSLLiveActivity.this, ManojHtmlPage.class);
      nextIntent.putExtra("link", "https://pages.example/pages/PageU_privpol.html");
      startActivity(nextIntent);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private void facebookAdObjPrep() {
    if (FBADS_MAX_LIMIT <= 0) {
      return;
    }
    // A missing key or a missing config leaves the ID null, and no ad is created.
    String facebookPlacementId = null;
    try {
      facebookPlacementId = fullJsonObject.getString("facebook_id");
    } catch(Exception ex) {
	
    }
    if(facebookPlacementId != null && facebookPlacementId.trim().length() >= 6) {
      // Each call builds a new ad object in place of the previous one.
      facebookIntAd = new InterstitialAd(this, facebookPlacementId);
      facebookIntAd.setAdListener(new InterstitialAdListener() {
        @Override
        public void onInterstitialDisplayed(Ad ad) { }
        @Override
        public void onInterstitialDismissed(Ad ad) {
	  // After dismissal the next ad is requested (subject to the limit), and then the pending page
	  // opens.
	  facebookAdObjPrep();
	  startActivity(nextIntent);
        }
        @Override
        public void onError(Ad ad, AdError adError) {
	  // Errors are only logged. The ad stays unloaded, so adPostAction opens pages without it.
	  Log.d("ManojPSLLiveActivity", "facebookAdObjPrep : "+adError.getErrorMessage());
        }

        @Override
        public void onAdLoaded(Ad ad) { }

        @Override
        public void onAdClicked(Ad ad) { }

        @Override
        public void onLoggingImpression(Ad ad) { }
      });

      facebookIntAd.loadAd();
    }
  }
}
