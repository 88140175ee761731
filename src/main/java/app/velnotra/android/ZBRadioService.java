/*
 * Keeps one ongoing, low-importance notification and a partial wake lock alive while JS reports a
 * radio link. onStartCommand does one of two things. It either forwards the notification's
 * Disconnect action to ZBRadioPlugin and stops, or it builds the notification from the name and
 * state extras and enters the foreground. build also creates the notification channel the first
 * time it runs. The static running flag and the wake lock are set only after a successful
 * foreground start, and onDestroy clears them.
 */
package app.velnotra.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * A near-silent foreground service whose only job is to keep Android from
 * killing a process that holds a LoRa radio connection.
 *
 * It is started and stopped from the web layer through ZBRadioPlugin. The
 * service never starts a radio itself.
 */
public class ZBRadioService extends Service {

  static final String CHANNEL = "zb_radio";
  /**
   * A fixed id means each start command replaces the same notification instead of adding another.
   */
  static final int NOTIF_ID = 4201;
  /**
   * Lets onStartCommand tell Disconnect taps apart from ordinary start intents.
   */
  static final String ACTION_DISCONNECT = "app.velnotra.android.RADIO_DISCONNECT";
  static final String EXTRA_NAME = "name";
  static final String EXTRA_STATE = "state";

  // True while the foreground service is actually up.
  static volatile boolean running = false;

  private PowerManager.WakeLock wake;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_DISCONNECT.equals(intent.getAction())) {
      // The user chose Disconnect on the notification. Tell the UI and stop.
      ZBRadioPlugin.onNotificationDisconnect();
      stopSelf();
      return START_NOT_STICKY;
    }

    // A null intent, or a missing extra, falls back to "your radio" and "connected".
    String name = intent != null ? intent.getStringExtra(EXTRA_NAME) : null;
    String state = intent != null ? intent.getStringExtra(EXTRA_STATE) : null;
    Notification n = build(this, name == null ? "your radio" : name,
                                  state == null ? "connected" : state);

    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // From API 29 the service is typed as connected-device; an exception from either
        // startForeground call lands in the catch below.
        startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
      } else {
        startForeground(NOTIF_ID, n);
      }
      running = true;
    } catch (Throwable t) {
      // Degrade to no keep-alive rather than crash.
      Log.w("VelnoTra", "radio keep-alive could not start in the foreground", t);
      // Stopping here keeps a started-but-not-foreground service from lingering.
      stopSelf();
      return START_NOT_STICKY;
    }

    // A partial wake lock: keeps the CPU running, not the screen.
    if (wake == null) {
      PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
      if (pm != null) {
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VelnoTra:radio");
        // Not reference-counted and acquired with no timeout, so the lock is held until the single
        // release in onDestroy.
        wake.setReferenceCounted(false);
        wake.acquire();
      }
    }
    // With START_NOT_STICKY, Android does not recreate the service after the process is killed; JS
    // must call start again.
    return START_NOT_STICKY;
  }

  static Notification build(Context ctx, String name, String state) {
    NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The channel is created only when absent, so an existing channel keeps its first name and
      // importance.
      if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
        // IMPORTANCE_LOW: visible, no sound, no heads-up. Present but unobtrusive.
        NotificationChannel ch = new NotificationChannel(
            CHANNEL, "LoRa radio connection", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Shown while VelnoTra keeps your Meshtastic radio connected in the background.");
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
      }
    }

    // FLAG_UPDATE_CURRENT refreshes a matching existing PendingIntent, and Android 12+ requires
    // the mutability flag to be stated.
    int piFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
    PendingIntent open = PendingIntent.getActivity(ctx, 0,
        new Intent(ctx, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
        piFlags);
    // Request codes 0 and 1 keep the two PendingIntents distinct; this one delivers
    // ACTION_DISCONNECT to onStartCommand.
    PendingIntent disc = PendingIntent.getService(ctx, 1,
        new Intent(ctx, ZBRadioService.class).setAction(ACTION_DISCONNECT), piFlags);

    // For example, state "reconnecting" and name "Base" give "VelnoTra reconnecting to Base…"; any
    // other state, including "connected", gives the connected title.
    String title = "reconnecting".equals(state)
        ? "VelnoTra reconnecting to " + name + "…"
        : "connecting".equals(state)
        ? "VelnoTra connecting to " + name + "…"
        : "VelnoTra connected to " + name;

    return new NotificationCompat.Builder(ctx, CHANNEL)
        .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
        .setContentTitle(title)
        .setContentText("Messages keep arriving over LoRa while your screen is off.")
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setSilent(true)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        // Show it immediately on Android 12+ rather than after a deferral delay.
        .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        .setContentIntent(open)
        .addAction(0, "Disconnect", disc)
        .build();
  }

  @Override
  public void onDestroy() {
    // Cleared first, so the flag reads false even while the lock is being released.
    running = false;
    if (wake != null && wake.isHeld()) wake.release();
    wake = null;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) { return null; }
}
