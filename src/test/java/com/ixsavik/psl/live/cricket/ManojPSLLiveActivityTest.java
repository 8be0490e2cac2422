/*
 * Tests the main screen against an HTTPS server that is started before each test and stopped after
 * it. Each test writes the config file the server hands out, opens a fresh activity and waits for
 * its spinner to hide. It then checks the eight button labels, the intents that the buttons and
 * the privacy menu item start, and whether a page opens at once or only after an interstitial
 * closes. The server reads the file again on each request, so a test can rewrite it and open
 * another activity partway through.
 */
package com.ixsavik.psl.live.cricket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import androidx.appcompat.widget.Toolbar;
import com.sun.net.httpserver.HttpsServer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import server.StubServer;

/** Runs the main screen against the stand-in server (stubs/), whose caller's country is PK. */
@RunWith(RobolectricTestRunner.class)
public class ManojPSLLiveActivityTest {
  /**
   * This is the file the server reads per request; deleting it makes the config request answer
   * 404.
   */
  private static final Path CONFIG = Path.of("target/appconfig.txt");
  /**
   * The order matches the expected label lists below: index 0 is manojbt1, index 7 is manojbt8.
   */
  private static final int[] BUTTONS = {R.id.manojbt1, R.id.manojbt2, R.id.manojbt3, R.id.manojbt4,
      R.id.manojbt5, R.id.manojbt6, R.id.manojbt7, R.id.manojbt8};
  private HttpsServer server;

  // Started in each test, where Robolectric has installed its TLS provider (Conscrypt) for both ends
  @Before
  public void startServer() throws Exception {
    server = StubServer.start(CONFIG);
  }

  @After
  public void stopServer() {
    // The zero delay stops the server at once, which frees the fixed port for the next test's
    // server.
    server.stop(0);
  }

  /** Stores the sample config (stubs/appconfig.txt) with the given keys and values changed. */
  private static void storeConfig(String... changes) throws Exception {
    JSONObject config = new JSONObject(Files.readString(Path.of("stubs/appconfig.txt")));
    // The arguments are read as key, value pairs: ("a","1","b","2") puts a=1, then b=2. With no
    // arguments the sample is written back unchanged.
    for (int i = 0; i < changes.length; i += 2) {
      config.put(changes[i], changes[i + 1]);
    }
    Files.writeString(CONFIG, config.toString());
  }

