package app.velnotra.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test helper standing in for the web layer: starts MainActivity under Robolectric and talks to
 * its Capacitor bridge with the same JSON messages, reading each reply or event that the bridge
 * evaluates as window.Capacitor.fromNative(...).
 */
final class Web {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final Bridge bridge;
  private final ShadowWebView webView;
  private final List<JSONObject> received = new ArrayList<>();
  private String lastScript;
  private int nextId;

  Web() {
    // Host gap: Capacitor's bridge needs an installed WebView package.
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0.6723.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    bridge = activity.getBridge();
    webView = shadowOf(bridge.getWebView());
  }

  /** Posts a plugin call as the web layer does; returns its callback id. */
  String post(String pluginId, String methodName, JSONObject options) throws JSONException {
    String id = "c" + (++nextId);
    JSONObject message = new JSONObject().put("type", "message").put("callbackId", id)
        .put("pluginId", pluginId).put("methodName", methodName).put("options", options);
    ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(message.toString());
    return id;
  }

  /** Calls a plugin method and returns the reply: {success, data} or {success: false, error}. */
  JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
    return reply(post(pluginId, methodName, options));
  }

  /** Adds a listener for an event; each event then arrives through reply(id). */
  String listen(String pluginId, String eventName) throws Exception {
    return post(pluginId, "addListener", new JSONObject().put("eventName", eventName));
  }

  /** Waits up to five seconds for the next message to callback id; fails the test without one. */
  JSONObject reply(String id) throws Exception {
    long deadline = System.currentTimeMillis() + 5000;
    while (System.currentTimeMillis() < deadline) {
      settle();
      for (Iterator<JSONObject> it = received.iterator(); it.hasNext(); ) {
        JSONObject message = it.next();
        if (id.equals(message.getString("callbackId"))) { it.remove(); return message; }
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no reply to " + id);
  }

  /** Lets the plugin thread finish its work, then runs the main looper, keeping every message. */
  void settle() throws InterruptedException {
    CountDownLatch latch = new CountDownLatch(1);
    bridge.execute(latch::countDown);
    latch.await(5, TimeUnit.SECONDS);
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    do {
      looper.runOneTask();
      String script = webView.getLastEvaluatedJavascript();
      // Each evaluation is a new string, so a repeat of the same text still counts.
      if (script != null && script != lastScript) {
        lastScript = script;
        try {
          received.add(new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))));
        } catch (JSONException e) {
          throw new AssertionError(script, e);
        }
      }
    } while (!looper.isIdle());
  }
}
