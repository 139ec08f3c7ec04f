package ru.tortaza.app;

import android.app.NotificationChannel;

/** Isolates the newer notification-channel API. */
final class NotificationChannelFactory {
    private NotificationChannelFactory() { }

    /** Creates a notification channel. */
    static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
