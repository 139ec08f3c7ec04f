package ru.tortaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pure rules the jobs rest on. */
public class PolicyTest {
    private static final String HEX = "0123456789abcdef0123456789abcdef";

    @Test
    public void onlySupportedEventKindsAreShown() {
        for (String kind : new String[] {"message", "market-message", "reply", "assigned"}) {
            assertTrue(kind, EventNotification.supportedEvent("7", kind));
        }
        assertTrue(EventNotification.supportedEvent("interest-" + HEX, "market"));
        assertFalse(EventNotification.supportedEvent("interest-" + HEX.toUpperCase(), "market"));
        assertFalse(EventNotification.supportedEvent("interest-" + HEX + "0", "market"));
        assertFalse(EventNotification.supportedEvent(HEX, "market"));
        assertFalse(EventNotification.supportedEvent(null, "market"));
        assertFalse(EventNotification.supportedEvent("7", "market-review"));
        assertFalse(EventNotification.supportedEvent("7", null));
    }

    @Test
    public void notificationRoutesNeedExactObjectIds() {
        assertEquals("#market/chat/" + HEX, SitePolicy.notificationRoute("market-message", HEX));
        assertEquals("#market/own/" + HEX, SitePolicy.notificationRoute("market", HEX));
        assertEquals("#android/notifications", SitePolicy.notificationRoute("market-message", HEX.toUpperCase()));
        assertEquals("#android/notifications", SitePolicy.notificationRoute("market", null));
        assertEquals("#android/notifications", SitePolicy.notificationRoute("message", HEX));
        assertEquals("#market/moderation", SitePolicy.notificationRoute("market-review", null));
        assertEquals("#market/moderation", SitePolicy.notificationRoute("market-reject", HEX));
    }
}
