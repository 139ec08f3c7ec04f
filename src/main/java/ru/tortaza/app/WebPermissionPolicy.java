/*
 * Decides whether a WebView microphone request may be granted: isAudioOnly requires that audio
 * capture be the sole resource, and isTrustedAudioOrigin requires the bare HTTPS origin of the
 * base URL while the current page passes SitePolicy.isInternal.
 */
package ru.tortaza.app;

import java.net.URI;

public final class WebPermissionPolicy {
    private static final String AUDIO_CAPTURE = "android.webkit.resource.AUDIO_CAPTURE";

    private WebPermissionPolicy() {}

    /**
     * A null or empty array gives false, and any resource other than audio capture makes the whole
     * request fail.
     */
    public static boolean isAudioOnly(String[] resources) {
        if (resources == null || resources.length == 0) return false;
        for (String resource : resources) {
            if (!AUDIO_CAPTURE.equals(resource)) return false;
        }
        return true;
    }

    public static boolean isTrustedAudioOrigin(String requestOrigin, String currentUrl, String baseUrl) {
        if (requestOrigin == null || currentUrl == null || baseUrl == null) return false;
        try {
            URI origin = new URI(requestOrigin), base = new URI(baseUrl);
            // The origin must have no query, no fragment and no path beyond "/", so an origin
            // carrying a path such as "/x" is rejected even on the right host.
            return sameHttpsOrigin(origin, base)
                    && origin.getQuery() == null && origin.getFragment() == null
                    && (origin.getPath() == null || origin.getPath().isEmpty() || "/".equals(origin.getPath()))
                    && SitePolicy.isInternal(currentUrl, baseUrl);
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean sameHttpsOrigin(URI left, URI right) {
        return "https".equalsIgnoreCase(left.getScheme()) && "https".equalsIgnoreCase(right.getScheme())
                && left.getUserInfo() == null && right.getUserInfo() == null
                && left.getHost() != null && right.getHost() != null
                && left.getHost().equalsIgnoreCase(right.getHost())
                && effectivePort(left) == effectivePort(right);
    }

    private static int effectivePort(URI uri) {
        // A missing port counts as 443, so the default and an explicit ":443" compare equal.
        return uri.getPort() < 0 ? 443 : uri.getPort();
    }
}
