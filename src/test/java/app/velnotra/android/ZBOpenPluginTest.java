/*
 * Each test starts a fresh Web, calls ZBOpen, and checks the reply's data or error code. It also
 * checks the intents the plugin started through the activity, read from the shadow activity's
 * queue.
 */
package app.velnotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ZBOpen.open and ZBOpen.openApp, called through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class ZBOpenPluginTest {
  @Test
  public void openHandsHttpsLinksToABrowserAndRejectsOthers() throws Exception {
    Web web = new Web();
    // An https URL is accepted and launched as a browsable VIEW intent, with the URL as its data.
    JSONObject reply = web.call("ZBOpen", "open", new JSONObject().put("url", "https://example.com/a"));
    assertTrue(reply.getBoolean("success"));
    Intent started = shadowOf(web.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
    assertEquals("https://example.com/a", started.getDataString());

    for (JSONObject options : new JSONObject[] {new JSONObject().put("url", "intent://x"), new JSONObject()}) {
      assertEquals("url", web.call("ZBOpen", "open", options).getJSONObject("error").getString("code"));
    }
    assertNull(shadowOf(web.activity).getNextStartedActivity());
  }

  @Test
  public void openAppOpensTheDeepLinkInThatPackage() throws Exception {
    Web web = new Web();
    JSONObject reply = web.call("ZBOpen", "openApp",
        new JSONObject().put("pkg", "com.example.radio").put("url", "https://example.com/chat/7"));
    assertEquals("app", reply.getJSONObject("data").getString("opened"));
    Intent started = shadowOf(web.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals("com.example.radio", started.getPackage());
    assertEquals("https://example.com/chat/7", started.getDataString());

    reply = web.call("ZBOpen", "openApp", new JSONObject().put("pkg", "a b"));
    // A package name containing a space is rejected with code "pkg".
    assertEquals("pkg", reply.getJSONObject("error").getString("code"));
  }

  @Test
  public void openAppFallsBackToTheWebPageWhenNoAppHandlesIt() throws Exception {
    Web web = new Web();
    // With activity checks on, startActivity throws ActivityNotFoundException when nothing
    // matches. Nothing is installed for com.example.radio, so the plugin must fall back.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
    // The only installed activity is a browser that takes https VIEW links with the BROWSABLE and
    // DEFAULT categories. That is enough for the fallback URL to resolve.
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_BROWSABLE);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataScheme("https");
    shadowOf(web.activity.getPackageManager()).addActivityIfNotPresent(browser);
    shadowOf(web.activity.getPackageManager()).addIntentFilterForActivity(browser, filter);

    JSONObject reply = web.call("ZBOpen", "openApp", new JSONObject().put("pkg", "com.example.radio")
        .put("url", "radio://chat/7").put("fallback", "https://example.com/get"));
    assertEquals("web", reply.getJSONObject("data").getString("opened"));
    Intent started = shadowOf(web.activity).getNextStartedActivity();
    assertEquals("https://example.com/get", started.getDataString());
    // The fallback page opens in any browser and is not pinned to the radio package.
    assertNull(started.getPackage());

    reply = web.call("ZBOpen", "openApp", new JSONObject().put("pkg", "com.example.radio"));
    // With no url and no fallback, and no app for the package, the reply is "no_app".
    assertEquals("no_app", reply.getJSONObject("error").getString("code"));
  }
}
