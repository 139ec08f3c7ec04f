/*
 * Drives the background check of site events end to end against a local SiteApiStub server. Before
 * each test the server starts, the app process is reset and notification permission is granted.
 * Tests sign in by storing the session cookie the server returns, then drive NotificationWorker
 * and wait on its unique works with AppProcess.awaitWork. Assertions read the posted notifications
 * from the shadow NotificationManager and the state NotificationWorker reports.
 */
package ru.tortaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.tortaza.stubs.SiteApiStub;

@RunWith(RobolectricTestRunner.class)
public class BackgroundCheckTest {
    /**
     * Name of the unique work that check waits on after checkNow.
     */
    private static final String NOW = "tortaza_events_now";
    private SiteApiStub site;
    private Context context;

    @Before
    public void start() throws Exception {
        site = SiteApiStub.start(AppProcess.BASE);
        context = AppProcess.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stop() {
        site.stop();
    }

    private void signIn(String account, boolean push) {
        // Stores the cookie the server returns for the account under BASE; push sets whether push
        // starts on at the server for that account.
        CookieManager.getInstance().setCookie(AppProcess.BASE, site.signIn(account, push));
    }

    /** The in-app opt-in for an account whose push is off at the server, and its baseline run. */
    private void optIn(String account) throws Exception {
        signIn(account, false);
        // Both the immediate work and the periodic tortaza_events work are awaited, so the
        // baseline run is over before the test goes on.
        NotificationWorker.requestEnable(context, account);
        AppProcess.awaitWork(NOW);
        AppProcess.awaitWork("tortaza_events");
    }

    private List<Notification> shown() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private List<String> titles() {
        List<String> texts = new ArrayList<>();
        // Collects each notification's EXTRA_TEXT rather than its title.
        for (Notification notification : shown()) texts.add(notification.extras.getString(Notification.EXTRA_TEXT));
        return texts;
    }

    private void check() throws Exception {
        NotificationWorker.checkNow(context);
        AppProcess.awaitWork(NOW);
    }

    @Test
    public void newUnreadEventsAreShownAfterASilentBaseline() throws Exception {
        // This event exists before opt-in and is absorbed by the baseline, so nothing is shown
        // after it.
        site.addEvent("u1", "e1", "message", "", "Старое", false);
        optIn("u1");
        assertTrue(site.pushEnabled("u1"));
        assertTrue(shown().isEmpty());

        // The server now lists e1 again, a read event, a market-kind event and six new messages.
        // Five notifications are expected, those for m2 to m6, so e1, the read event, the market
        // event and m1 give none.
        site.addEvent("u1", "e1", "message", "", "Старое", false);
        site.addEvent("u1", "read", "reply", "", "Прочитано", true);
        site.addEvent("u1", "market-1", "market", "", "Не тот вид", false);
        for (int index = 1; index <= 6; index++) site.addEvent("u1", "m" + index, "message", "", "Новое " + index, false);
        check();
        assertEquals(List.of("Новое 2", "Новое 3", "Новое 4", "Новое 5", "Новое 6"), titles().stream().sorted().toList());

        // A second check with nothing new keeps the same five.
        check();
        assertEquals(5, shown().size());

        // Another account's first run is a baseline too, and the first account's notifications go.
        site.addEvent("u2", "x1", "message", "", "Чужое", false);
        signIn("u2", true);
        check();
        assertTrue(shown().isEmpty());
        assertTrue(NotificationWorker.matchesAccount(context, "u2"));
    }

    @Test
    public void signedOutClearsTheAccountAndServerErrorsRetry() throws Exception {
        optIn("u1");
        assertTrue(NotificationWorker.matchesAccount(context, "u1"));

        // An expired session cookie, and later no cookie at all, each make the account stop
        // matching.
        CookieManager.getInstance().setCookie(AppProcess.BASE, "tortaza_session=expired");
        check();
        assertFalse(NotificationWorker.matchesAccount(context, "u1"));

        signIn("u1", true);
        check();
        assertTrue(NotificationWorker.matchesAccount(context, "u1"));
        CookieManager.getInstance().removeAllCookies(null);
        check();
        assertFalse(NotificationWorker.matchesAccount(context, "u1"));

        signIn("u1", true);
        // With the server unavailable, the immediate work is expected back as ENQUEUED after one
        // attempt, which awaitWork treats as settled.
        site.setUnavailable(true);
        NotificationWorker.checkNow(context);
        WorkInfo retried = AppProcess.awaitWork(NOW).get(0);
        assertEquals(WorkInfo.State.ENQUEUED, retried.getState());
        assertEquals(1, retried.getRunAttemptCount());
    }

    @Test
    public void notificationTapOpensTheEventsView() throws Exception {
        optIn("u1");
        site.addEvent("u1", "e1", "message", "", "Привет", false);
        check();
        Notification notification = shown().get(0);

        Activity activity = Robolectric.buildActivity(MainActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        WebView page = AppProcess.site(activity);
        String url = AppProcess.BASE + "#android/notifications";
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("showDashboard('notes')"));
    }

    @Test
    public void pushShowsMessagesForTheCurrentAccountAndANewTokenChecks() throws Exception {
        optIn("u1");
        TortazaMessagingService service = Robolectric.buildService(TortazaMessagingService.class).create().get();
        // A push for another account shows nothing; only the one whose account_id matches the
        // signed-in account is posted.
        service.onMessageReceived(new RemoteMessage.Builder("app").setData(Map.of(
                "id", "p1", "account_id", "u2", "kind", "message", "body", "Чужое")).build());
        assertTrue(shown().isEmpty());
        service.onMessageReceived(new RemoteMessage.Builder("app").setData(Map.of(
                "id", "p2", "account_id", "u1", "kind", "message", "body", "Своё")).build());
        assertEquals(List.of("Своё"), titles());

        WorkManager manager = WorkManager.getInstance(context);
        Object before = manager.getWorkInfosForUniqueWork(NOW).get().get(0).getId();
        // A new token re-enqueues the immediate check, seen as a new work id under the same unique
        // name.
        service.onNewToken("token");
        assertNotEquals(before, manager.getWorkInfosForUniqueWork(NOW).get().get(0).getId());
    }

    @Test
    public void firebaseConfigIsAppliedSavedAndRestoredAtTheNextStart() throws Exception {
        String apiKey = "AIza" + "x".repeat(35);
        // The server serves a push configuration. After opt-in the default FirebaseApp carries its
        // API key, while push registration is still false.
        site.configureFirebase("1:1234567890:android:0123456789abcdef", apiKey, "1234567890", "tortaza-test");
        optIn("u1");
        assertEquals(apiKey, FirebaseApp.getInstance().getOptions().getApiKey());
        assertFalse(NotificationWorker.pushRegistered(context));

        // Clearing the Firebase instances and calling the application's onCreate again acts as the
        // next process start, which should rebuild the app from the saved options.
        FirebaseApp.clearInstancesForTest();
        ((TortazaApplication) context).onCreate();
        assertEquals("tortaza-test", FirebaseApp.getInstance().getOptions().getProjectId());
    }

    @Test
    public void disableCancelsWorkAndClearsStateAndNotifications() throws Exception {
        optIn("u1");
        site.addEvent("u1", "e1", "message", "", "Привет", false);
        check();
        assertEquals(1, shown().size());

        // disable is expected to cancel the periodic work, turn enabled off, forget the account
        // and remove the shown notifications.
        NotificationWorker.disable(context);
        WorkManager manager = WorkManager.getInstance(context);
        assertEquals(WorkInfo.State.CANCELLED, manager.getWorkInfosForUniqueWork("tortaza_events").get().get(0).getState());
        assertFalse(NotificationWorker.enabled(context));
        assertFalse(NotificationWorker.matchesAccount(context, "u1"));
        assertTrue(shown().isEmpty());
    }
}
