/*
 * Hosts a single full-screen WebView that opens a fixed home page with the system bars hidden, and
 * adds a floating refresh control and a double-press-to-exit back behaviour. Page events from the
 * WebViewClient (history updates, page finished, main-frame errors) are posted back to the UI
 * thread. There they re-pick the exit hint and refresh label from the URL path, show the refresh
 * control only on home pages, and end a pending forced refresh. Back presses first walk the
 * WebView history and only then ask for a second press within two seconds to finish. Navigation
 * state survives recreation through the saved-instance bundle.
 */
package kz.ixdavex.app;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public final class MainActivity extends Activity {
    private static final String HOME_URL = "https://www.portal.example/";
    private static final long EXIT_CONFIRMATION_WINDOW_MS = 2_000L;

    private WebView webView;
    private ProgressBar loadingIndicator;
    private FrameLayout refreshTouchTarget;
    private ImageButton refreshButton;
    /**
     * Uptime in milliseconds of the last back press that showed the exit hint; 0 means no press is
     * pending, because elapsed uptime is normally far beyond the two-second window.
     */
    private long lastExitRequestAt;
    /**
     * True from a refresh tap until the next page finish or main-frame error, and guards both the
     * start and the end of a forced refresh.
     */
    private boolean manualRefreshInProgress;
    private boolean predictiveBackCallbackRegistered;
    private OnBackInvokedCallback predictiveBackCallback;
    /**
     * Both ids start at the default strings and are replaced by updateExitHintLanguage whenever
     * the current URL changes.
     */
    private int exitHintResId = R.string.exit_hint_ru;
    private int refreshLabelResId = R.string.refresh_label_ru;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.WHITE);

        webView = new WebView(this);
        configureWebView(webView);
        rootLayout.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        loadingIndicator = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        FrameLayout.LayoutParams indicatorParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        rootLayout.addView(loadingIndicator, indicatorParams);

        // The 48dp frame is the real click target and carries the accessibility label, while the
        // 36dp button inside is drawn only, so taps anywhere in the larger square reach
        // refreshFromNetwork.
        refreshTouchTarget = new FrameLayout(this);
        refreshTouchTarget.setContentDescription(getString(refreshLabelResId));
        refreshTouchTarget.setForeground(createRefreshTouchFeedback());
        refreshTouchTarget.setOnClickListener(view -> refreshFromNetwork());

        refreshButton = new ImageButton(this);
        refreshButton.setImageResource(R.drawable.ic_refresh);
        refreshButton.setBackground(createRefreshButtonBackground());
        refreshButton.setPadding(dp(6), dp(6), dp(6), dp(6));
        refreshButton.setElevation(dp(8));
        refreshButton.setClickable(false);
        refreshButton.setFocusable(false);
        refreshButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout.LayoutParams refreshButtonParams = new FrameLayout.LayoutParams(
                dp(36),
                dp(36),
                Gravity.CENTER_VERTICAL | Gravity.END);
        refreshTouchTarget.addView(refreshButton, refreshButtonParams);

        FrameLayout.LayoutParams refreshParams = new FrameLayout.LayoutParams(
                dp(48),
                dp(48),
                Gravity.BOTTOM | Gravity.END);
        refreshParams.setMarginEnd(dp(16));
        refreshParams.bottomMargin = dp(16);
        rootLayout.addView(refreshTouchTarget, refreshParams);

        setContentView(rootLayout);
        enableImmersiveMode();
        updatePredictiveBackCallback();

        // A fresh start loads the home URL, and the refresh control's visibility is settled later
        // by the history and page-finished callbacks.
        if (savedInstanceState == null) {
            webView.loadUrl(HOME_URL);
            return;
        }

        webView.restoreState(savedInstanceState);
        // Posted so it runs after restoreState has returned, letting getUrl report the restored
        // page when the labels and the refresh control's visibility are chosen.
        webView.post(() -> {
            updateExitHintLanguage(webView.getUrl());
            updatePredictiveBackCallback();
        });
    }

    private void enableImmersiveMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null) {
                // Bars hidden this way come back briefly on an edge swipe and then hide again.
                insetsController.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                insetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    private GradientDrawable createRefreshButtonBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Color.rgb(11, 78, 201));
        return drawable;
    }

    private RippleDrawable createRefreshTouchFeedback() {
        return new RippleDrawable(
                ColorStateList.valueOf(Color.argb(76, 255, 255, 255)),
                null,
                null);
    }

    /**
     * Converts density-independent pixels to rounded pixels, so at density 2.75 dp(36) gives 99
     * and dp(6) gives 16.5, which rounds to 17.
     */
    private int dp(int dipValue) {
        return Math.round(dipValue * getResources().getDisplayMetrics().density);
    }

    /**
     * Called from several page callbacks, but the flag makes registration happen at most once, and
     * only on API 33 and newer.
     */
    private void updatePredictiveBackCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        if (predictiveBackCallbackRegistered) {
            return;
        }
        predictiveBackCallback = this::navigateBack;
        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                predictiveBackCallback);
        predictiveBackCallbackRegistered = true;
    }

    /**
     * Going back in the page history clears any pending exit press, so after a back navigation two
     * more presses are needed to leave.
     */
    private void navigateBack() {
        if (webView != null && webView.canGoBack()) {
            lastExitRequestAt = 0L;
            webView.goBack();
        } else {
            requestExitConfirmation();
        }
    }

    private void requestExitConfirmation() {
        long now = SystemClock.elapsedRealtime();
        // With a hint shown at 10,000 ms, a press at 11,500 ms is 1,500 ms later and finishes the
        // activity, while a press at 12,500 ms only shows the hint again and restarts the window.
        if (now - lastExitRequestAt <= EXIT_CONFIRMATION_WINDOW_MS) {
            finish();
        } else {
            lastExitRequestAt = now;
            Toast.makeText(this, exitHintResId, Toast.LENGTH_SHORT).show();
        }
    }

    private void refreshFromNetwork() {
        if (manualRefreshInProgress || webView == null) {
            return;
        }
        manualRefreshInProgress = true;
        refreshTouchTarget.setEnabled(false);
        refreshButton.setAlpha(0.6f);
        // Forces this reload to bypass the cache, and completeManualRefresh restores the
        // cache-first mode once the main frame finishes or fails.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.reload();
    }

    private void completeManualRefresh() {
        if (!manualRefreshInProgress || webView == null) {
            return;
        }
        manualRefreshInProgress = false;
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        refreshTouchTarget.setEnabled(true);
        refreshButton.setAlpha(1f);
    }

    private void updateExitHintLanguage(String currentUrl) {
        // A null URL becomes an empty path and falls through to the default strings, and a parsed
        // URI with no path takes the first branch with the same result.
        String path = currentUrl == null ? "" : Uri.parse(currentUrl).getPath();
        if (path == null) {
            exitHintResId = R.string.exit_hint_ru;
            refreshLabelResId = R.string.refresh_label_ru;
        } else if (path.equals("/kk") || path.startsWith("/kk/")) {
            exitHintResId = R.string.exit_hint_kk;
            refreshLabelResId = R.string.refresh_label_kk;
        } else if (path.equals("/uz") || path.startsWith("/uz/")) {
            exitHintResId = R.string.exit_hint_uz;
            refreshLabelResId = R.string.refresh_label_uz;
        } else if (path.equals("/en") || path.startsWith("/en/")) {
            exitHintResId = R.string.exit_hint_en;
            refreshLabelResId = R.string.refresh_label_en;
        } else if (path.equals("/zh-cn") || path.startsWith("/zh-cn/")) {
            exitHintResId = R.string.exit_hint_zh_cn;
            refreshLabelResId = R.string.refresh_label_zh_cn;
        } else {
            exitHintResId = R.string.exit_hint_ru;
            refreshLabelResId = R.string.refresh_label_ru;
        }

        if (refreshTouchTarget != null) {
            refreshTouchTarget.setContentDescription(getString(refreshLabelResId));
            // The refresh control is removed from layout on every page except the site's home
            // pages.
            refreshTouchTarget.setVisibility(isSiteHomePage(currentUrl) ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isSiteHomePage(String currentUrl) {
        String path = currentUrl == null ? null : Uri.parse(currentUrl).getPath();
        if (path == null) {
            return false;
        }

        // Trailing slashes are stripped but a lone "/" is kept, so "/en///" becomes "/en" and "/"
        // stays "/".
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        return path.equals("/")
                || path.equals("/kk")
                || path.equals("/uz")
                || path.equals("/en")
                || path.equals("/zh-cn");
    }

    private void configureWebView(WebView view) {
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setDomStorageEnabled(true);
        view.getSettings().setDatabaseEnabled(true);
        view.getSettings().setMediaPlaybackRequiresUserGesture(false);
        view.getSettings().setLoadWithOverviewMode(true);
        view.getSettings().setUseWideViewPort(true);
        view.getSettings().setSupportZoom(false);
        view.getSettings().setAllowFileAccess(false);
        view.getSettings().setAllowContentAccess(false);
        // Cache-first is the normal mode, and a manual refresh temporarily replaces it with
        // no-cache.
        view.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(view, true);

        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true stops the WebView from loading the URL, so only http and https
                // links (in any letter case) open in place, while links such as "tel:" or a
                // scheme-less URL are not loaded.
                String scheme = request.getUrl().getScheme();
                return scheme == null
                        || !"http".equalsIgnoreCase(scheme)
                        && !"https".equalsIgnoreCase(scheme);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                // History changes also cover in-page navigation, so labels and home-page
                // visibility stay correct even when no new page finishes loading.
                view.post(() -> {
                    updateExitHintLanguage(url);
                    updatePredictiveBackCallback();
                });
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                view.post(() -> {
                    updateExitHintLanguage(url);
                    updatePredictiveBackCallback();
                    completeManualRefresh();
                });
            }

            @Override
            public void onReceivedError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only a main-frame failure ends a manual refresh, so a failing sub-resource
                // leaves the refresh control disabled until the page finishes.
                if (request.isForMainFrame()) {
                    completeManualRefresh();
                }
            }
        });

        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The spinner shows for any progress below 100 and hides at 100.
                loadingIndicator.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            navigateBack();
        } else {
            requestExitConfirmation();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            enableImmersiveMode();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The WebView's history is written into the bundle before the superclass saves its own
        // state, and onCreate reads it back with restoreState.
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // The callback is unregistered only if it was registered, and the flag is cleared so the
        // pair stays consistent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && predictiveBackCallbackRegistered) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(predictiveBackCallback);
            predictiveBackCallbackRegistered = false;
        }
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
