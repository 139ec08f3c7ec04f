/*
 * Drives MainActivity under Robolectric through notification opt-in, the daily reminder, load
 * errors, link handling, popups and back, acting as the WebView engine by calling the captured
 * WebViewClient and WebChromeClient directly. Tests reach the welcome and site WebViews through
 * AppProcess.welcome and AppProcess.site, and follow a welcome link by handing its URL to the
 * welcome's client. Permission requests, started intents, toasts and dialogs are read back from
 * Robolectric's shadows, since nothing is shown or answered on its own.
 */
package ru.tortaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's own flows: opt-in, reminder, loading, links and back. */
@RunWith(RobolectricTestRunner.class)
public class SiteFlowsTest {
    private static final String POST = Manifest.permission.POST_NOTIFICATIONS;

    /**
     * Builds a minimal GET request for the client callbacks: mainFrame separates a page load from
     * a subresource or frame, gesture says whether a user tap caused it; it is never a redirect
     * and has no headers.
     */
    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** A first start whose welcome's enable link is followed. */
    private MainActivity enableFromWelcome(ActivityController<MainActivity> controller) {
        MainActivity activity = controller.get();
        WebView welcome = AppProcess.welcome(activity);
        // Handing the URL to the welcome's client is how a tap on the enable link reaches the
        // activity in these tests.
        shadowOf(welcome).getWebViewClient().shouldOverrideUrlLoading(welcome, "https://onboarding.tortaza.invalid/enable");
        return activity;
    }

    /**
     * The site counts as started once the welcome is hidden and the site WebView's last load is
     * exactly the base URL.
     */
    private static void assertSiteStarted(Activity activity) {
        assertEquals(View.GONE, AppProcess.welcome(activity).getVisibility());
        assertEquals(AppProcess.BASE, shadowOf(AppProcess.site(activity)).getLastLoadedUrl());
    }

