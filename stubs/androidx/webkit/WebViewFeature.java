/*
 * Always false here; the library asks the installed WebView provider.
 */
package androidx.webkit;

/**
 * Stand-in for androidx.webkit's feature query (the library is served only from Google's
 * repository). The platform WebView offers no document-start scripts on its own, and this
 * stand-in has no WebView provider behind it, so it reports every feature as unsupported and
 * callers take their platform-only path.
 */
public final class WebViewFeature {
    public static final String DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT";

    private WebViewFeature() {}

    /** Whether the WebView in use offers the named feature; none here. */
    public static boolean isFeatureSupported(String feature) {
        return false;
    }
}
