/*
 * Launcher activity that hosts the Capacitor bridge. Before the bridge is built it installs the
 * splash screen and registers the four native plugins. Each step sits in its own try, so a failure
 * is only logged and startup continues.
 */
package app.velnotra.android;

import android.os.Bundle;
import android.util.Log;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Dismiss the OS splash instantly. installSplashScreen() must run before
    // super.onCreate().
    try {
      // The keep-on-screen condition always returns false, so the splash never holds back the
      // first frame.
      SplashScreen.installSplashScreen(this).setKeepOnScreenCondition(() -> false);
    } catch (Throwable t) {
      Log.w("VelnoTra", "splash screen setup skipped", t);
    }

    // Native plugins must be registered before super.onCreate() builds the
    // bridge. Each is guarded so one failing doesn't block the others.
    try { registerPlugin(GoogleNativePlugin.class); }
    catch (Throwable t) { Log.e("VelnoTra", "GoogleNative plugin not registered", t); }
    try { registerPlugin(ZBOpenPlugin.class); }
    catch (Throwable t) { Log.e("VelnoTra", "ZBOpen plugin not registered", t); }
    try { registerPlugin(ZBMeshPlugin.class); }
    catch (Throwable t) { Log.e("VelnoTra", "ZBMesh plugin not registered", t); }
    try { registerPlugin(ZBRadioPlugin.class); }
    catch (Throwable t) { Log.e("VelnoTra", "ZBRadio plugin not registered", t); }
    // Called last, after every registration attempt. The bridge created here includes only the
    // plugins registered before this point.
    super.onCreate(savedInstanceState);
  }
}
