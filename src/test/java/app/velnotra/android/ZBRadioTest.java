/*
 * The plugin side is driven through Web and only starts or stops ZBRadioService by intent, which
 * the test reads from the shadow application. Robolectric records started services without running
 * them, so the service is then built by hand from that same intent. The checks cover the
 * foreground notification and its title, the wake lock, the static running flag, and the
 * notification permission prompt.
 */
package app.velnotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;

/** ZBRadio start/stop and the notification's Disconnect, through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class ZBRadioTest {
  private final Application app = RuntimeEnvironment.getApplication();

  private static String title(ServiceController<ZBRadioService> service) {
    // This throws a NullPointerException if no foreground notification was posted or it has no
    // title.
    Notification n = shadowOf(service.get()).getLastForegroundNotification();
    return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
  }

  @Test
  public void startKeepsTheServiceInTheForegroundUntilStop() throws Exception {
    Web web = new Web();
    // The permission is granted in advance, so start does not prompt and its reply arrives at
    // once.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    JSONObject reply = web.call("ZBRadio", "start", new JSONObject().put("name", "Base").put("state", "connected"));
    assertTrue(reply.getBoolean("success"));
    Intent intent = shadowOf(app).getNextStartedService();
    assertEquals(ZBRadioService.class.getName(), intent.getComponent().getClassName());

    // Create followed by startCommand (flags 0, start id 1) runs the service as the system would
    // after startService.
    ServiceController<ZBRadioService> service = Robolectric.buildService(ZBRadioService.class, intent).create().startCommand(0, 1);
    assertEquals(4201, shadowOf(service.get()).getLastForegroundNotificationId());
    assertEquals("VelnoTra connected to Base", title(service));
    PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
    assertTrue(wake.isHeld());
    assertEquals("VelnoTra:radio", shadowOf(wake).getTag());
    assertTrue(ZBRadioService.running);

    // A further start command with a new state updates the title of the same service's
    // notification. "reconnecting" ends in an ellipsis, while "connected" does not.
    service.withIntent(new Intent(intent).putExtra(ZBRadioService.EXTRA_STATE, "reconnecting")).startCommand(0, 2);
    assertEquals("VelnoTra reconnecting to Base…", title(service));

    // Stop is only recorded by the shadow, so destroy is run by hand; that is what releases the
    // wake lock and clears running.
    web.call("ZBRadio", "stop", new JSONObject());
    assertEquals(ZBRadioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    service.destroy();
    assertFalse(wake.isHeld());
    assertFalse(ZBRadioService.running);
  }

  @Test
  public void startAsksForNotificationsOnceAndStartsEvenWhenDenied() throws Exception {
    Web web = new Web();
    // This uses post rather than call because the reply waits on the permission answer. Settle
    // lets the bridge reach the permission request.
    String first = web.post("ZBRadio", "start", new JSONObject().put("name", "Base"));
    web.settle();
    ShadowActivity.PermissionsRequest asked = shadowOf(web.activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
    // No service starts while the permission prompt is still open.
    assertNull(shadowOf(app).getNextStartedService());

    // A denial still starts the service and resolves the pending call.
    web.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED});
    assertTrue(web.reply(first).getBoolean("success"));
    assertEquals("Base", shadowOf(app).getNextStartedService().getStringExtra(ZBRadioService.EXTRA_NAME));

    assertTrue(web.call("ZBRadio", "start", new JSONObject()).getBoolean("success"));
    // The second start asks nothing new (the last request is the same object), and with no name
    // the service gets "your radio".
    assertSame(asked, shadowOf(web.activity).getLastRequestedPermission());
    assertEquals("your radio", shadowOf(app).getNextStartedService().getStringExtra(ZBRadioService.EXTRA_NAME));
  }

  @Test
  public void disconnectOnTheNotificationStopsTheServiceAndTellsTheWebLayer() throws Exception {
    Web web = new Web();
    String listener = web.listen("ZBRadio", "disconnectRequested");
    Intent start = new Intent(app, ZBRadioService.class).putExtra(ZBRadioService.EXTRA_NAME, "Base");
    ServiceController<ZBRadioService> service = Robolectric.buildService(ZBRadioService.class, start).create().startCommand(0, 1);
    // The first action on the notification is Disconnect, whose PendingIntent wraps an intent for
    // the service.
    Notification.Action disconnect = shadowOf(service.get()).getLastForegroundNotification().actions[0];
    assertEquals("Disconnect", disconnect.title.toString());

    // Delivering that saved intent as a new start command makes the service stop itself and fire
    // disconnectRequested to the listener.
    service.withIntent(shadowOf(disconnect.actionIntent).getSavedIntent()).startCommand(0, 2);
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    assertTrue(web.reply(listener).getBoolean("success"));
  }
}
