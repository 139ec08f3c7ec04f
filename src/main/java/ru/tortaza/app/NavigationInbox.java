/*
 * Turns a JSON snapshot, passed in as a raw string, into badge counts on the navigation view and
 * into dialogs that open when a tab is tapped. update parses and stores the snapshot. reset clears
 * it and zeroes the badges. open reads the stored snapshot: chats and market always get a dialog,
 * while help and account get one only when their total is positive. When open returns false, the
 * caller handles the tap itself. Choices go back through Host, either as a section id for
 * navigation or as a JavaScript string carrying the account id and item id, both escaped with
 * JSONObject.quote.
 */
package ru.tortaza.app;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

final class NavigationInbox {
    interface Host { void destination(String id); void script(String script); }

    private final Context context;
    private final GlassNavigationView navigation;
    private final Host host;
    /**
     * Stays null until the first successful update and again after reset, so every reader checks
     * for null or goes through the account check.
     */
    private JSONObject snapshot;

    NavigationInbox(Context context, GlassNavigationView navigation, Host host) {
        this.context = context; this.navigation = navigation; this.host = host;
    }

    void reset() {
        snapshot = null;
        // Uses the same four ids that update writes, so no badge keeps a stale count.
        for (String id : new String[] {"help", "market", "chats", "account"}) navigation.setBadge(id, 0);
    }

    void update(String raw) {
        try {
            // If parsing throws, the assignment never happens, so the previous snapshot and badges
            // stay. A valid object without counts replaces the snapshot but leaves the badges as
            // they were.
            snapshot = new JSONObject(raw);
            JSONObject counts = snapshot.optJSONObject("counts");
            if (counts != null) for (String id : new String[] {"help", "market", "chats", "account"})
                navigation.setBadge(id, counts.optInt(id, 0));
        } catch (Exception ignored) { }
    }

    private int total(String key) {
        JSONObject totals = snapshot == null ? null : snapshot.optJSONObject("totals");
        // A missing key gives 0, and negative values are clamped, so -3 shows as 0.
        return totals == null ? 0 : Math.max(0, totals.optInt(key));
    }

    boolean open(String id) {
        if (id.equals("chats")) {
            new AlertDialog.Builder(context).setTitle("Новые сообщения")
                .setItems(new String[] {"По помощи · " + total("helpChats"), "По вещам · " + total("marketChats")}, (d, i) -> group(i == 0 ? "helpChats" : "marketChats", i == 0 ? "Сообщения по помощи" : "Сообщения о вещах"))
                .setNegativeButton("Закрыть", null).show();
            return true;
        }
        if (id.equals("market")) {
            int listings = snapshot == null ? 0 : snapshot.optInt("new_listing_count");
            new AlertDialog.Builder(context).setTitle("Вещи и объявления").setItems(new String[] {
                "Новые вещи в любимых категориях · " + listings,
                "Сообщения о вещах · " + total("marketChats"),
                "События моих объявлений · " + total("market"),
                "Любимые категории ☆", "Все объявления"
            }, (d, i) -> { if (i == 0) listings(); else if (i == 1) group("marketChats", "Сообщения о вещах"); else if (i == 2) group("market", "Мои объявления"); else if (i == 3) categories(); else host.destination("market"); })
                .setNegativeButton("Закрыть", null).show();
            return true;
        }
        // Help and account with a zero total fall through to false, leaving the tap to the caller.
        if (id.equals("help") && total("help") > 0) { group("help", "Отклики и помощь"); return true; }
        if (id.equals("account") && total("account") > 0) { group("account", "События аккаунта"); return true; }
        return false;
    }

    /**
     * A missing snapshot or a missing account_id both give an empty string, which group, listings
     * and categories treat as signed out.
     */
    private String account() { return snapshot == null ? "" : snapshot.optString("account_id"); }
    private void login() { Toast.makeText(context, "Войдите в аккаунт, чтобы видеть события и выбирать категории", Toast.LENGTH_LONG).show(); host.destination("account"); }

