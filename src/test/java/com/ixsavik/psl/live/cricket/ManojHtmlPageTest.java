/*
 * Drives the in-app page activity under Robolectric, starting it with a "link" extra and then
 * checking the window flags, the loaded URL and the JavaScript setting. It then checks that the
 * WebView's client keeps followed links inside the same view, and that the spinner hides once a
 * page finishes. Last, it checks that back steps through history before it finishes the activity.
 */
package com.ixsavik.psl.live.cricket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ManojHtmlPageTest {
  @Test
  public void pageLoadsItsLinkKeepsNavigationAndBackStepsBackThenCloses() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ManojHtmlPage.class)
        .putExtra("link", "https://pages.example/live/match.html");
    ManojHtmlPage page = Robolectric.buildActivity(ManojHtmlPage.class, intent).setup().get();
    // Other window flags may be set too, so only these two bits are masked out and compared.
    int flags = page.getWindow().getAttributes().flags;
    assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN,
        flags & (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN));

    WebView web = page.findViewById(R.id.manoj_html_webview);
    ShadowWebView shadow = shadowOf(web);
    assertEquals("https://pages.example/live/match.html", shadow.getLastLoadedUrl());
    assertTrue(web.getSettings().getJavaScriptEnabled());

    // A true return means the client handled the URL itself, and the next check shows it did so by
    // loading it in this same WebView.
    assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://pages.example/next.html"));
    assertEquals("https://pages.example/next.html", shadow.getLastLoadedUrl());

    RelativeLayout main = page.findViewById(R.id.manoj_html_activity);
    // The spinner is found as the root layout's last child, so the layout must keep adding it
    // last.
    View spinner = main.getChildAt(main.getChildCount() - 1);
    assertEquals(View.VISIBLE, spinner.getVisibility());
    shadow.getWebViewClient().onPageFinished(web, "https://pages.example/next.html");
    assertEquals(View.GONE, spinner.getVisibility());

    // Robolectric's WebView keeps no history by itself: record the two pages as a browser would.
    shadow.pushEntryToHistory("https://pages.example/live/match.html");
    shadow.pushEntryToHistory("https://pages.example/next.html");
    // With two history entries the view can go back, so the first press goes back once and leaves
    // the activity running.
    page.onBackPressed();
    assertEquals(1, shadow.getGoBackInvocations());
    assertFalse(page.isFinishing());
    // The second press finishes the activity instead of going back again.
    page.onBackPressed();
    assertTrue(page.isFinishing());
  }
}
