/*
 * Classifies URLs for the WebView: isInternal tests whether a target is an HTTPS URL on the base
 * host and port under the base path, isExternal whether its scheme is one of five allowed for
 * handing off, and notificationRoute maps an event kind and object id to an in-app hash route.
 */
package ru.tortaza.app;

import java.net.URI;

public final class SitePolicy {
    private SitePolicy() {}

    // Only canonical HTTPS URLs inside the base path stay in the WebView.
    public static boolean isInternal(String target, String baseUrl) {
        try {
            URI url = new URI(target), base = new URI(baseUrl);
            // A missing or empty path counts as "/", so a bare host URL is checked against the
            // base path like any other.
            String path = url.getPath() == null || url.getPath().isEmpty() ? "/" : url.getPath();
            String basePath = base.getPath() == null || base.getPath().isEmpty() ? "/" : base.getPath();
            // The base is treated as a directory. For base "/tortaza", both "/tortaza" and
            // "/tortaza/x" match but "/pomogatorx" does not.
            if (!basePath.endsWith("/")) basePath += "/";
            // The normalize check rejects "." and ".." segments, for example
            // "/tortaza/../admin".
            return "https".equalsIgnoreCase(url.getScheme())
                    && url.getUserInfo() == null
                    && base.getHost() != null
                    && base.getHost().equalsIgnoreCase(url.getHost())
                    && port(url) == port(base)
                    && !path.contains("\\")
                    && new URI(null, null, path, null).normalize().getPath().equals(path)
                    && (path.startsWith(basePath) || path.equals(basePath.substring(0, basePath.length() - 1)));
        } catch (Exception ignored) {
            // Any parse failure, including a malformed target or base, counts as not internal.
            return false;
        }
    }

    private static int port(URI uri) {
        // A missing port counts as 443, so an explicit ":443" matches a base that omits it.
        return uri.getPort() < 0 ? 443 : uri.getPort();
    }

    public static boolean isExternal(String target) {
        try {
            String scheme = new URI(target).getScheme();
            return "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)
                || "tel".equalsIgnoreCase(scheme) || "mailto".equalsIgnoreCase(scheme)
                || "geo".equalsIgnoreCase(scheme);
        } catch (Exception ignored) {
            return false;
        }
    }

    public static String notificationRoute(String kind, String objectId) {
        // The id must be exactly 32 lowercase hex characters; otherwise the kind falls through,
        // and "market-message" with a bad id routes to "#android/notifications".
        if (objectId != null && objectId.matches("[a-f0-9]{32}")) {
            if ("market-message".equals(kind)) return "#market/chat/" + objectId;
            if ("market".equals(kind)) return "#market/own/" + objectId;
        }
        if ("market-review".equals(kind) || "market-reject".equals(kind)) return "#market/moderation";
        return "#android/notifications";
    }
}
