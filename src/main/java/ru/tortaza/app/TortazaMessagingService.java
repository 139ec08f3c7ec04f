/*
 * Shows a received data message as an event notification only when it carries an id and its
 * account_id matches the account last stored by NotificationWorker; a new token starts a one-time
 * check so the worker can register it.
 */
package ru.tortaza.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class TortazaMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        if (data.get("id") != null
                && NotificationWorker.matchesAccount(this, data.get("account_id"))) {
            EventNotification.show(this, data.get("id"), data.get("kind"),
                    data.get("object_id"), data.get("body"));
        }
    }

    @Override
    public void onNewToken(String token) {
        // Does nothing while notifications are disabled.
        NotificationWorker.checkNow(this);
    }
}
