/*
 * Starts the app the way the platform would, against a local site API served by SiteApiStub, and
 * prints which view is visible, what the site WebView loaded and the title of any dialog.
 * AppProcess.start runs before the activity is built so that the manifest's providers exist. The
 * server is stopped in finally, even when startup throws.
 */
package ru.tortaza.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.tortaza.stubs.SiteApiStub;

/**
 * Starts the app as Android does, against the site API replacement, and prints what the screen
 * shows. Not a test: the README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        SiteApiStub site = SiteApiStub.start(BuildConfig.TORTAZA_BASE_URL);
        try {
            // Robolectric has created TortazaApplication; this creates the manifest's providers.
            AppProcess.start();
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            WebView welcome = AppProcess.welcome(activity), page = AppProcess.site(activity);
            // The welcome view's visibility decides this line; when it is visible, the base URL of
            // its last loadDataWithBaseURL is printed.
            System.out.println("Visible: " + (welcome.getVisibility() == View.VISIBLE
                    ? "notification welcome (" + shadowOf(welcome).getLastLoadDataWithBaseURL().baseUrl + ")"
                    : "site"));
            System.out.println("Site view loaded: " + shadowOf(page).getLastLoadedUrl());
            // getLatestAlertDialog returns null when no dialog was shown, which prints none.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("Dialog: " + (dialog == null ? "none" : shadowOf(dialog).getTitle()));
        } finally {
            site.stop();
        }
    }
}
