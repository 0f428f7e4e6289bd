/*
 * Hosts a WebView that only navigates Steam Community pages and lets the user pick a Workshop
 * item, returning its id to the caller as the activity result. The fields web, loading and failed
 * hold the page state, and update() turns them into the enabled buttons and the status text after
 * each WebView callback. A desktop or mobile mode is kept in shared preferences and in saved
 * state, and applySiteMode() switches the user agent and the viewport script to match it. The
 * current URL and a size-checked history bundle survive recreation, and releaseWebView() drops the
 * WebView after a renderer crash or on destroy.
 */
package com.calvinor.flat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Parcel;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;

public final class WorkshopBrowserActivity extends Activity {
    /**
     * ITEM is the result extra that carries the chosen item id, and PAGE is the incoming extra
     * naming an optional first page.
     */
    static final String ITEM = "workshop_item";
    static final String PAGE = "workshop_page";
    static final int REQUEST = 731;
    private static final String DESKTOP_SITE = "desktop_site";
    /**
     * Runs only in the top frame and only once per window because of the global flag. It creates
     * or rewrites the viewport meta as width=1280, first watching the whole document until a head
     * exists and then only the head. apply() writes only when the value differs, so its own
     * attribute change does not set off an endless loop.
     */
    private static final String DESKTOP_VIEWPORT = "(function(){if(window.top!==window||window.__gdroidDesktopViewport)return;window.__gdroidDesktopViewport=true;function apply(){if(!document.head)return;var m=document.querySelector('meta[name=viewport]');if(!m){m=document.createElement('meta');m.name='viewport';document.head.appendChild(m);}if(m.content!=='width=1280')m.content='width=1280';}var observer=new MutationObserver(function(){if(!document.head)return;observer.disconnect();observer.observe(document.head,{childList:true,subtree:true,attributes:true,attributeFilter:['content']});apply();});observer.observe(document,{childList:true,subtree:true});apply();})()";
    // Saved history bundles larger than this are dropped.
    private static final int MAX_HISTORY_STATE_BYTES = 128 * 1024;
    private WebView web;
    private Button download, back, forward, home;
    private ProgressBar progress;
    private LinearLayout siteViews;
    private TextView status;
    private Skin skin;
    /**
     * loading starts true so Download stays disabled until the first main-frame page finishes.
     */
    private boolean loading = true, failed, desktopSite;
    /**
     * Holds the WebView's default agent, so the desktop agent is always built from it and never
     * from an already changed string.
     */
    private String mobileUserAgent;
    /**
     * Handle for the registered document-start script, or null when none is active.
     */
    private ScriptHandler desktopScript;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // A saved instance state takes priority over the stored preference, and both default to
        // desktop mode.
        desktopSite = state == null ? getSharedPreferences("workshop_browser", MODE_PRIVATE)
                .getBoolean(DESKTOP_SITE, true) : state.getBoolean(DESKTOP_SITE, true);
        skin = Skin.of(this, getIntent().getStringExtra("franchise"));
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(skin.BG);
        Skin.fitSystemBars(root);
        LinearLayout frame = new LinearLayout(this);
        frame.setOrientation(LinearLayout.VERTICAL);
        int p = skin.dp(8);
        frame.setPadding(p, skin.dp(4), p, p);
        root.addView(frame, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);

        HorizontalScrollView controls = new HorizontalScrollView(this);
        controls.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        controls.addView(row);
        frame.addView(controls, new LinearLayout.LayoutParams(-1, -2));
        button(row, "Close", this::finish);
        back = button(row, "Back", () -> {
            if (web != null && web.canGoBack()) web.goBack();
        });
        forward = button(row, "Forward", () -> {
            if (web != null && web.canGoForward()) web.goForward();
        });
        // No null check is needed here because update() disables this button whenever web is null.
        home = button(row, "Workshop home", () -> web.loadUrl(WorkshopLinks.home()));
        button(row, "Reload", () -> {
            // With no WebView (creation failed or the renderer died), Reload recreates the
            // activity to try building one again.
            if (web == null) recreate(); else web.reload();
        });
        siteViews = new LinearLayout(this);
        frame.addView(siteViews, new LinearLayout.LayoutParams(-1, -2));
        // Runs before the WebView exists, so both segments start disabled until update() enables
        // them.
        updateSiteControls();

