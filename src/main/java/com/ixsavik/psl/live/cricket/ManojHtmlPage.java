/*
 * Shows a full-screen page in a WebView for the URL passed in the "link" extra, with a large
 * spinner centred over it until a page finishes loading. Links tapped inside the page load in the
 * same WebView, and Back walks that history before closing the screen.
 */
package com.ixsavik.psl.live.cricket;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class ManojHtmlPage extends Activity {
  private ProgressBar loadingProgress;
  private WebView htmlPageView;
  private String paramUrl = "";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The screen stays on and shows no title bar. requestWindowFeature must run before
    // setContentView, or Android throws.
    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.manoj_html_activity);
    RelativeLayout mainRel = findViewById(R.id.manoj_html_activity);
    // The spinner is built in code and added centred to the root layout at 102 by 102 pixels.
    // onPageFinished hides it and nothing shows it again.
    loadingProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(102,102);
    params.addRule(RelativeLayout.CENTER_IN_PARENT);
    mainRel.addView(loadingProgress, params);
    loadingProgress.setVisibility(View.VISIBLE);
		
    htmlPageView = findViewById(R.id.manoj_html_webview);
    // The target comes from the "link" extra set by the caller, either a button link or the
    // privacy page.
    paramUrl = getIntent().getStringExtra("link");
    htmlPageView.setWebViewClient(new WebViewClient() {
      // Loading the URL here and returning true keeps every followed link inside this WebView
      // instead of passing it to another app.
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
      }
	  
      public void onPageFinished(WebView view, String url) {
	    super.onPageFinished(view, url);
        loadingProgress.setVisibility(View.GONE);
      }
      @Override
	  public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Load errors get only the default handling, and no message is shown to the user.
        super.onReceivedError(view, request, error);
	  }
    });
    // JavaScript is switched on before loadUrl so that the first page already runs with it.
    htmlPageView.getSettings().setJavaScriptEnabled(true);
    htmlPageView.loadUrl(paramUrl);
  }
	
 @Override
 public void onBackPressed() {
   // Back steps back inside the WebView while it has history; only then does it close this screen.
   if (htmlPageView.canGoBack()) {
     htmlPageView.goBack();
   } else {
     super.onBackPressed();
	 finish();
   }
 }
}