    private void group(String key, String title) {
        // Passing this check also means snapshot is non-null, because account() is empty whenever
        // snapshot is null.
        if (account().isEmpty()) { login(); return; }
        JSONObject events = snapshot.optJSONObject("events");
        JSONArray items = events == null ? new JSONArray() : events.optJSONArray(key);
        // With no events, it skips the list and navigates directly. The key market maps to
        // marketMine, account maps to notifications, and any other key is used as the section id
        // unchanged.
        if (items == null || items.length() == 0) { host.destination(key.equals("market") ? "marketMine" : key.equals("account") ? "notifications" : key); return; }
        // The account and the items array are captured in locals, so the click handlers use the
        // values from when the dialog was built, even if update replaces the snapshot meanwhile.
        String account = account(); String[] labels = new String[items.length()];
        // Each label is the title on one line and created_at on the next, with T turned into a
        // space and a +00:00 suffix shown as UTC.
        for (int i = 0; i < items.length(); i++) { JSONObject e = items.optJSONObject(i); labels[i] = e.optString("title") + "\n" + e.optString("created_at").replace('T', ' ').replace("+00:00", " UTC"); }
        new AlertDialog.Builder(context).setTitle(title + " · " + total(key)).setItems(labels, (d, which) -> { JSONObject e = items.optJSONObject(which); host.script("window.TortazaActivityFeed?.openEvent(" + JSONObject.quote(account) + "," + JSONObject.quote(e.optString("id")) + ")"); })
            .setNeutralButton("Открыть раздел", (d, w) -> host.destination(key.equals("market") ? "marketMine" : key.equals("account") ? "notifications" : key))
            .setNegativeButton("Закрыть", null).show();
    }

    private void listings() {
        if (account().isEmpty()) { login(); return; }
        JSONArray items = snapshot.optJSONArray("listings");
        if (items == null || items.length() == 0) {
            new AlertDialog.Builder(context).setTitle("Новые вещи")
                .setMessage("Здесь появятся новые объявления после выбора любимых категорий. Учитываются все города. Уже существующие вещи доступны в общем каталоге.")
                .setPositiveButton("Выбрать категории", (d, w) -> categories())
                .setNeutralButton("Все объявления", (d, w) -> host.destination("market"))
                .setNegativeButton("Закрыть", null).show(); return;
        }
        String account = account(); String[] labels = new String[items.length()];
        // When deal is "free", a fixed label replaces the price. Otherwise price_rub is followed
        // by the ruble sign, then the city.
        for (int i = 0; i < items.length(); i++) { JSONObject e = items.optJSONObject(i); labels[i] = e.optString("title") + "\n" + ("free".equals(e.optString("deal")) ? "Даром" : e.optString("price_rub") + " ₽") + " · " + e.optString("city"); }
        // The count in the title comes from new_listing_count, not from the array length, so the
        // two can differ.
        new AlertDialog.Builder(context).setTitle("Новые вещи · " + snapshot.optInt("new_listing_count"))
            .setItems(labels, (d, which) -> host.script("window.TortazaActivityFeed?.openListing(" + JSONObject.quote(account) + "," + JSONObject.quote(items.optJSONObject(which).optString("id")) + ")"))
            .setNeutralButton("Любимые категории", (d, w) -> categories())
            .setNegativeButton("Закрыть", null).show();
    }

    private void categories() {
        if (account().isEmpty()) { login(); return; }
        // A missing categories array ends the call silently, with no dialog and no login prompt.
        JSONArray items = snapshot.optJSONArray("categories"); if (items == null) return;
        String[] labels = new String[items.length()]; boolean[] checked = new boolean[items.length()]; String account = account();
        for (int i = 0; i < items.length(); i++) { JSONObject e = items.optJSONObject(i); labels[i] = e.optString("title"); checked[i] = e.optBoolean("selected"); }
        new AlertDialog.Builder(context).setTitle("Любимые категории вещей")
            .setMultiChoiceItems(labels, checked, (d, which, value) -> checked[which] = value)
            .setPositiveButton("Сохранить", (d, w) -> { JSONArray ids = new JSONArray(); for (int i = 0; i < checked.length; i++) if (checked[i]) ids.put(items.optJSONObject(i).optString("id")); host.script("window.TortazaActivityFeed?.saveCategories(" + JSONObject.quote(account) + "," + ids + ")"); })
            .setNegativeButton("Отмена", null).show();
    }
}
