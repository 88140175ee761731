/*
 * Turns URLs and package names from JS into Android intents, and settles each PluginCall exactly
 * once. open accepts only http(s) links and hands them to a browsable handler. openApp tries four
 * steps in order: a deep link pinned to the package, the package's launch intent, a MAIN/LAUNCHER
 * intent aimed at the package, and finally an https fallback page. A step moves on to the next
 * only when it throws, or when no launch intent exists. A successful openApp reports "app" or
 * "web", so the caller knows which one opened.
 */
package app.velnotra.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ZBOpen")
public class ZBOpenPlugin extends Plugin {

  // Open a link in the user's real browser.
  @PluginMethod
  public void open(PluginCall call) {
    String url = call.getString("url");
    if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) {
      call.reject("bad url", "url");
      return;
    }
    try {
      Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      i.addCategory(Intent.CATEGORY_BROWSABLE);
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getActivity().startActivity(i);
      call.resolve();
    } catch (ActivityNotFoundException e) {
      // Caught before Throwable so that the case where no installed activity matches gets its own
      // "no_handler" code.
      call.reject("no app can open this link", "no_handler");
    } catch (Throwable t) {
      // String.valueOf turns a null message into the text "null" instead of throwing.
      call.reject(String.valueOf(t.getMessage()), "error");
    }
  }

  // Open a specific installed app, optionally to an exact page via a deep link.
  @PluginMethod
  public void openApp(PluginCall call) {
    String pkg = call.getString("pkg");
    String url = call.getString("url");
    String fallback = call.getString("fallback");
    // Allows 3 to 100 letters, digits, underscores and dots, e.g. "com.example.app" passes while
    // "a b" or "com/x" is rejected with code "pkg".
    if (pkg == null || !pkg.matches("[A-Za-z0-9_.]{3,100}")) {
      call.reject("bad package", "pkg");
      return;
    }
    // 1. The target's exact page. Targeting the package means Android can
    //    neither resolve it back to us nor ask which app to use.
    if (url != null && !url.isEmpty()) {
      // Any failure here, including the package having no activity for this URL, is swallowed so
      // the launcher steps still run.
      try {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        i.setPackage(pkg);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(i);
        JSObject done = new JSObject();
        done.put("opened", "app");
        call.resolve(done);
        return;
      } catch (Throwable ignored) {}
    }
    // 2. The app's launcher activity.
    try {
      Intent launch = getContext().getPackageManager().getLaunchIntentForPackage(pkg);
      // A null result means no launcher activity was found for the package, and control falls
      // through to step 3.
      if (launch != null) {
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(launch);
        JSObject done = new JSObject();
        done.put("opened", "app");
        call.resolve(done);
        return;
      }
    } catch (Throwable ignored) {}
    // 3. Last resort: a launcher intent aimed directly at the package.
    try {
      Intent guess = new Intent(Intent.ACTION_MAIN);
      guess.addCategory(Intent.CATEGORY_LAUNCHER);
      guess.setPackage(pkg);
      guess.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getActivity().startActivity(guess);
      JSObject done = new JSObject();
      done.put("opened", "app");
      call.resolve(done);
      return;
    } catch (Throwable ignored) {}
    // 4. Not installed: send them to the web page instead.
    if (fallback != null && fallback.startsWith("https://")) {
      try {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(fallback));
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(i);
        JSObject done = new JSObject();
        done.put("opened", "web");
        call.resolve(done);
      } catch (Throwable t) {
        call.reject(String.valueOf(t.getMessage()), "error");
      }
      // This return sits outside the try so the call is never resolved and then rejected.
      return;
    }
    call.reject("app not installed", "no_app");
  }
}
