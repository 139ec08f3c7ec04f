/*
 * Stand-in for the WebView engine's message channel, which Robolectric's WebView lacks: keeps the
 * listeners registered with addWebMessageListener, and lets a run post a message as a page would
 * from its frame, reaching a listener only from an origin its rules allow. Registered in
 * robolectric.properties.
 */
package ru.tortaza.stubs;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
    private static final Map<WebView, Map<String, Object[]>> listeners = new HashMap<>();

    @Implementation
    public static void addWebMessageListener(WebView webView, String jsObjectName,
            Set<String> allowedOriginRules, WebViewCompat.WebMessageListener listener) {
        listeners.computeIfAbsent(webView, key -> new HashMap<>())
                .put(jsObjectName, new Object[] {allowedOriginRules, listener});
    }

    /** Posts data through the page's object; false when no listener takes it from that origin. */
    public static boolean postMessage(WebView webView, String jsObjectName, String data,
            String origin, boolean mainFrame) {
        Object[] entry = listeners.getOrDefault(webView, Map.of()).get(jsObjectName);
        // Rules match here only as exact origin strings, unlike WebView, where "*" matches any
        // origin; the listener also gets a null reply proxy, which WebView never passes.
        if (entry == null || !((Set<?>) entry[0]).contains(origin)) return false;
        ((WebViewCompat.WebMessageListener) entry[1]).onPostMessage(webView,
                new WebMessageCompat(data), Uri.parse(origin), mainFrame, null);
        return true;
    }

    @Resetter
    public static void reset() {
        listeners.clear();
    }
}