    @Test
    public void grantedOptInEnablesTheWorkerForThePageAccount() throws Exception {
        Context context = AppProcess.start();
        MainActivity activity = enableFromWelcome(Robolectric.buildActivity(MainActivity.class).setup());
        assertEquals(POST, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric answers no permission request, so the grant is made on the application and
        // the result is handed to the activity by hand with request code 43.
        shadowOf(activity.getApplication()).grantPermissions(POST);
        activity.onRequestPermissionsResult(43, new String[] {POST}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(NotificationWorker.enabled(context));
        // The granted opt-in leaves "*" under request_enable_account in the tortaza_notifications
        // preferences, besides enabling the worker.
        assertEquals("*", context.getSharedPreferences("tortaza_notifications", Context.MODE_PRIVATE)
                .getString("request_enable_account", null));
        assertSiteStarted(activity);
    }

    @Test
    public void deniedOptInStartsTheSiteWithAToast() throws Exception {
        AppProcess.start();
        MainActivity activity = enableFromWelcome(Robolectric.buildActivity(MainActivity.class).setup());
        // A denial still starts the site, only adding a toast.
        activity.onRequestPermissionsResult(43, new String[] {POST}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Уведомления выключены. Помогатор продолжает работать", ShadowToast.getTextOfLatestToast());
        assertSiteStarted(activity);
    }

    @Test
    public void refusedForGoodOpensSettingsAndResumeEnables() throws Exception {
        Context context = AppProcess.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // With asked_notifications already set in the activity's preferences, the enable link
        // requests nothing and opens the app's notification settings instead.
        controller.get().getPreferences(Context.MODE_PRIVATE).edit().putBoolean("asked_notifications", true).apply();
        MainActivity activity = enableFromWelcome(controller);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity.getApplication()).grantPermissions(POST);
        // Granting in settings and coming back, played as pause then resume, enables the worker
        // and starts the site.
        controller.pause().resume();
        assertTrue(NotificationWorker.enabled(context));
        assertSiteStarted(activity);
    }

    @Test
    public void reminderShowsOnceADayWhileNotificationsAreOff() throws Exception {
        // Finishing the intro on a long-past day makes today eligible, so the reminder dialog is
        // up as soon as setup ends.
        NotificationPromptState.finishIntro(AppProcess.start(), false, "2000-01-01");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        android.app.AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Уведомления выключены", shadowOf(reminder).getTitle().toString());
        // Its positive button requests the notification permission.
        PageBridgeTest.press(reminder, android.app.AlertDialog.BUTTON_POSITIVE);
        assertEquals(POST, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        // Clearing the recorded dialogs first lets the null below prove that resuming the same day
        // shows no second reminder.
        ShadowAlertDialog.reset();
        controller.pause().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void loadingErrorsShowThePanelAndRetryLoadsTheLastSiteUrl() throws Exception {
        // Finishing the intro today keeps the reminder out of this test, since the prompt never
        // comes on the intro's own day.
        NotificationPromptState.finishIntro(AppProcess.start(), false, NotificationPromptState.today());
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(AppProcess.BASE + "#requests"));
        // A view intent with a site URL loads that exact URL rather than the base.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup(new Bundle()).get();
        WebView page = AppProcess.site(activity);
        WebViewClient client = shadowOf(page).getWebViewClient();
        assertEquals(AppProcess.BASE + "#requests", shadowOf(page).getLastLoadedUrl());
        // This becomes the last site URL; the off-site load and page start that follow must not
        // replace it, as the retry below shows.
        AppProcess.load(page, AppProcess.BASE + "#catalog");
        page.loadUrl("https://elsewhere.example/");
        client.onPageStarted(page, "https://elsewhere.example/", null);

        // The error panel is the parent of the only Button in the window, and its first child
        // holds the message.
        Button retry = AppProcess.find(activity.getWindow().getDecorView(), Button.class);
        View panel = (View) retry.getParent();
        TextView message = (TextView) ((ViewGroup) panel).getChildAt(0);
        // An error on a subresource leaves the panel hidden; only main-frame errors show it.
        client.onReceivedError(page, request(AppProcess.BASE + "x.png", false, false), null);
        assertEquals(View.GONE, panel.getVisibility());
        // A main-frame 503 hides the page, shows the panel and puts the status code in the
        // message.
        client.onReceivedHttpError(page, request(AppProcess.BASE, true, false),
                new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", Map.of(), null));
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, page.getVisibility());
        assertTrue(message.getText().toString().contains("(503)"));
        // Retry reloads the catalog URL, not the off-site one loaded after it.
        retry.performClick();
        assertEquals(AppProcess.BASE + "#catalog", shadowOf(page).getLastLoadedUrl());
        // A main-frame error with a null error object gives the connection message instead of a
        // status code.
        client.onReceivedError(page, request(AppProcess.BASE, true, false), null);
        assertTrue(message.getText().toString().startsWith("Не удалось подключиться"));
    }

    @Test
    public void linksStayOpenInAppsOrAreRefused() throws Exception {
        MainActivity activity = AppProcess.launchSite().get();
        WebView page = AppProcess.site(activity);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // A URL under the base is left to the WebView (false); an outside https link is taken over
        // and sent on with ACTION_VIEW, and a tel link with ACTION_DIAL.
        assertFalse(client.shouldOverrideUrlLoading(page, request(AppProcess.BASE + "#market", true, true)));
        assertTrue(client.shouldOverrideUrlLoading(page, request("https://maps.example/x", true, true)));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(page, request("tel:+70000000000", true, true)));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        // An outside load in a subframe without a gesture is swallowed (true) and starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(page, request("https://ads.example/", false, false)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // An intent URL is refused with a toast instead of being started.
        client.shouldOverrideUrlLoading(page, request("intent://x#Intent;end", true, true));
        assertEquals("Эту ссылку нельзя открыть в приложении", ShadowToast.getTextOfLatestToast());
        // With checkActivities on, Robolectric throws when no app resolves an intent, so the
        // mailto link ends in the no-app toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(page, request("mailto:a@b.example", true, true));
        assertEquals("Нет приложения для открытия этой ссылки", ShadowToast.getTextOfLatestToast());

        // The transport in the message is how onCreateWindow hands a new WebView back, as the
        // engine would expect.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = page.new WebViewTransport();
        // A popup is refused without a user gesture and accepted with one.
        assertFalse(shadowOf(page).getWebChromeClient().onCreateWindow(page, false, false, message));
        assertTrue(shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true, message));
        WebView popup = ((WebView.WebViewTransport) message.obj).getWebView();
        // A site link followed inside the popup is loaded in the main page instead.
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request(AppProcess.BASE + "#chat", true, true));
        assertEquals(AppProcess.BASE + "#chat", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void backClosesDialogsGoesBackOrFinishes() throws Exception {
        MainActivity welcome = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On the welcome screen back finishes the activity at once.
        welcome.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(welcome.isFinishing());

        MainActivity activity = AppProcess.launchSite().get();
        WebView page = AppProcess.site(activity);
        AppProcess.load(page, AppProcess.BASE);
        // With history, back first asks the page through JavaScript whether a dialog is open, and
        // the callback's answer decides.
        shadowOf(page).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("dialog[open]"));
        // An answer of "true" stops back from navigating.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, shadowOf(page).getGoBackInvocations());
        activity.getOnBackPressedDispatcher().onBackPressed();
        // "false" with history goes back one step.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        // "false" with no history finishes the activity.
        shadowOf(page).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }
}
