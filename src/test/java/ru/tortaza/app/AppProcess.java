/*
 * Helpers shared by the Robolectric tests. start resets process-wide library state and runs the
 * manifest's startup, and launchSite builds on it to reach the site screen. awaitWork drives
 * WorkManager until a unique work settles. The rest find views by tag or type, or replay a page
 * load into the WebView's client. Every test calls start, directly or through launchSite, before
 * building an activity, because the cleared statics, the online network and WorkManager are only
 * set up there.
 */
package ru.tortaza.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Android's part of a process start under Robolectric, and what tests look up on screen. */
final class AppProcess {
    static final String BASE = BuildConfig.TORTAZA_BASE_URL;
    static final String ORIGIN = BASE.replaceFirst("(https://[^/]+)/.*", "$1");

    private AppProcess() { }

    /**
     * Robolectric makes a new application for each test but keeps the statics of library classes,
     * so the WorkManager, Firebase and FileProvider state of an earlier test's process is dropped
     * first. Then the manifest's startup provider initializes WorkManager, as Android does.
     */
    static Context start() throws Exception {
        FirebaseApp.clearInstancesForTest();
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        // Nulling these singletons makes WorkManager and the startup initializer build afresh
        // against the new application; setDelegate(null) also drops any delegate left on
        // WorkManagerImpl.
        for (Field instance : new Field[] {WorkManagerImpl.class.getDeclaredField("sDefaultInstance"),
                AppInitializer.class.getDeclaredField("sInstance")}) {
            instance.setAccessible(true);
            instance.set(null, null);
        }
        WorkManagerImpl.setDelegate(null);
        // Robolectric's device has no connected, validated network unless told: this one is online.
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), validated);
        // Running the startup provider under its manifest authority is what initializes
        // WorkManager here, so the statics above must be cleared before it.
        Robolectric.setupContentProvider(InitializationProvider.class, "ru.tortaza.app.androidx-startup");
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Lets the unique work run to an end (success, failure, a retry, or the end of a period),
     * serving the main looper meanwhile.
     */
    static List<WorkInfo> awaitWork(String name) throws Exception {
        WorkManagerImpl manager = WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication());
        // Polls every 20 ms for at most 30 seconds of wall time, and each pass idles the main
        // looper first so that callbacks posted there can run. If the deadline passes, the test
        // fails with the last work infos seen.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> infos = manager.getWorkInfosForUniqueWork(name).get();
            boolean done = !infos.isEmpty();
            for (WorkInfo info : infos) {
                // Room refuses queries on the main thread, which runs the test.
                WorkSpec spec = CompletableFuture.supplyAsync(() ->
                        manager.getWorkDatabase().workSpecDao().getWorkSpec(info.getId().toString())).get();
                // An empty list never counts as done. A work is settled when it is finished, or
                // when it is enqueued again after at least one run attempt or one period: ENQUEUED
                // with run attempt count 1 ends the wait, while ENQUEUED with 0 attempts and
                // period count 0 keeps polling.
                done &= info.getState().isFinished() || info.getState() == WorkInfo.State.ENQUEUED
                        && (info.getRunAttemptCount() > 0 || spec.getPeriodCount() > 0);
            }
            if (done) return infos;
        }
        throw new AssertionError("work " + name + " did not end: " + manager.getWorkInfosForUniqueWork(name).get());
    }

    /** Launches MainActivity after onboarding (no reminder due today) as the launcher does. */
    static ActivityController<MainActivity> launchSite() throws Exception {
        Context context = start();
        NotificationPromptState.finishIntro(context, false, NotificationPromptState.today());
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The page's load of the URL as the WebView records it and reports it to its client. */
    static void load(WebView page, String url) {
        page.loadUrl(url);
        // After loadUrl, the history entry is pushed and the client's start and finish callbacks
        // are called by hand, in the order a real load reports them.
        shadowOf(page).pushEntryToHistory(url);
        shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
    }

    static TextView badge(GlassNavigationView tabs, int tab) {
        // Each tab is a ViewGroup whose second child is taken as its badge TextView, and tab is
        // the child index in the navigation view.
        return (TextView) ((ViewGroup) tabs.getChildAt(tab)).getChildAt(1);
    }

    static WebView site(Activity activity) {
        return activity.getWindow().getDecorView().findViewWithTag("tortaza-site");
    }

    static WebView welcome(Activity activity) {
        return activity.getWindow().getDecorView().findViewWithTag("notification-welcome");
    }

    static <T extends View> T find(View root, Class<T> type) {
        // Searches depth first with the root checked first, returning the first view of the type
        // in child order, or null when none matches.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                T found = find(group.getChildAt(index), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
