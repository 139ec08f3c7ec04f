/*
 * Polls the signed-in web account's events and shows them as status-bar notifications, and
 * registers the device for push when a token is available. All state lives in one private
 * SharedPreferences file: the opt-in flag, the last observed account with its set of seen event
 * ids, a pending enable request, the observed server push preference, a generated device id and
 * the last registration result. enable, requestEnable, schedule and checkNow set the flag and
 * enqueue unique periodic and one-time work. doWork then reads the WebView cookie, resolves the
 * account, honours a pending request, registers the device and shows unseen unread events. disable
 * and clearAccount reset that state, and doWork rereads the flag before showing and saving so a
 * disable during a run takes effect.
 */
package ru.tortaza.app;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NotificationWorker extends Worker {
    private static final String PREFS = "tortaza_notifications";
    /**
     * Name of the unique periodic work; the one-time check uses this name plus "_now", so disable
     * cancels both names.
     */
    private static final String WORK = "tortaza_events";
    private static final String CHANNEL = "tortaza_events";

    public NotificationWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * False until enable runs, and again after disable.
     */
    public static boolean enabled(Context context) {
        return prefs(context).getBoolean("enabled", false);
    }

    /**
     * True only when the id equals the account stored at the end of a completed doWork; a null id
     * or no stored account gives false, so after enable or clearAccount nothing matches until a
     * poll finishes.
     */
    public static boolean matchesAccount(Context context, String accountId) {
        return accountId != null && accountId.equals(prefs(context).getString("account", null));
    }

    /**
     * Drops an account-specific pending request but keeps a "*" request, so the next doWork binds
     * that consent to whichever account is signed in, then clears all per-account state.
     */
    public static void invalidateAccount(Context context) {
        // A wildcard belongs to the in-app opt-in request, not to the account that was just invalidated.
        String request = prefs(context).getString("request_enable_account", null);
        if (!"*".equals(request)) prefs(context).edit().remove("request_enable_account").apply();
        clearAccount(context);
    }

    /**
     * Defaults to true when nothing has been observed, including after clearAccount removes the
     * value.
     */
    public static boolean observedServerEnabled(Context context) {
        return prefs(context).getBoolean("server_push_enabled", true);
    }

    public static void observeServerPreference(Context context, String accountId, boolean enabled) {
        // A null or empty account id leaves the stored preference unchanged.
        if (accountId == null || accountId.isEmpty()) return;
        prefs(context).edit().putString("server_preference_account", accountId)
                .putBoolean("server_push_enabled", enabled).apply();
    }

    /**
     * Mirrors the outcome of the last doWork registration attempt; false by default and after
     * clearAccount.
     */
    public static boolean pushRegistered(Context context) {
        return prefs(context).getBoolean("push_registered", false);
    }

    public static void enable(Context context) {
        // Removing account and seen makes the next run treat every current event as already seen
        // instead of showing the backlog. The flag is set before schedule and checkNow because
        // both return early while it is false.
        prefs(context).edit().putBoolean("enabled", true).remove("account").remove("seen").apply();
        schedule(context);
        checkNow(context);
    }

    public static void requestEnable(Context context, String accountId) {
        // If the web session has not rendered the current account yet, remember the explicit in-app consent.
        prefs(context).edit().putString("request_enable_account",
                accountId == null || accountId.isEmpty() ? "*" : accountId).apply();
        // When already enabled, enable is skipped so account and seen survive; only the work is
        // rescheduled and a check is triggered so the pending request is consumed soon.
        if (!enabled(context)) {
            enable(context);
        } else {
            schedule(context);
            checkNow(context);
        }
    }

    /**
     * Asks the server to turn push on with an empty JSON body, the session cookie, the CSRF token
     * and an Origin built from the base URL's scheme and authority with its path dropped; any
     * status other than 200 throws.
     */
    private void enableOnServer(String cookie, String csrf) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
            BuildConfig.TORTAZA_BASE_URL + "api/push/enable").openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Redirects are not followed, so a 3xx status counts as failure below rather than
            // being chased with the cookie attached.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Cookie", cookie);
            URI origin = URI.create(BuildConfig.TORTAZA_BASE_URL);
            connection.setRequestProperty("Origin", origin.getScheme() + "://" + origin.getAuthority());
            connection.setRequestProperty("X-Tortaza-CSRF", csrf);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream output = connection.getOutputStream()) {
                output.write("{}".getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != 200) throw new IOException(
                    "Notification preference update failed");
        } finally {
            connection.disconnect();
        }
    }

    public static void disable(Context context) {
        // Clears the flag, any pending request and the per-account state, then cancels both unique
        // works and every notification this app has posted.
        prefs(context).edit().putBoolean("enabled", false).remove("request_enable_account")
                .remove("account").remove("seen").apply();
        WorkManager.getInstance(context).cancelUniqueWork(WORK);
        WorkManager.getInstance(context).cancelUniqueWork(WORK + "_now");
        NotificationManagerCompat.from(context).cancelAll();
    }

    /**
     * Runs every 15 minutes while a network is connected; KEEP leaves an existing schedule
     * untouched, so repeated calls do not restart the period.
     */
    public static void schedule(Context context) {
        if (!enabled(context)) return;
        Constraints constraints = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
            NotificationWorker.class, 15, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    /**
     * KEEP makes this a no-op while a one-time check with the same name is still pending or
     * running.
     */
    public static void checkNow(Context context) {
        if (!enabled(context)) return;
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(NotificationWorker.class)
            .setConstraints(new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build();
        WorkManager.getInstance(context).enqueueUniqueWork(
            WORK + "_now", ExistingWorkPolicy.KEEP, request);
    }

    /**
     * Fetches a path relative to the base URL and parses the body as a JSON object; returns null
     * on 401, which callers treat as signed out, and throws on any other non-200 status, including
     * redirects.
     */
    private JSONObject get(String url, String cookie) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
            BuildConfig.TORTAZA_BASE_URL + url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Cookie", cookie);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (connection.getResponseCode() == 401) return null;
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
            try (InputStream input = connection.getInputStream()) {
                // Responses are capped at 1 MiB.
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    // The size is checked after each chunk is written, so a body of exactly
                    // 1048576 bytes is accepted and one of 1048577 bytes throws.
                    if (output.size() > 1048576) throw new IOException("Response too large");
                }
                return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Registers this installation's token under its device id, sending the same cookie, Origin and
     * CSRF headers as enableOnServer; any status other than 200 throws.
     */
    private void postDevice(String cookie, String csrf, String installationId, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
            BuildConfig.TORTAZA_BASE_URL + "api/android/devices").openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Cookie", cookie);
            URI origin = URI.create(BuildConfig.TORTAZA_BASE_URL);
            connection.setRequestProperty("Origin", origin.getScheme() + "://" + origin.getAuthority());
            connection.setRequestProperty("X-Tortaza-CSRF", csrf);
            connection.setRequestProperty("Content-Type", "application/json");
            JSONObject body = new JSONObject().put("device_id", installationId).put("token", token);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != 200) throw new IOException("Device registration failed");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns success for cases a retry would not change (disabled, permission missing, no cookie,
     * 401) and retry for any exception, such as a timeout, a failed request or a missing JSON
     * field.
     */
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        if (!enabled(context)) return Result.success();
        // From API 33, without POST_NOTIFICATIONS nothing can be shown, so the run ends without
        // touching any state.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return Result.success();
        }
        try {
            // The cookie is read through a FutureTask posted to the main looper; this worker
            // thread waits at most 8 seconds, and a timeout reaches the catch and requests a
            // retry.
            FutureTask<String> cookies = new FutureTask<>(
                    () -> CookieManager.getInstance()
                            .getCookie(BuildConfig.TORTAZA_BASE_URL));
            new Handler(Looper.getMainLooper()).post(cookies);
            String cookie = cookies.get(8, TimeUnit.SECONDS);
            // No cookie means no web session, so per-account state and shown notifications are
            // cleared.
            if (cookie == null || cookie.isEmpty()) {
                clearAccount(context);
                return Result.success();
            }
            JSONObject auth = get("api/auth/me", cookie);
            if (auth == null) {
                clearAccount(context);
                return Result.success();
            }
            JSONObject user = auth.getJSONObject("user");
            String account = user.getString("id");
            String request = prefs(context).getString("request_enable_account", null);
            // A pending request applies when it is the wildcard or names this account.
            if ("*".equals(request) || account.equals(request)) {
                if ("*".equals(request)) {
                    // Binding the wildcard to this account first lets the check below compare
                    // against a concrete id.
                    prefs(context).edit().putString("request_enable_account", account).apply();
                    request = account;
                }
                // The server is called only when it reports push as off; a missing field counts as
                // on.
                if (!user.optBoolean("push_enabled", true)) enableOnServer(cookie, auth.getString("csrf"));
                // The local copy is set to on so that observing and showing later in this run use
                // the enabled state.
                user.put("push_enabled", true);
                // If the request raced with a newer bootstrap, keep it pending. Otherwise consume it.
                if (request.equals(prefs(context).getString("request_enable_account", null))) {
                    prefs(context).edit().remove("request_enable_account").apply();
                }
            }
            observeServerPreference(context, account, user.optBoolean("push_enabled", true));
            boolean registered = false;
            try {
                JSONObject config = get("api/android/config", cookie);
                String token = FirebaseConnection.token(context, config);
                // A null token skips registration, so registered stays false.
                if (token != null) {
                    // The device id is generated once and reused on later runs; disable and
                    // clearAccount leave it in place.
                    String installationId = prefs(context).getString("device_id", null);
                    if (installationId == null) {
                        installationId = UUID.randomUUID().toString();
                        prefs(context).edit().putString("device_id", installationId).apply();
                    }
                    postDevice(cookie, auth.getString("csrf"), installationId, token);
                    registered = true;
                }
            } catch (Exception ignored) {
                // Polling remains the resilient fallback when Play Services or FCM is unavailable.
            }
            // Written on every run, so a failed or skipped attempt resets the flag to false.
            prefs(context).edit().putBoolean("push_registered", registered).apply();
            JSONObject response = get("api/notifications", cookie);
            // A 401 at this point ends the run without clearing the account.
            if (response == null) return Result.success();
            JSONArray items = response.getJSONArray("items");
            SharedPreferences state = prefs(context);
            // A missing stored account reads as "", so the first run after enable, clearAccount or
            // an account switch has sameAccount false and shows nothing.
            boolean sameAccount = account.equals(state.getString("account", ""));
            // Copied because the set returned by getStringSet must not be modified.
            Set<String> previous = new HashSet<>(state.getStringSet("seen", Collections.emptySet()));
            Set<String> current = new HashSet<>();
            if (!sameAccount) {
                previous.clear();
                // Never forward content that belonged to a different signed-in account.
                NotificationManagerCompat.from(context).cancelAll();
            }
            EventNotification.createChannel(context);
            int shown = 0;
            // Items are walked from the end of the array toward the start, so under the cap the
            // entries nearer the end are shown first. Every id goes into current, including those
            // not shown: with seven new unread items, five are shown and the other two are still
            // recorded as seen.
            for (int index = items.length() - 1; index >= 0; index--) {
                JSONObject item = items.getJSONObject(index);
                String id = item.getString("id");
                current.add(id);
                // The first run marks current items seen but never floods the status bar with old events.
                if (sameAccount && !previous.contains(id) && item.isNull("read_at")
                        && user.optBoolean("push_enabled", true)
                        && EventNotification.supportedEvent(id, item.optString("kind"))
                        && shown < 5 && enabled(context)) {
                    // Reached only for a new, unread, supported event of the same account while
                    // push is on, with fewer than five shown so far and the flag still set;
                    // rereading the flag per item stops the rest after a disable partway through.
                    // A missing title falls back to the built-in default text.
                    EventNotification.show(context, id, item.optString("kind"), item.optString("object_id"),
                            item.optString("title", "Новое событие"));
                    shown++;
                }
            }
            // Seen is replaced by this run's ids rather than merged, so ids the server no longer
            // returns drop out of the set.
            if (enabled(context)) {
                // A concurrent disable must win over this in-flight observation.
                state.edit().putString("account", account).putStringSet("seen", current).apply();
            }
            return Result.success();
        } catch (Exception ignored) {
            return Result.retry();
        }
    }

    /**
     * Removes the account, seen ids and observed server preference, marks the device unregistered
     * and cancels shown notifications; the enabled flag, any pending request and the device id
     * remain, so polling continues and binds to the next sign-in.
     */
    private static void clearAccount(Context context) {
        prefs(context).edit().remove("account").remove("seen")
                .remove("server_preference_account").remove("server_push_enabled")
                .putBoolean("push_registered", false).apply();
        NotificationManagerCompat.from(context).cancelAll();
    }
}
