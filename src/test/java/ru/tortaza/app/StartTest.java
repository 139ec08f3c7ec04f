/*
 * Follows a first and a later start of MainActivity in one application under Robolectric. The
 * first start shows only the welcome page, whose two links are read from the HTML it was loaded
 * with; taking skip hides it, shows the tabs and loads the base URL, with no work queued under
 * tortaza_events. The later activity never shows the welcome and loads the base URL directly, so
 * the choice outlives the activity that made it.
 */
package ru.tortaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import androidx.work.WorkManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstStartShowsTheWelcomeAndSkipStartsTheSite() throws Exception {
        Context context = AppProcess.start();
        Activity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView welcome = AppProcess.welcome(first);
        GlassNavigationView tabs = AppProcess.find(first.getWindow().getDecorView(), GlassNavigationView.class);
        assertEquals(View.VISIBLE, welcome.getVisibility());
        assertEquals(View.GONE, AppProcess.site(first).getVisibility());
        assertEquals(View.GONE, tabs.getVisibility());

        ShadowWebView.LoadDataWithBaseURL page = shadowOf(welcome).getLastLoadDataWithBaseURL();
        List<String> links = new ArrayList<>();
        // Each href is resolved against the base URL the HTML was loaded with, so relative links
        // compare as absolute ones, and the list pins their order: enable, then skip.
        Matcher href = Pattern.compile("href=\"([^\"]*)\"").matcher(page.data);
        while (href.find()) links.add(URI.create(page.baseUrl).resolve(href.group(1)).toString());
        assertEquals(List.of("https://onboarding.tortaza.invalid/enable", "https://onboarding.tortaza.invalid/skip"), links);

        // The skip URL is taken over by the client (true) rather than loaded.
        assertTrue(shadowOf(welcome).getWebViewClient().shouldOverrideUrlLoading(welcome, links.get(1)));
        assertEquals(View.GONE, welcome.getVisibility());
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(AppProcess.BASE, shadowOf(AppProcess.site(first)).getLastLoadedUrl());
        assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork("tortaza_events").get().isEmpty());

        Activity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, AppProcess.welcome(later).getVisibility());
        assertEquals(AppProcess.BASE, shadowOf(AppProcess.site(later)).getLastLoadedUrl());
    }
}
