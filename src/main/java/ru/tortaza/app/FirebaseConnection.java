/*
 * Brings up the default Firebase app from a JSON config and persists that config, so later
 * launches can restore messaging without fetching it again. token initializes, saves, then blocks
 * for the registration token, while initializeSaved replays the saved copy. Both are synchronized
 * on the class, so they never initialize concurrently.
 */
package ru.tortaza.app;

import android.content.Context;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Initializes Firebase Cloud Messaging from a saved or supplied configuration. */
public final class FirebaseConnection {
    private FirebaseConnection() { }

    /** Restores a previously saved Firebase configuration. */
    public static synchronized void initializeSaved(Context context) {
        if (!FirebaseApp.getApps(context).isEmpty()) return;
        String saved = context.getSharedPreferences("tortaza_firebase", Context.MODE_PRIVATE)
                .getString("public_config", null);
        if (saved == null) return;
        // Corrupt JSON or a missing key leaves Firebase uninitialized without failing the caller.
        try { initialize(context, new JSONObject(saved)); } catch (Exception ignored) { }
    }

    /** Initializes, saves the configuration and returns the current FCM registration token. */
    public static synchronized String token(Context context, JSONObject config) throws Exception {
        // Returns null without touching saved state when the config is not marked configured.
        if (config == null || !config.optBoolean("configured")) return null;
        initialize(context, config);
        // The config is saved only after initialize succeeds, so one missing a required key throws
        // JSONException and is never persisted.
        context.getSharedPreferences("tortaza_firebase", Context.MODE_PRIVATE).edit()
                .putString("public_config", config.toString()).apply();
        // Blocks for up to 20 seconds, and Tasks.await throws on timeout or failure; it must not
        // run on the main thread.
        return Tasks.await(FirebaseMessaging.getInstance().getToken(), 20, TimeUnit.SECONDS);
    }

    /** Initializes the default Firebase app from the given configuration. */
    private static void initialize(Context context, JSONObject config) throws Exception {
        // Once an app exists, a later config changes nothing here, although token still saves it.
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseOptions options = new FirebaseOptions.Builder()
                    .setApplicationId(config.getString("applicationId"))
                    .setApiKey(config.getString("apiKey"))
                    .setGcmSenderId(config.getString("senderId"))
                    .setProjectId(config.getString("projectId"))
                    .build();
            FirebaseApp.initializeApp(context, options);
        }
    }
}
