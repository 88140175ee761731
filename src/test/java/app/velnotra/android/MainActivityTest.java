/*
 * Launch checks for MainActivity. Each check is built through Web, which runs the full
 * create-start-resume lifecycle and exposes the activity and its Capacitor bridge.
 */
package app.velnotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The launcher starts with its splash let go, its theme and the four plugins on the bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void launchRegistersTheFourPlugins() {
    Web web = new Web();
    assertEquals(Lifecycle.State.RESUMED, web.activity.getLifecycle().getCurrentState());
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VelnoTra")) {
      // Any log line under the tag VelnoTra that contains "splash screen setup skipped" fails the
      // test, and that log text becomes the failure message.
      assertFalse(item.msg, item.msg.contains("splash screen setup skipped"));
    }
    assertEquals(R.style.AppTheme_NoActionBar, web.activity.getThemeResId());
    for (String plugin : new String[] {"GoogleNative", "ZBOpen", "ZBMesh", "ZBRadio"}) {
      assertNotNull(plugin, web.bridge.getPlugin(plugin));
    }
  }

  @Test
  public void aSecondLaunchComparesTheStoredAppVersion() {
    // Both launches share one Robolectric application within this test, so whatever the first
    // stores is present for the second; only reaching RESUMED is checked.
    new Web().controller.pause().stop().destroy();
    assertEquals(Lifecycle.State.RESUMED, new Web().activity.getLifecycle().getCurrentState());
  }
}
