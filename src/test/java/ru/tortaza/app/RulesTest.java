/*
 * Runs the tab bar, the inbox and the daily notification prompt under Robolectric on the test
 * application, reading their effects back through the bar's child views and the latest alert
 * dialog. AppProcess.badge reads the badge view of the tab at a given index, which is how counts
 * are checked.
 */
package ru.tortaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules of the tab bar, the inbox and the daily prompt, which need Android. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh bar whose selection
     * callback does nothing.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final GlassNavigationView tabs = new GlassNavigationView(context, screen -> { });

    @Test
    public void subScreensMapToTheTabThatOwnsThem() {
        // Sub-screens map to the tab that owns them; an unknown screen or null maps to no tab.
        assertEquals("chats", GlassNavigationView.destinationFor("helpChats"));
        assertEquals("chats", GlassNavigationView.destinationFor("marketChats"));
        assertEquals("account", GlassNavigationView.destinationFor("notifications"));
        assertEquals("market", GlassNavigationView.destinationFor("marketMine"));
        assertEquals("services", GlassNavigationView.destinationFor("services"));
        assertNull(GlassNavigationView.destinationFor("settings"));
        assertNull(GlassNavigationView.destinationFor(null));
        // Selecting a screen with no tab ends with home selected.
        tabs.selectAction("settings");
        assertEquals("home", tabs.selectedAction());
    }

    @Test
    public void badgesClampAndCapTheirCounts() {
        // 100 shows as "99+" while the spoken description keeps the true count; marketChats lands
        // on tab 4, the same tab that chats sets next.
        tabs.setBadge("marketChats", 100);
        assertEquals("99+", AppProcess.badge(tabs, 4).getText().toString());
        assertEquals("Чаты, новых событий: 100", tabs.getChildAt(4).getContentDescription().toString());
        tabs.setBadge("chats", 99);
        assertEquals("99", AppProcess.badge(tabs, 4).getText().toString());
        // A negative count hides the badge and drops the count from the description.
        tabs.setBadge("chats", -5);
        assertEquals(View.GONE, AppProcess.badge(tabs, 4).getVisibility());
        assertEquals("Чаты", tabs.getChildAt(4).getContentDescription().toString());
        // A screen with no tab sets no badge, so all six tabs stay hidden.
        tabs.setBadge("settings", 3);
        for (int tab = 0; tab < 6; tab++) assertEquals(View.GONE, AppProcess.badge(tabs, tab).getVisibility());
    }

    @Test
    public void inboxKeepsItsBadgesOnBadSnapshotsAndClampsTotals() {
        // The help count of 4 set by the first snapshot survives the unparsable text and the
        // snapshot with a negative total.
        NavigationInbox inbox = new NavigationInbox(context, tabs, null);
        inbox.update("{\"counts\":{\"help\":4},\"totals\":{\"marketChats\":2}}");
        inbox.update("not json");
        inbox.update("{\"totals\":{\"helpChats\":-1}}");
        assertEquals("4", AppProcess.badge(tabs, 1).getText().toString());
        // Opening chats shows a list dialog whose help entry shows the total of -1 clamped to 0;
        // opening help returns false.
        assertTrue(inbox.open("chats"));
        assertEquals("По помощи · 0", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
        assertFalse(inbox.open("help"));
        // reset hides the badges the snapshots set.
        inbox.reset();
        assertEquals(View.GONE, AppProcess.badge(tabs, 1).getVisibility());
    }

    @Test
    public void theDailyPromptComesOnceADayAfterTheIntroWhileInactive() {
        // No claim comes before the intro is finished, none on the intro's own day, and none while
        // the last argument is false; the first eligible day claims once, and a second call that
        // day gets false.
        assertFalse(NotificationPromptState.observeAndClaim(context, false, "2026-05-02", true));
        NotificationPromptState.finishIntro(context, false, "2026-05-01");
        assertFalse(NotificationPromptState.observeAndClaim(context, false, "2026-05-01", true));
        assertFalse(NotificationPromptState.observeAndClaim(context, false, "2026-05-02", false));
        assertTrue(NotificationPromptState.observeAndClaim(context, false, "2026-05-02", true));
        assertFalse(NotificationPromptState.observeAndClaim(context, false, "2026-05-02", true));
        // Turned off on the day it was seen on claims that day.
        assertFalse(NotificationPromptState.observeAndClaim(context, true, "2026-05-03", true));
        // The day after a claimed day is eligible again.
        assertFalse(NotificationPromptState.observeAndClaim(context, false, "2026-05-03", true));
        assertTrue(NotificationPromptState.observeAndClaim(context, false, "2026-05-04", true));
    }
}
