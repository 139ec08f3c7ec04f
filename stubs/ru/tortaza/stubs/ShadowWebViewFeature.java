/*
 * Stand-in for a part of the WebView engine that Robolectric's WebView lacks: reports the web
 * message listener as supported, so that MainActivity registers its TortazaNative listener with
 * ShadowWebViewCompat. Registered in robolectric.properties.
 */
package ru.tortaza.stubs;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
    @Implementation
    public static boolean isFeatureSupported(String feature) {
        // Other features all read unsupported, unlike a real WebView.
        return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
    }
}
