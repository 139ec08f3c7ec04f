/*
 * Decides whether an incoming event may alert the user and, if so, posts a high-priority
 * notification that opens the matching site route in MainActivity. show runs its gates in order: a
 * non-null id, the type filter in supportedEvent, the app's own NotificationWorker switch, then
 * the OS checks in allowed. Only after all of them pass does it create the channel and build the
 * notification. The hash of the event id serves as both the PendingIntent request code and the
 * notification id, so a repeated id replaces its earlier notification instead of stacking.
 */
package ru.tortaza.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/** Shows notifications for important events. */
public final class EventNotification {
    /**
     * Channel id shared by createChannel, allowed and the builder in show. Android fixes a
     * channel's sound and vibration when it is first created, so changing those settings means
     * using a different id.
     */
    public static final String CHANNEL = "tortaza_important_events_v2";

    private EventNotification() { }

    /** Creates the notification channel on Android O and later. */
    public static void createChannel(Context context) {
        // Below O there are no channels, so the builder's priority, defaults and vibrate settings
        // in show carry the alert behaviour there instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            NotificationChannel channel = NotificationChannelFactory.create(
                    CHANNEL, "Сообщения, отклики и избранные вещи", NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            // The pattern lists off and on durations in milliseconds: start at once, vibrate 300,
            // pause 150, vibrate 300.
            channel.setVibrationPattern(new long[]{0, 300, 150, 300});
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), attributes);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            // Creating a channel whose id already exists does not reset settings the user changed,
            // so show can call this before every post.
            manager.createNotificationChannel(channel);
        }
    }

    /** Checks the permission, app-level and channel notification state without requesting anything. */
    public static boolean allowed(Context context) {
        // Posting needs this runtime grant only on Android 13 and later; earlier versions have no
        // such permission, so the check is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A null channel means it has not been created yet, which counts as allowed because
            // show creates it before posting.
            NotificationChannel channel = context.getSystemService(NotificationManager.class).getNotificationChannel(CHANNEL);
            if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
        }
        return true;
    }

    /** Event gate: only these event types are shown to the user. */
    public static boolean supportedEvent(String id, String type) {
        return "message".equals(type) || "market-message".equals(type)
                || "reply".equals(type)
                || "assigned".equals(type)
                || ("market".equals(type) && id != null && id.matches("interest-[a-f0-9]{32}"));
    }

    /** Shows an event notification when all app and OS gates agree. */
    public static void show(Context context, String id, String type, String objectId, String body) {
        if (id == null || !supportedEvent(id, type) || !NotificationWorker.enabled(context) || !allowed(context)) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        createChannel(context);
        // The route is appended to the base URL and set as the intent data, so the activity
        // receives a full URL rather than the raw type and object id.
        String route = SitePolicy.notificationRoute(type, objectId);
        // CLEAR_TOP together with SINGLE_TOP reuses a MainActivity already on top of the task,
        // handing it the new URL instead of stacking a second copy.
        Intent intent = new Intent(context, MainActivity.class)
                .setData(Uri.parse(BuildConfig.TORTAZA_BASE_URL + route))
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required from Android 12. UPDATE_CURRENT lets a later event with the
        // same id refresh the URL in the existing PendingIntent.
        PendingIntent pending = PendingIntent.getActivity(context, id.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Помогатор")
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .setVibrate(new long[]{0, 300, 150, 300})
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE);
        // Reposting an id that is still visible updates it without another sound or vibration,
        // because setOnlyAlertOnce is set.
        NotificationManagerCompat.from(context).notify(id.hashCode(), builder.build());
    }
}
