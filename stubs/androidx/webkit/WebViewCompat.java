/*
 * Always throws; the library registers scripts where the WebView supports them.
 */
package androidx.webkit;

import android.webkit.WebView;

import java.util.Set;

/**
 * Stand-in for androidx.webkit's WebViewCompat (the library is served only from Google's
 * repository): document-start scripts need a WebView provider, which this stand-in lacks, so
 * registering one fails as it does when WebViewFeature reports the feature unsupported.
 */
public final class WebViewCompat {
    private WebViewCompat() {}

    public static ScriptHandler addDocumentStartJavaScript(WebView webView, String script,
            Set<String> allowedOriginRules) {
        throw new UnsupportedOperationException("This WebView does not support document-start scripts.");
    }
}
