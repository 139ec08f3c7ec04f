package ru.tortaza.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Android's part of a process start under Robolectric, and what tests look up on screen. */
final class AppProcess {
    static final String BASE = BuildConfig.TORTAZA_BASE_URL;

    private AppProcess() { }

    /**
     * Robolectric makes a new application for each test but keeps the statics of library classes,
     * so the WorkManager and Firebase instances of an earlier test's process are dropped first.
     * Then the manifest's startup provider initializes WorkManager, as Android does.
     */
    static Context start() throws Exception {
        FirebaseApp.clearInstancesForTest();
        Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        WorkManagerImpl.setDelegate(null);
        Robolectric.setupContentProvider(InitializationProvider.class, "ru.tortaza.app.androidx-startup");
        return RuntimeEnvironment.getApplication();
    }

    /** Lets the unique work run to an end (success, failure or a retry), serving the main looper. */
    static List<WorkInfo> awaitWork(String name) throws Exception {
        WorkManager manager = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> infos = manager.getWorkInfosForUniqueWork(name).get();
            boolean done = !infos.isEmpty();
            for (WorkInfo info : infos) {
                done &= info.getState().isFinished()
                        || info.getState() == WorkInfo.State.ENQUEUED && info.getRunAttemptCount() > 0;
            }
            if (done) return infos;
        }
        throw new AssertionError("work " + name + " did not end");
    }

    static WebView site(Activity activity) {
        return activity.getWindow().getDecorView().findViewWithTag("tortaza-site");
    }

    static WebView welcome(Activity activity) {
        return activity.getWindow().getDecorView().findViewWithTag("notification-welcome");
    }

    static <T extends View> T find(View root, Class<T> type) {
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
