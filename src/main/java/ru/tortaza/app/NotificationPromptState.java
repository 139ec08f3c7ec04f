/*
 * Stores in private SharedPreferences whether onboarding is finished, plus day-stamped state that
 * decides whether the notification permission prompt may be shown. Days are yyyy-MM-dd strings.
 * With this fixed width, string comparison matches calendar order. observeAndClaim returns false
 * until finishIntro has run, and finishIntro stamps its own day as already prompted.
 */
package ru.tortaza.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Tracks on which day the notification permission prompt may be shown. */
public final class NotificationPromptState {
    private static final String PREFS = "tortaza_notification_prompt";

    private NotificationPromptState() { }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String today() {
        // Locale.ROOT keeps the digits ASCII so that string comparison works. The date follows the
        // device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
    }

    public static boolean introComplete(Context context) {
        return prefs(context).getBoolean("intro_complete", false);
    }

    /** Marks the onboarding as complete for the given day. */
    public static void finishIntro(Context context, boolean active, String day) {
        prefs(context).edit()
                .putBoolean("intro_complete", true)
                .putBoolean("last_active", active)
                .putString("observed_day", day)
                // The onboarding day counts as already prompted.
                .putString("prompt_day", day)
                .apply();
    }

    /** Records the current state and returns true if the prompt may be shown now. */
    public static synchronized boolean observeAndClaim(Context context, boolean active,
            String day, boolean permissionCanBePrompted) {
        SharedPreferences p = prefs(context);
        if (!p.getBoolean("intro_complete", false)) return false;
        boolean lastActive = p.getBoolean("last_active", false);
        // Missing values default to the given day, so the later comparison finds no later day and
        // refuses the prompt.
        String observedDay = p.getString("observed_day", day);
        String promptDay = p.getString("prompt_day", day);
        SharedPreferences.Editor edit = p.edit()
                .putBoolean("last_active", active)
                .putString("observed_day", day);
        // Each call records the current activity and day before deciding.
        if (active) { edit.apply(); return false; }
        // If the previous call was active on this same day, this day is marked as prompted, so no
        // prompt follows that day's activity.
        if (lastActive && day.equals(observedDay)) { edit.putString("prompt_day", day).apply(); return false; }
        // The prompt is allowed only on a day strictly after prompt_day. Storing the day on
        // success caps the result at one true per day.
        boolean allowed = permissionCanBePrompted && day.compareTo(promptDay) > 0;
        if (allowed) edit.putString("prompt_day", day);
        edit.apply();
        return allowed;
    }
}
