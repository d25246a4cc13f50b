/*
 * Handles Firebase messaging callbacks: refreshed tokens go to `PushTokenRegistrar`, and data
 * messages of type `COORDINATOR_COMMUNICATION` become notifications that open `MainActivity` at an
 * `/agent/` route. Priority `URGENT` or `IMPORTANT` selects the high-importance channel and high
 * priority; any other value selects the default channel. The notification body is always the
 * generic string resource, never message content.
 */
package org.velvevo.resetagent;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class ResetFirebaseMessagingService extends FirebaseMessagingService {
  /**
   * Channel ids shared by the builder below and by `ensureChannels`; the two must agree or the
   * post targets a channel that was never created.
   */
  private static final String CHANNEL_GENERAL = "coordinator_communications";
  private static final String CHANNEL_URGENT = "coordinator_communications_urgent";

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
    // The upload happens only if a portal session cookie already exists.
    PushTokenRegistrar.registerToken(this, token);
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    super.onMessageReceived(remoteMessage);

    Map<String, String> data = remoteMessage.getData();
    // Messages of any other type, or with no type key, produce no notification.
    if (!"COORDINATOR_COMMUNICATION".equals(data.get("type"))) {
      return;
    }
    // From API 33, without the runtime notification permission the message is silently dropped.
    if (
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
    ) {
      return;
    }

    String priority = data.get("priority");
    String route = data.get("route");
    String communicationId = data.get("communicationId");
    // Only routes starting with `/agent/` pass through to the activity; for example null or
    // "/admin" becomes "/agent/notifications".
    if (route == null || !route.startsWith("/agent/")) {
      route = "/agent/notifications";
    }
    // Matching is exact and case-sensitive: "urgent" or null falls to the general channel.
    boolean urgent = "URGENT".equals(priority) || "IMPORTANT".equals(priority);
    String channelId = urgent ? CHANNEL_URGENT : CHANNEL_GENERAL;

    ensureChannels();
    // With `CLEAR_TOP` and `SINGLE_TOP`, an existing `MainActivity` in the task has activities
    // above it cleared and receives this intent through `onNewIntent` instead of being recreated.
    Intent intent = new Intent(this, MainActivity.class);
    intent.addFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
    );
    intent.putExtra("route", route);

    int notificationId;
    try {
      // The id is also the PendingIntent request code, so a repeated communicationId replaces its
      // notification and intent. Masking keeps the id non-negative, for example
      // -5 & Integer.MAX_VALUE = 2147483643.
      notificationId = communicationId == null
          ? (int) (System.currentTimeMillis() & Integer.MAX_VALUE)
          : Integer.parseInt(communicationId) & Integer.MAX_VALUE;
    } catch (NumberFormatException ignored) {
      // A non-numeric id, or one too large for an int such as "99999999999", uses its masked
      // `hashCode`, so the same string still maps to the same notification id.
      notificationId = communicationId == null
          ? 1
          : communicationId.hashCode() & Integer.MAX_VALUE;
    }
    // `FLAG_UPDATE_CURRENT` replaces the extras of an existing pending intent with the same
    // request code, so a replaced notification opens the newest route.
    PendingIntent pendingIntent = PendingIntent.getActivity(
        this,
        notificationId,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    // `URGENT` and `IMPORTANT` share a channel but get different titles.
    String title = "URGENT".equals(priority)
        ? "Urgent Reset Nigeria communication"
        : "IMPORTANT".equals(priority)
            ? "Important Reset Nigeria communication"
            : "New Reset Nigeria communication";
    // Channel-based builders exist only from API 26; older devices rely on `setPriority` below
    // instead.
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(this, channelId)
        : new Notification.Builder(this);
    builder
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(title)
        .setContentText(getString(R.string.notification_generic_text))
        .setStyle(
            new Notification.BigTextStyle()
                .bigText(getString(R.string.notification_generic_text))
        )
        .setAutoCancel(true)
        .setContentIntent(pendingIntent)
        .setPriority(
            urgent
                ? Notification.PRIORITY_HIGH
                : Notification.PRIORITY_DEFAULT
        );

    NotificationManager manager = (NotificationManager) getSystemService(
        Context.NOTIFICATION_SERVICE
    );
    if (manager != null) {
      // Posting with an id already shown replaces that notification instead of adding another.
      manager.notify(notificationId, builder.build());
    }
  }

  /**
   * Runs before every post; creating a channel whose id already exists does not reset the
   * importance the user chose, so repeated calls leave user settings intact.
   */
  private void ensureChannels() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }
    NotificationManager manager = (NotificationManager) getSystemService(
        Context.NOTIFICATION_SERVICE
    );
    if (manager == null) {
      return;
    }
    NotificationChannel general = new NotificationChannel(
        CHANNEL_GENERAL,
        getString(R.string.notification_channel_general),
        NotificationManager.IMPORTANCE_DEFAULT
    );
    general.setDescription(
        "Reset Nigeria coordinator communications for Reset Agents."
    );
    NotificationChannel urgent = new NotificationChannel(
        CHANNEL_URGENT,
        getString(R.string.notification_channel_urgent),
        NotificationManager.IMPORTANCE_HIGH
    );
    urgent.setDescription(
        "Important and urgent Reset Nigeria coordinator communications."
    );
    manager.createNotificationChannel(general);
    manager.createNotificationChannel(urgent);
  }
}