  /** Opens the main screen and waits until its spinner hides, when the config is read or failed. */
  private static ManojPSLLiveActivity open() throws Exception {
    ManojPSLLiveActivity activity = Robolectric.buildActivity(ManojPSLLiveActivity.class).setup().get();
    RelativeLayout main = activity.findViewById(R.id.manoj_list_activity);
    View spinner = main.getChildAt(main.getChildCount() - 1);
    // This allows up to 400 rounds of 50 ms, about 20 seconds: the sleep gives time to work
    // outside the main looper, and idle() then runs what it posted back. The assert after the loop
    // fails the test if the spinner never hid.
    for (int i = 0; i < 400 && spinner.getVisibility() != View.GONE; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(View.GONE, spinner.getVisibility());
    return activity;
  }

  private static List<String> buttonTexts(ManojPSLLiveActivity activity) {
    List<String> texts = new ArrayList<>();
    for (int id : BUTTONS) {
      texts.add(((Button) activity.findViewById(id)).getText().toString());
    }
    return texts;
  }

  private static Intent click(ManojPSLLiveActivity activity, int button) {
    activity.findViewById(button).performClick();
    // Idling first runs whatever the click posted, such as an ad's close callback, before the
    // started intent is read. The result is null when nothing started.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(activity).getNextStartedActivity();
  }

  /** Clicks the first button: "now" when the page opens at once, "ad" when it opens as an ad closes. */
  private static String pageOpening(ManojPSLLiveActivity activity) {
    activity.findViewById(R.id.manojbt1).performClick();
    // An intent read here, before idling, was started directly by the click.
    Intent now = shadowOf(activity).getNextStartedActivity();
    shadowOf(Looper.getMainLooper()).idle();
    // One read only after idle() came from a posted callback, such as an ad closing.
    Intent later = shadowOf(activity).getNextStartedActivity();
    // Exactly one of the two reads may hold an intent, so a page opened twice or never fails here.
    assertTrue("the page opens once", (now == null) != (later == null));
    return now != null ? "now" : "ad";
  }

  @Test
  public void mainScreenShowsServerTextsForListedCountry() throws Exception {
    storeConfig();
    ManojPSLLiveActivity activity = open();
    assertEquals(List.of("Live Match", "Highlights", "Share App", "Open in Browser", "Schedule",
        "Points Table", "Teams", "News"), buttonTexts(activity));
    Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
    // The privacy item must be in the action bar's menu once the screen is up.
    assertNotNull(bar.getMenu().findItem(R.id.privacy_menu));
  }

  @Test
  public void countryOutsideListGetsBundledTextsAndListTextEnablesAll() throws Exception {
    // The server's country for this caller is not in "US,AE", so the bundled labels show.
    storeConfig("mulki_list", "US,AE");
    assertEquals(List.of("Live Score", "Schedule", "Teams", "Points Table", "Results", "Venues",
        "Players", "News"), buttonTexts(open()));

    // A list value equal to its own key name enables every country, so the server's labels return.
    storeConfig("mulki_list", "mulki_list");
    assertEquals("Live Match", buttonTexts(open()).get(0));
  }

  @Test
  public void missingConfigShowsAppErrorAndBundledButtons() throws Exception {
    Files.deleteIfExists(CONFIG);
    ManojPSLLiveActivity activity = open();
    // A missing config shows this toast and falls back to the bundled buttons and links.
    assertEquals("App Error!", ShadowToast.getTextOfLatestToast());
    assertEquals("Live Score", buttonTexts(activity).get(0));
    assertEquals("https://pages.example/pages/PageD.html",
        click(activity, R.id.manojbt1).getStringExtra("link"));
  }

  @Test
  public void buttonsOpenTheirConfiguredLinks() throws Exception {
    storeConfig();
    ManojPSLLiveActivity activity = open();
    Intent page = click(activity, R.id.manojbt1);
    assertEquals(ManojHtmlPage.class.getName(), page.getComponent().getClassName());
    assertEquals("https://pages.example/live/match.html", page.getStringExtra("link"));

    // The chooser wraps a send intent whose text ends with the app's package id.
    Intent chooser = click(activity, R.id.manojbt3);
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.ixsavik.psl.live.cricket"));

    Intent view = click(activity, R.id.manojbt4);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    // This button opens its link in an outside app with ACTION_VIEW instead of the in-app page.
    assertEquals("https://pages.example/live/stream.html?OPENDEFAULTAPP", view.getDataString());
  }

  @Test
  public void buttonsOutsideListOpenBundledPages() throws Exception {
    storeConfig("mulki_list", "US");
    ManojPSLLiveActivity activity = open();
    // Outside the list, the second button opens a bundled page, as the first does when the config
    // is missing.
    assertEquals("https://pages.example/pages/PageE.html",
        click(activity, R.id.manojbt2).getStringExtra("link"));
  }

  @Test
  public void adsTakeTurnsAndThePageOpensWhenTheAdCloses() throws Exception {
    // Both networks, Facebook once: AdMob, Facebook, then AdMob again, each opening the page as it closes.
    storeConfig("fb_ads_max_limit", "1");
    ManojPSLLiveActivity activity = open();
    // Every click reports "ad", because the page opens only when idle() runs the posted close
    // callback.
    assertEquals(List.of("ad", "ad", "ad"),
        List.of(pageOpening(activity), pageOpening(activity), pageOpening(activity)));

    // Facebook alone, twice: it shows every other click until its limit is used up.
    storeConfig("google_idnew", "short", "fb_ads_max_limit", "2");
    activity = open();
    List<String> openings = new ArrayList<>();
    for (int i = 0; i < 6; i++) {
      openings.add(pageOpening(activity));
    }
    // Facebook ads come on clicks 2 and 4, using up the limit of 2, so clicks 5 and 6 open the
    // page at once.
    assertEquals(List.of("now", "ad", "now", "ad", "now", "now"), openings);
  }

  @Test
  public void adsOffOpenThePageAtOnce() throws Exception {
    // Setting both ad ids to "short" turns both networks off, so no ad holds back the page.
    storeConfig("google_idnew", "short", "facebook_id", "short");
    ManojPSLLiveActivity activity = open();
    assertEquals(List.of("now", "now"), List.of(pageOpening(activity), pageOpening(activity)));

    // Outside the list with AdMob turned off there, and no Facebook ads left.
    storeConfig("mulki_list", "US", "show_admob_outside_mulki_list", "FALSE", "fb_ads_max_limit", "0");
    activity = open();
    assertEquals(List.of("now", "now"), List.of(pageOpening(activity), pageOpening(activity)));
  }

  @Test
  public void privacyItemOpensThePrivacyPage() throws Exception {
    storeConfig();
    ManojPSLLiveActivity activity = open();
    Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
    // A true result means the menu handled the item.
    assertTrue(bar.getMenu().performIdentifierAction(R.id.privacy_menu, 0));
    Intent page = shadowOf(activity).getNextStartedActivity();
    assertEquals(ManojHtmlPage.class.getName(), page.getComponent().getClassName());
    assertEquals("https://pages.example/pages/PageU_privpol.html", page.getStringExtra("link"));
    // A null second intent shows that the item started only one activity.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }
}
