/*
 * Exercises MainActivity under Robolectric. It launches the activity through the package's
 * launcher intent, then pulls the WebView, progress view and refresh view out of the layout by
 * position. Tests then call the WebView's clients directly to stand in for page events and check
 * the resulting views, settings, toasts and finishing state. The main-looper clock is advanced
 * explicitly, so anything the activity posts runs only after idle() or passTime().
 */
package kz.ixdavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.time.Duration;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Base URL that every page and link is built on. Tests append paths such as "kk" or "en/news",
     * so it must keep its trailing slash.
     */
    private static final String HOME = "https://www.portal.example/";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private View progress;
    private View refresh;

    /**
     * setup() runs the full create, start and resume cycle, so views and clients exist before each
     * test. Launching through the launcher intent also checks that MainActivity is the launcher
     * target.
     */
    @Before
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        bindViews();
    }

    /**
     * Finds views by child index of the content root's first child: 0 is the WebView, 1 the
     * progress view, 2 the refresh view. Reordering the layout breaks every test. Call this again
     * after recreate, because the old views belong to the destroyed activity.
     */
    private void bindViews() {
        activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup root = (ViewGroup) content.getChildAt(0);
        webView = (WebView) root.getChildAt(0);
        progress = root.getChildAt(1);
        refresh = root.getChildAt(2);
    }

    /**
     * Fetched on every call rather than stored, because recreation puts a new client on a new
     * WebView.
     */
    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    /** Plays the WebView's part when a page of the portal is shown: the client hears of it. */
    private void navigate(String path) {
        // Runs queued main-looper work after the callback, so the assertions that follow see any
        // updates the activity posted.
        client().doUpdateVisitedHistory(webView, HOME + path, false);
        idle();
    }

    /**
     * Runs only tasks that are already due and leaves the clock where it is.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the paused main-looper clock forward; the exit-window checks in the back tests depend
     * on this time.
     */
    private static void passTime(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String string(int resId) {
        return activity.getString(resId);
    }

    /**
     * Request stub in which only the URL and the main-frame flag vary. This lets tests tell a page
     * load apart from a subresource request.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Shared connection failure passed to onReceivedError. What the tests distinguish is the
     * request's main-frame flag, not this error's code or text.
     */
    private static final WebResourceError NETWORK_ERROR = new WebResourceError() {
        @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
        @Override public CharSequence getDescription() { return "connect failed"; }
    };

    @Test
    public void launcherOpensPortalFullScreen() {
        assertEquals(MainActivity.class.getName(), activity.getIntent().getComponent().getClassName());
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, settings.getCacheMode());

        // The progress view stays visible at 99 and hides only at 100.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 99);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());

        WindowInsetsController bars = activity.getWindow().getInsetsController();
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        // Resetting the behaviour and then regaining focus checks that swipe-to-show bars are
        // applied again on focus, not just once at launch.
        bars.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_DEFAULT);
        activity.onWindowFocusChanged(true);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
    }

    @Test
    public void onlyWebLinksLoadInPlace() {
        // false means the WebView loads the link itself. The http and https check ignores case, as
        // "HTTP" and "HttpS" show. mailto, tel, intent and a bare relative string with no scheme
        // all return true.
        assertFalse(client().shouldOverrideUrlLoading(webView, request(HOME + "kk/news", true)));
        assertFalse(client().shouldOverrideUrlLoading(webView, request("HTTP://other.example/", true)));
        assertFalse(client().shouldOverrideUrlLoading(webView, request("HttpS://other.example/", true)));
        assertTrue(client().shouldOverrideUrlLoading(webView, request("mailto:info@portal.example", true)));
        assertTrue(client().shouldOverrideUrlLoading(webView, request("tel:+77000000000", true)));
        assertTrue(client().shouldOverrideUrlLoading(webView, request("intent://scan#Intent;end", true)));
        assertTrue(client().shouldOverrideUrlLoading(webView, request("kk/news", true)));
    }

    @Test
    public void refreshShowsOnHomePagesInPageLanguage() {
        // Refresh shows only on a language home page: "kk", "zh-cn/", "en//" and the empty path
        // count, while "kkx" and "en/news" do not. Its label follows the page language, and an
        // unknown one like "kkx" takes the ru label.
        navigate("kk");
        assertEquals(View.VISIBLE, refresh.getVisibility());
        assertEquals(string(R.string.refresh_label_kk), refresh.getContentDescription());
        navigate("kkx");
        assertEquals(View.GONE, refresh.getVisibility());
        assertEquals(string(R.string.refresh_label_ru), refresh.getContentDescription());
        navigate("zh-cn/");
        assertEquals(View.VISIBLE, refresh.getVisibility());
        assertEquals(string(R.string.refresh_label_zh_cn), refresh.getContentDescription());
        navigate("en/news");
        assertEquals(View.GONE, refresh.getVisibility());
        navigate("en//");
        assertEquals(View.VISIBLE, refresh.getVisibility());
        assertEquals(string(R.string.refresh_label_en), refresh.getContentDescription());
        navigate("kkx");
        navigate("");
        assertEquals(View.VISIBLE, refresh.getVisibility());
    }

    @Test
    public void refreshReloadsOnceUntilPageFinishesOrMainFrameFails() {
        navigate("");
        // The refresh view is a group, and its first child's alpha shows whether the control is
        // locked.
        View button = ((ViewGroup) refresh).getChildAt(0);
        refresh.performClick();
        // The second click is ignored while locked. The result is one reload, a cache-bypassing
        // mode, a disabled control, and the button dimmed to 0.6.
        refresh.performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());
        assertFalse(refresh.isEnabled());
        assertEquals(0.6f, button.getAlpha(), 0.001f);

        // A failed subresource (main frame false) leaves the lock in place.
        client().onReceivedError(webView, request(HOME + "logo.png", false), NETWORK_ERROR);
        assertFalse(refresh.isEnabled());

        // Once the page finishes and posted work runs, the control is re-enabled at full alpha and
        // cache-first mode returns.
        client().onPageFinished(webView, HOME);
        idle();
        assertTrue(refresh.isEnabled());
        assertEquals(1f, button.getAlpha(), 0.001f);
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.getSettings().getCacheMode());

        refresh.performClick();
        assertEquals(2, shadowOf(webView).getReloadInvocations());
        // A main-frame failure also releases the lock and restores the cache mode, without any
        // onPageFinished call.
        client().onReceivedError(webView, request(HOME, true), NETWORK_ERROR);
        assertTrue(refresh.isEnabled());
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.getSettings().getCacheMode());
    }

    @Test
    public void backWithNoHistoryAsksAgainThenExitsWithinTwoSeconds() {
        // The clock starts well past zero, so the two-second window is measured only from presses
        // made in this test.
        passTime(10_000);
        navigate("kk/");
        // With no history, a press only shows an exit hint in the page's language.
        activity.onBackPressed();
        assertEquals(string(R.string.exit_hint_kk), ShadowToast.getTextOfLatestToast());

        navigate("fr/");
        // "fr" has no hint of its own, so the ru hint appears. At 2001 ms after the last press the
        // window has lapsed, so this press arms exit again instead of finishing.
        passTime(2_001);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(string(R.string.exit_hint_ru), ShadowToast.getTextOfLatestToast());

        // Exactly 2000 ms still falls inside the window, so this second press finishes the
        // activity.
        passTime(2_000);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backStepsThroughHistoryAndCancelsPendingExit() {
        passTime(10_000);
        shadowOf(webView).pushEntryToHistory(HOME);
        // A single history entry gives nothing to go back to, so this press shows a hint and arms
        // exit.
        activity.onBackPressed();
        shadowOf(webView).pushEntryToHistory(HOME + "en/news");
        // With two entries the press steps back to HOME. The next press then shows a second hint
        // instead of finishing, even though no time passed, so the history step cancelled the
        // armed exit.
        activity.onBackPressed();
        assertEquals(HOME, webView.getUrl());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void recreationRestoresHistoryAndPageState() {
        shadowOf(webView).pushEntryToHistory(HOME);
        shadowOf(webView).pushEntryToHistory(HOME + "en/news");
        // The old WebView is kept so the test can check it was destroyed.
        WebView destroyed = webView;
        // Recreation rebuilds the page from saved state: the last URL is reloaded with back
        // history intact. The refresh view is derived from that URL, hidden for en/news and
        // labelled en.
        controller.recreate();
        bindViews();
        idle();
        assertTrue(shadowOf(destroyed).wasDestroyCalled());
        assertEquals(HOME + "en/news", shadowOf(webView).getLastLoadedUrl());
        assertEquals(HOME + "en/news", webView.getUrl());
        assertTrue(webView.canGoBack());
        assertEquals(View.GONE, refresh.getVisibility());
        assertEquals(string(R.string.refresh_label_en), refresh.getContentDescription());
    }
}
