/*
 * Tests the bridge between the site page and the native tab bar and sheets. Messages go in through
 * ShadowWebViewCompat.postMessage, and the app's answers are read as the last JavaScript the
 * WebView evaluated. Before each test the site screen is launched and its GlassNavigationView is
 * found in the decor view. Taps click its children by index, and the sheets are shadow
 * AlertDialogs picked by item.
 */
package ru.tortaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.tortaza.stubs.ShadowWebViewCompat;

@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {
    /**
     * Activity message payload. Counts and totals feed the badges, with 150 chats shown as 99+.
     * Events, listings and categories fill the sheets, and c2 is the one selected category.
     */
    private static final String SNAPSHOT = "{\"account_id\":\"u1\",\"counts\":{\"help\":2,\"chats\":150,\"account\":1},"
            + "\"totals\":{\"helpChats\":1,\"help\":2,\"account\":-3},"
            + "\"events\":{\"helpChats\":[{\"id\":\"e1\",\"title\":\"Вопрос\"}]},"
            + "\"new_listing_count\":1,\"listings\":[{\"id\":\"l1\",\"title\":\"Стол\",\"deal\":\"free\",\"city\":\"Казань\"}],"
            + "\"categories\":[{\"id\":\"c1\",\"title\":\"Мебель\"},{\"id\":\"c2\",\"title\":\"Книги\",\"selected\":true}]}";
    private MainActivity activity;
    private WebView page;
    private GlassNavigationView tabs;

    @Before
    public void launch() throws Exception {
        activity = AppProcess.launchSite().get();
        page = AppProcess.site(activity);
        tabs = AppProcess.find(activity.getWindow().getDecorView(), GlassNavigationView.class);
    }

    private boolean post(String data) {
        // Posts as coming from the site origin in the main frame.
        return ShadowWebViewCompat.postMessage(page, "TortazaNative", data, AppProcess.ORIGIN, true);
    }

    private void tap(int tab) {
        tabs.getChildAt(tab).performClick();
    }

    private String script() {
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    private void answer(String result) {
        // Answers the callback of the last evaluated script, as the page would return its value.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue(result);
    }

    /** A dialog button's listener runs from the main looper, as Android posts it. */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog choose(int item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        // Clicking an item may open a follow-up dialog, so the latest dialog is read again after
        // the click.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void tabBarQueuesEarlyTapsFollowsNavigationAndShowsBadges() {
        // A tap made before any page load keeps only the site URL loaded. The navigation script
        // runs once the page finishes, and the tab is selected only after the page answers true.
        tap(1);
        assertEquals(AppProcess.BASE, shadowOf(page).getLastLoadedUrl());
        AppProcess.load(page, AppProcess.BASE);
        assertTrue(script().contains("location.hash=\"requests\""));
        answer("true");
        assertEquals("help", tabs.selectedAction());

        // A false answer leaves the selection unchanged.
        tap(2);
        assertTrue(script().contains("\"catalog\""));
        answer("false");
        assertEquals("help", tabs.selectedAction());

        // A navigation message from the page moves the selection without a script round trip.
        assertTrue(post("navigation:market"));
        assertEquals("market", tabs.selectedAction());
        assertTrue(post("activity:" + SNAPSHOT));
        assertEquals("99+", AppProcess.badge(tabs, 4).getText().toString());
        assertEquals(View.GONE, AppProcess.badge(tabs, 3).getVisibility());
    }

    @Test
    public void inboxSheetsOpenEventsListingsAndCategories() {
        AppProcess.load(page, AppProcess.BASE);
        post("activity:" + SNAPSHOT);
        assertEquals("2", AppProcess.badge(tabs, 1).getText().toString());
        assertEquals("1", AppProcess.badge(tabs, 5).getText().toString());

        tap(4);
        // The first choice opens a list inside the sheet, and the second picks its first entry,
        // which makes the page open event e1 for account u1.
        choose(0);
        choose(0);
        assertEquals("window.TortazaActivityFeed?.openEvent(\"u1\",\"e1\")", script());

        tap(3);
        choose(0);
        choose(0);
        assertEquals("window.TortazaActivityFeed?.openListing(\"u1\",\"l1\")", script());
        tap(3);
        // Item 3 of this sheet is expected to open the category picker, and confirming it saves
        // the selected ids, here only c2.
        press(choose(3), DialogInterface.BUTTON_POSITIVE);
        assertEquals("window.TortazaActivityFeed?.saveCategories(\"u1\",[\"c2\"])", script());

        // Tapping tabs 1 and 5 while a sheet is open runs page scripts and opens no new dialog.
        AlertDialog open = ShadowAlertDialog.getLatestAlertDialog();
        tap(1);
        assertTrue(script().contains("\"requests\""));
        tap(5);
        assertTrue(script().contains("openModal('dashboard')"));
        assertEquals(open, ShadowAlertDialog.getLatestAlertDialog());

        // With an empty account the badges clear. The sheet's second item then asks for sign-in by
        // toast and opens the dashboard instead.
        post("activity:{\"account_id\":\"\",\"counts\":{}}");
        assertEquals(View.GONE, AppProcess.badge(tabs, 4).getVisibility());
        tap(4);
        choose(1);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Войдите в аккаунт"));
        assertTrue(script().contains("openModal('dashboard')"));
    }

    @Test
    public void pageMessagesReachTheAppOnlyFromTheSiteMainFrame() {
        AppProcess.load(page, AppProcess.BASE);
        post("activity:" + SNAPSHOT);
        // Stores u1 as the notification account so the session message can be seen clearing it,
        // together with the badges.
        activity.getSharedPreferences("tortaza_notifications", Context.MODE_PRIVATE).edit()
                .putString("account", "u1").apply();
        post("session");
        assertFalse(NotificationWorker.matchesAccount(activity, "u1"));
        assertEquals(View.GONE, AppProcess.badge(tabs, 1).getVisibility());

        // A notification-state message with push off records that push is disabled on the server
        // side.
        post("notification-state:{\"account_id\":\"u1\",\"push_enabled\":false}");
        assertFalse(NotificationWorker.observedServerEnabled(activity));
        post("activity-saved");
        assertEquals("Любимые категории сохранены", ShadowToast.getTextOfLatestToast());
        post("activity-error");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Не удалось выполнить действие"));

        ShadowToast.reset();
        // A message not from the main frame, and any message once the page has left the site,
        // shows no toast.
        assertTrue(ShadowWebViewCompat.postMessage(page, "TortazaNative", "activity-saved", AppProcess.ORIGIN, false));
        page.loadUrl("https://elsewhere.example/");
        post("activity-saved");
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void notificationOptionsFollowRegistrationAndOpenSettingsOrOptIn() {
        AppProcess.load(page, AppProcess.BASE);
        // Before push registration is set, the dialog's positive button requests
        // POST_NOTIFICATIONS.
        post("notifications");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("ещё не зарегистрирован"));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // With the permission granted and both enabled and push_registered set, the positive
        // button opens the app's notification settings and the neutral one shows the notes
        // dashboard in the page.
        activity.getSharedPreferences("tortaza_notifications", Context.MODE_PRIVATE).edit()
                .putBoolean("enabled", true).putBoolean("push_registered", true).apply();
        post("notifications");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Личные сообщения"));
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Телефон зарегистрирован"));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        post("notifications");
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(script().contains("showDashboard('notes')"));
    }
}
