/*
 * Starts and stops the keep-alive service from JS. On Android 13+ it asks for notification
 * permission at most once per plugin instance, before a start. start either calls startService
 * directly or goes through the permission request, whose callback notifDone rereads name and state
 * from the saved call. A static instance, set in load, lets the service push a
 * "disconnectRequested" event back to JS listeners.
 */
package app.velnotra.android;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

// Drives ZBRadioService from JS and requests POST_NOTIFICATIONS, which Android
// 13+ needs before our foreground-service notification can be shown at all.
@CapacitorPlugin(
  name = "ZBRadio",
  permissions = {
    @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
  }
)
public class ZBRadioPlugin extends Plugin {

  private static ZBRadioPlugin instance;
  // Set before the request is made, so later start calls never prompt again, even after a denial.
  private boolean askedNotif = false;

  @Override
  public void load() {
    instance = this;
  }

  // Called by the service when the user taps Disconnect on the notification.
  static void onNotificationDisconnect() {
    ZBRadioPlugin p = instance;
    // If no plugin instance has loaded yet the event is dropped; the true flag asks Capacitor to
    // retain it until a listener consumes it.
    if (p != null) p.notifyListeners("disconnectRequested", new JSObject(), true);
  }

  @PluginMethod
  public void start(PluginCall call) {
    // Defaults are used when JS omits the fields; notifDone applies the same defaults.
    String name = call.getString("name", "your radio");
    String state = call.getString("state", "connected");

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !askedNotif
        && ContextCompat.checkSelfPermission(getContext(),
             Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      askedNotif = true;
      try {
        requestPermissionForAlias("notifications", call, "notifDone");
        return;
      } catch (Throwable ignored) {}
      // Couldn't ask — start it anyway; the radio must outlive a denied prompt.
      startService(call, name, state);
      return;
    }
    startService(call, name, state);
  }

  @PermissionCallback
  private void notifDone(PluginCall call) {
    // The permission result is not checked, so a denial still starts the service.
    startService(call, call.getString("name", "your radio"), call.getString("state", "connected"));
  }

  private void startService(PluginCall call, String name, String state) {
    try {
      Intent i = new Intent(getContext(), ZBRadioService.class)
          .putExtra(ZBRadioService.EXTRA_NAME, name)
          .putExtra(ZBRadioService.EXTRA_STATE, state);
      // A foreground-service start obliges the service to call startForeground promptly, which
      // ZBRadioService does in onStartCommand.
      ContextCompat.startForegroundService(getContext(), i);
      call.resolve();
    } catch (Throwable t) {
      // Reporting the failure lets the caller know the keep-alive is not running.
      call.reject("keep-alive not started: " + t.getMessage());
    }
  }

  @PluginMethod
  public void stop(PluginCall call) {
    try {
      getContext().stopService(new Intent(getContext(), ZBRadioService.class));
    } catch (Throwable ignored) {}
    // Always resolves, whether or not the service was running or stopService threw.
    call.resolve();
  }
}
