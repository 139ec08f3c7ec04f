/*
 * Calls the static decisions on event kinds, notification routes, internal and external links and
 * microphone requests directly, with no Android runner. Each test pairs accepted inputs with near
 * misses that differ in one detail, such as letter case, one extra character, a port, a scheme or
 * user info, so a loosened check fails one named assertion.
 */
package ru.tortaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pure rules the jobs rest on. */
public class PolicyTest {
    /**
     * Thirty-two lowercase hex digits; object ids below are accepted only in exactly this form, so
     * upper case or a thirty-third digit is refused.
     */
    private static final String HEX = "0123456789abcdef0123456789abcdef";

    @Test
    public void onlySupportedEventKindsAreShown() {
        // These four kinds pass even with the short id "7".
        for (String kind : new String[] {"message", "market-message", "reply", "assigned"}) {
            assertTrue(kind, EventNotification.supportedEvent("7", kind));
        }
        // A market event passes only with "interest-" followed by exactly this hex; the next lines
        // refuse upper case, an extra digit, a missing prefix and null.
        assertTrue(EventNotification.supportedEvent("interest-" + HEX, "market"));
        assertFalse(EventNotification.supportedEvent("interest-" + HEX.toUpperCase(), "market"));
        assertFalse(EventNotification.supportedEvent("interest-" + HEX + "0", "market"));
        assertFalse(EventNotification.supportedEvent(HEX, "market"));
        assertFalse(EventNotification.supportedEvent(null, "market"));
        // An unknown kind and a null kind give false rather than an exception.
        assertFalse(EventNotification.supportedEvent("7", "market-review"));
        assertFalse(EventNotification.supportedEvent("7", null));
    }

    @Test
    public void notificationRoutesNeedExactObjectIds() {
        // Chat and own-market routes append the id as given; an upper-case or null id, or a kind
        // without an id route, falls back to the notifications screen, while moderation kinds
        // ignore the id, even a null one.
        assertEquals("#market/chat/" + HEX, SitePolicy.notificationRoute("market-message", HEX));
        assertEquals("#market/own/" + HEX, SitePolicy.notificationRoute("market", HEX));
        assertEquals("#android/notifications", SitePolicy.notificationRoute("market-message", HEX.toUpperCase()));
        assertEquals("#android/notifications", SitePolicy.notificationRoute("market", null));
        assertEquals("#android/notifications", SitePolicy.notificationRoute("message", HEX));
        assertEquals("#market/moderation", SitePolicy.notificationRoute("market-review", null));
        assertEquals("#market/moderation", SitePolicy.notificationRoute("market-reject", HEX));
    }

    @Test
    public void onlyCanonicalHttpsUrlsUnderTheBaseAreInternal() {
        String base = "https://site.example/tortaza/";
        // Host case and an explicit port 443 are ignored, a query and a fragment are allowed, and
        // the base path without its slash counts, as does a base given without one.
        for (String url : new String[] {"https://site.example/tortaza/", "https://SITE.example:443/tortaza/x?a=1#b",
                "https://site.example/tortaza"}) {
            assertTrue(url, SitePolicy.isInternal(url, base));
        }
        assertTrue(SitePolicy.isInternal("https://site.example/tortaza/x", "https://site.example/tortaza"));
        // Each refusal changes one detail: plain http, port 8443, a longer last segment, dot
        // segments, a backslash, user info, another host, text that is no URL, or a relative path.
        for (String url : new String[] {"http://site.example/tortaza/", "https://site.example:8443/tortaza/",
                "https://site.example/tortazax", "https://site.example/tortaza/../admin", "https://site.example/tortaza/./x",
                "https://site.example/tortaza/a\\b", "https://user@site.example/tortaza/", "https://other.example/tortaza/",
                "not a url", "/tortaza/"}) {
            assertFalse(url, SitePolicy.isInternal(url, base));
        }
    }

    @Test
    public void onlyKnownSchemesOpenOutside() {
        // The scheme is matched regardless of case; intent, javascript and file URLs and text with
        // no scheme stay refused.
        for (String url : new String[] {"https://a.example/", "HTTP://a.example/", "tel:+7000", "mailto:a@b.example", "geo:0,0"}) {
            assertTrue(url, SitePolicy.isExternal(url));
        }
        for (String url : new String[] {"intent://x#Intent;end", "javascript:alert(1)", "file:///etc/passwd", "no scheme", "bad url"}) {
            assertFalse(url, SitePolicy.isExternal(url));
        }
    }

    @Test
    public void microphoneNeedsAudioAloneFromTheBareSiteOrigin() {
        // Audio-only means every resource asked for is audio capture, duplicates allowed; any
        // other resource or a null array fails.
        String audio = "android.webkit.resource.AUDIO_CAPTURE", base = "https://site.example/tortaza/";
        assertTrue(WebPermissionPolicy.isAudioOnly(new String[] {audio, audio}));
        assertFalse(WebPermissionPolicy.isAudioOnly(new String[] {audio, "android.webkit.resource.VIDEO_CAPTURE"}));
        assertFalse(WebPermissionPolicy.isAudioOnly(null));
        // The origin must be the base's scheme and host alone, with 443 or a bare slash allowed,
        // and the current page must lie under the base, as the last assertion shows.
        String page = base + "#chat";
        assertTrue(WebPermissionPolicy.isTrustedAudioOrigin("https://site.example", page, base));
        assertTrue(WebPermissionPolicy.isTrustedAudioOrigin("https://site.example:443/", page, base));
        for (String origin : new String[] {"https://site.example:8443", "http://site.example", "https://user@site.example",
                "https://site.example/tortaza/", "https://site.example/?a", "https://other.example", null}) {
            assertFalse(String.valueOf(origin), WebPermissionPolicy.isTrustedAudioOrigin(origin, page, base));
        }
        assertFalse(WebPermissionPolicy.isTrustedAudioOrigin("https://site.example", "https://other.example/", base));
    }
}
