/*
 * Checks how MainActivity's chrome client answers file choosing and microphone requests, and how
 * the page follows the lifecycle and recreation. launch opens the site screen through AppProcess,
 * loads BASE into the WebView and registers a camera activity so that a capture intent resolves.
 * The nested classes are hand-written platform callbacks that record what the app answers. Intents
 * the app starts are read back from the shadow activity and answered with receiveResult.
 */
package ru.tortaza.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.tortaza.stubs.ShadowWebViewCompat;

/** Photo upload, the microphone and the lifecycle, as Android and other apps answer. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFlowsTest {
    private static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView page;

    /**
     * Records the Uri array given back to the page; answered tells a null answer apart from no
     * answer.
     */
    private static final class Photos implements ValueCallback<Uri[]> {
        Uri[] value;
        boolean answered;
        @Override public void onReceiveValue(Uri[] uris) { value = uris; answered = true; }
    }

    /**
     * Parameters of a page asking for several images with no capture hint; only the mode and the
     * accept types carry values.
     */
    private static final class Chooser extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
        @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }

    /**
     * Permission request for one resource from a given origin; grant and deny only record the
     * outcome for assertions.
     */
    private static final class Microphone extends PermissionRequest {
        final String origin, resource;
        String[] granted;
        boolean denied;
        Microphone(String origin, String resource) { this.origin = origin; this.resource = resource; }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return new String[] {resource}; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    private void launch() throws Exception {
        controller = AppProcess.launchSite();
        activity = controller.get();
        page = AppProcess.site(activity);
        AppProcess.load(page, AppProcess.BASE);
        // Registers a camera activity with an ACTION_IMAGE_CAPTURE filter in the default category,
        // so capture intents resolve on the shadow package manager.
        ComponentName camera = new ComponentName("camera.example", "camera.example.Camera");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, capture);
    }

    private Intent choose(Photos photos) {
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, photos, new Chooser());
        // Returns the intent the app started for a result in answer to the file chooser.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private Microphone ask(String origin, String resource) {
        Microphone request = new Microphone(origin, resource);
        shadowOf(page).getWebChromeClient().onPermissionRequest(request);
        return request;
    }

    @Test
    public void photosComeBackFromTheGalleryOrTheCamera() throws Exception {
        launch();
        Photos first = new Photos(), second = new Photos();
        Intent chooser = choose(first);
        // The chooser's first initial intent is the camera capture, and its EXTRA_OUTPUT is a
        // content Uri under the app's file provider path for photos.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertTrue(chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(photo.toString().startsWith("content://ru.tortaza.app.files/photos/photo-"));

        // Opening a second chooser while the first is pending answers the first with null.
        chooser = choose(second);
        assertTrue(first.answered);
        assertNull(first.value);
        photo = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // RESULT_OK with no data is read as the camera photo, so the page receives the output Uri
        // made for this chooser.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {photo}, second.value);

        Photos several = new Photos(), one = new Photos(), cancelled = new Photos(), none = new Photos();
        Uri a = Uri.parse("content://gallery/a"), b = Uri.parse("content://gallery/b");
        // The clip data holds a repeated Uri: a, b, a comes back as a, b, kept in order and
        // without the duplicate.
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        clip.addItem(new ClipData.Item(a));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(activity).receiveResult(choose(several), Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[] {a, b}, several.value);
        // A single pick arrives through setData, and a cancel gives the callback null.
        shadowOf(activity).receiveResult(choose(one), Activity.RESULT_OK, new Intent().setData(b));
        assertArrayEquals(new Uri[] {b}, one.value);
        shadowOf(activity).receiveResult(choose(cancelled), Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.answered);
        assertNull(cancelled.value);

        // checkActivities(true) makes starting an unresolvable intent fail. The chooser cannot
        // start, so the callback is answered at once and a toast is shown.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, none, new Chooser());
        assertTrue(none.answered);
        assertEquals("Не найден выбор фотографий", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyAudioFromTheSiteGetsTheMicrophone() throws Exception {
        launch();
        // Audio from another origin and video from the site origin are both denied at once.
        assertTrue(ask("https://elsewhere.example", AUDIO).denied);
        assertTrue(ask(AppProcess.ORIGIN, PermissionRequest.RESOURCE_VIDEO_CAPTURE).denied);

        // A first audio request from the site waits for the runtime permission and tells the page
        // it is pending. A second request made while one waits is denied.
        Microphone pending = ask(AppProcess.ORIGIN, AUDIO);
        assertFalse(pending.denied);
        assertEquals("window.__tortazaMicrophonePermissionPending=true", shadowOf(page).getLastEvaluatedJavascript());
        assertTrue(ask(AppProcess.ORIGIN, AUDIO).denied);
        // Granting RECORD_AUDIO and delivering the result under the last requested code grants the
        // pending request once the main looper runs. Later requests are granted straight away.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] {AUDIO}, pending.granted);
        assertEquals("window.__tortazaMicrophonePermissionPending=false", shadowOf(page).getLastEvaluatedJavascript());
        assertArrayEquals(new String[] {AUDIO}, ask(AppProcess.ORIGIN, AUDIO).granted);
        // While the activity is paused, requests are denied even though the permission is held.
        controller.pause();
        assertTrue(ask(AppProcess.ORIGIN, AUDIO).denied);
        controller.resume();

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // With the permission revoked, a request still open when navigation to another hash starts
        // ends denied. So does one open when the activity stops.
        Microphone leaving = ask(AppProcess.ORIGIN, AUDIO);
        shadowOf(page).getWebViewClient().onPageStarted(page, AppProcess.BASE + "#market", null);
        assertTrue(leaving.denied);
        AppProcess.load(page, AppProcess.BASE);
        Microphone stopped = ask(AppProcess.ORIGIN, AUDIO);
        controller.pause().stop();
        assertTrue(stopped.denied);
    }

    @Test
    public void lifecycleReachesThePageAndStateSurvivesRecreation() throws Exception {
        launch();
        controller.pause();
        // Pause, resume and stop each evaluate a script for the page, and the checks match only
        // stable prefixes or suffixes of those scripts.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("__tortazaAppPaused=true;window.TortazaVoice?.cancelAll("));
        controller.resume();
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().endsWith("__tortazaAppPaused=false;window.TortazaActivityFeed?.resume();window.TortazaAppSync?.resume()"));
        controller.pause().stop();
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().startsWith("window.TortazaVoice?.cancelAll("));
        controller.start().resume();

        AppProcess.load(page, AppProcess.BASE + "#market");
        // The page reports its navigation and a chooser is left open with a camera Uri, so both
        // should be in the saved state after recreation.
        assertTrue(ShadowWebViewCompat.postMessage(page, "TortazaNative", "navigation:market", AppProcess.ORIGIN, true));
        Uri photo = ((Intent) choose(new Photos()).getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0])
                .getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        controller.recreate();
        activity = controller.get();
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        assertEquals("market", saved.getString("navigation"));
        assertEquals(photo.toString(), saved.getString("camera"));
        assertEquals(AppProcess.BASE + "#market", AppProcess.site(activity).getUrl());

        page = AppProcess.site(activity);
        // A VIEW intent for another host leaves the site where it was, while one for a URL under
        // BASE is loaded.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/")));
        assertEquals(AppProcess.BASE + "#market", shadowOf(page).getLastLoadedUrl());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(AppProcess.BASE + "#market/own/1")));
        assertEquals(AppProcess.BASE + "#market/own/1", shadowOf(page).getLastLoadedUrl());
    }
}