        progress = skin.progress();
        progress.setMax(100);
        frame.addView(progress, new LinearLayout.LayoutParams(-1, skin.dp(3)));
        LinearLayout webHost = new LinearLayout(this);
        webHost.setOrientation(LinearLayout.VERTICAL);
        frame.addView(webHost, new LinearLayout.LayoutParams(-1, 0, 1));
        status = skin.text("Loading Garry's Mod Workshop…", 13, 0xff8d99a3);
        status.setPadding(skin.dp(4), skin.dp(8), skin.dp(4), skin.dp(8));
        frame.addView(status, new LinearLayout.LayoutParams(-1, -2));
        // The checks run again at click time because the page can change after the button was
        // enabled.
        download = skin.primary("Download this item", () -> {
            String id = web == null ? null : WorkshopLinks.itemId(web.getUrl());
            if (id == null || loading || failed) return;
            setResult(RESULT_OK, new Intent().putExtra(ITEM, id));
            finish();
        });
        download.setEnabled(false);
        frame.addView(download, new LinearLayout.LayoutParams(-1, -2));

        // The constructor throws when the system WebView is missing or disabled. In that case a
        // message replaces the page and web stays null, which disables every web-dependent
        // control.
        try {
            web = new WebView(this);
        } catch (RuntimeException ignored) {
            webHost.addView(skin.text("Android System WebView is unavailable. Update or enable it, then tap Reload. You can also close this screen and paste a Workshop URL or item ID in Steam downloads.", 15, 0xffe6eaed));
            fail();
            return;
        }
        webHost.addView(web, new LinearLayout.LayoutParams(-1, -1));
        web.setBackgroundColor(skin.BG);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false); settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setUseWideViewPort(true); settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true); settings.setDisplayZoomControls(false);
        // Read before applySiteMode() changes the agent, so it holds the WebView's own default.
        mobileUserAgent = settings.getUserAgentString();
        applySiteMode();
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // Downloads are never started here; the user is sent to the Download button instead.
        web.setDownloadListener((url, userAgent, contentDisposition, mime, length) ->
                status.setText("Open an item or collection and use Download this item below."));
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int value) { progress.setProgress(value); }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the navigation, so only Community pages load in place and
                // any other link leaves a hint in the status line.
                return !WorkshopLinks.communityPage(request.getUrl().toString()) && blockNavigation();
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return !WorkshopLinks.communityPage(url) && blockNavigation();
            }
            private boolean blockNavigation() {
                status.setText("This browser opens Steam Community pages. Choose a Workshop item or collection to download.");
                return true;
            }
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) { loading = true; failed = false; update(); }
            @Override public void doUpdateVisitedHistory(WebView view, String url, boolean reload) { update(); }
            @Override public void onPageFinished(WebView view, String url) {
                // Ignores finish callbacks for URLs other than the current one, such as an
                // intermediate redirect, so loading stays true until the final page is done.
                if (!url.equals(view.getUrl())) return;
                // Fallback for WebViews without document-start scripts; the script's window flag
                // stops a second run when both paths fire.
                if (desktopSite && WorkshopLinks.communityPage(url)) {
                    view.evaluateJavascript(DESKTOP_VIEWPORT, null);
                }
                loading = false; update();
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures mark the page failed; broken images or scripts on a
                // page are ignored.
                if (request.isForMainFrame()) fail();
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (request.isForMainFrame()) fail();
            }
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The connection is always cancelled, never allowed to proceed, and the page is
                // marked failed.
                handler.cancel(); fail();
            }
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true reports the crash as handled so the app keeps running. The dead
                // WebView is released, and Reload recreates the activity.
                releaseWebView(); fail(); return true;
            }
        });
        // History is restored only for a Community URL with a history bundle that restoreState
        // accepts; then the current entry is reloaded. Otherwise the saved URL, the requested page
        // or home is loaded, in that order. For example, an oversized history that was dropped
        // still reopens the saved page, but without its back stack.
        String restoredPage = state == null ? null : state.getString("url");
        if (!WorkshopLinks.communityPage(restoredPage) || state.getBundle("history") == null
                || web.restoreState(state.getBundle("history")) == null) {
            String requestedPage = getIntent().getStringExtra(PAGE);
            web.loadUrl(WorkshopLinks.communityPage(restoredPage) ? restoredPage :
                    WorkshopLinks.communityPage(requestedPage) ? requestedPage : WorkshopLinks.home());
        } else web.reload();
        update();
    }

    /**
     * Does nothing without a WebView or when the mode is unchanged. Otherwise it persists the
     * choice, resets the state flags and reloads so the new agent and script take effect.
     */
    private void setDesktopSite(boolean next) {
        if (web == null || desktopSite == next) return;
        desktopSite = next;
        getSharedPreferences("workshop_browser", MODE_PRIVATE).edit()
                .putBoolean(DESKTOP_SITE, next).apply();
        web.stopLoading();
        applySiteMode();
        updateSiteControls();
        loading = true;
        failed = false;
        update();
        web.reload();
    }

    private void applySiteMode() {
        // Removing the old script first keeps mobile mode free of it and stops repeated calls from
        // registering it twice.
        if (desktopScript != null) {
            desktopScript.remove();
            desktopScript = null;
        }
        // Replaces only the first parenthesised platform part, such as "(Linux; Android …)", with
        // "(X11; Linux x86_64)" and drops the " Mobile" and " Version/4.0" tokens. Later groups
        // such as "(KHTML, like Gecko)" are kept.
        web.getSettings().setUserAgentString(desktopSite
                ? mobileUserAgent.replaceFirst("\\([^)]*\\)", "(X11; Linux x86_64)")
                        .replace(" Mobile", "").replace(" Version/4.0", "")
                : mobileUserAgent);
        // The script is injected at document start only for the steamcommunity.com origin; without
        // this feature, onPageFinished injects it after load.
        if (desktopSite && WebViewFeature.isFeatureSupported(
                WebViewFeature.DOCUMENT_START_SCRIPT)) {
            desktopScript = WebViewCompat.addDocumentStartJavaScript(web, DESKTOP_VIEWPORT,
                    Collections.singleton("https://steamcommunity.com"));
        }
    }

    private void updateSiteControls() {
        // Rebuilt from scratch so the selected segment always matches desktopSite.
        siteViews.removeAllViews();
        boolean[] modes = {true, false};
        String[] labels = {"Desktop site", "Mobile site"};
        for (int i = 0; i < modes.length; i++) {
            boolean choice = modes[i];
            TextView mode = skin.segment(labels[i], desktopSite == choice, () -> setDesktopSite(choice));
            mode.setSelected(desktopSite == choice);
            mode.setEnabled(web != null);
            LinearLayout.LayoutParams segment = new LinearLayout.LayoutParams(0, skin.dp(48), 1);
            // Only the first segment (desktop) gets an end margin, which leaves a gap between the
            // two.
            segment.setMarginEnd(choice ? skin.dp(6) : 0);
            segment.bottomMargin = skin.dp(4);
            siteViews.addView(mode, segment);
        }
    }

    private Button button(LinearLayout row, String text, Runnable click) {
        Button b = skin.secondary(text, click);
        b.setMinHeight(skin.dp(48));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
        p.setMarginEnd(skin.dp(6)); p.topMargin = p.bottomMargin = skin.dp(4);
        row.addView(b, p);
        return b;
    }
    private void fail() { failed = true; loading = false; update(); }
    /**
     * Recomputes every control from web, loading and failed, so it must run after any of them
     * changes.
     */
    private void update() {
        String id = web == null ? null : WorkshopLinks.itemId(web.getUrl());
        download.setEnabled(id != null && !loading && !failed);
        back.setEnabled(web != null && web.canGoBack());
        forward.setEnabled(web != null && web.canGoForward());
        home.setEnabled(web != null);
        for (int i = 0; i < siteViews.getChildCount(); i++) siteViews.getChildAt(i).setEnabled(web != null);
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        // Failure outranks loading, and loading outranks showing a ready item id.
        status.setText(failed ? "Could not load Steam Workshop. Check your connection or Android System WebView, then tap Reload."
                : loading ? "Loading Garry's Mod Workshop…" : id != null ? "Workshop item " + id + " · Ready to download"
                : "Search for an addon, then open its item or collection page.");
    }
    @Override public void onBackPressed() { if (web != null && web.canGoBack()) web.goBack(); else super.onBackPressed(); }
    @Override public void onSaveInstanceState(Bundle state) {
        state.putBoolean(DESKTOP_SITE, desktopSite);
        // Saves nothing for non-Community pages, so onCreate falls back to the requested page or
        // home.
        if (web != null && WorkshopLinks.communityPage(web.getUrl())) {
            state.putString("url", web.getUrl());
            Bundle history = new Bundle();
            web.saveState(history);
            // Measures the bundle by writing it into a throwaway parcel. Above 128 KiB the history
            // is left out and only the URL is restored, and the parcel is always recycled in
            // finally.
            Parcel testParcel = Parcel.obtain();
            try {
                history.writeToParcel(testParcel, 0);
                if (testParcel.dataSize() <= MAX_HISTORY_STATE_BYTES) {
                    state.putBundle("history", history);
                }
            } finally {
                testParcel.recycle();
            }
        }
        super.onSaveInstanceState(state);
    }
    /**
     * The WebView pauses before the activity and resumes after it.
     */
    @Override public void onPause() { if (web != null) web.onPause(); super.onPause(); }
    @Override public void onResume() { super.onResume(); if (web != null) web.onResume(); }
    /**
     * Unregisters the script, detaches the view from its parent before destroying it, and sets web
     * to null. Every later null check then treats the browser as gone, and a second call does
     * nothing.
     */
    private void releaseWebView() {
        if (web == null) return;
        if (desktopScript != null) {
            desktopScript.remove();
            desktopScript = null;
        }
        ((ViewGroup) web.getParent()).removeView(web);
        web.stopLoading();
        web.destroy();
        web = null;
    }
    @Override public void onDestroy() { releaseWebView(); super.onDestroy(); }
}
