/*
 * Robolectric tests for MainActivity: launch() starts it with a status bar, a fake WebView package
 * and a shadowed ServiceWorkerController. The tests check the loaded URL, theme and edge-to-edge
 * setting, then that the activity evaluates a "theme-color" script every 500 ms while resumed.
 * They also check how the quoted "top|bottom" color reply to that script paints the window and
 * sets the bar icon appearance. polled() reads and clears the last evaluated script, and answer()
 * replies to the last script callback and renders the decor view into a bitmap.
 */
package kz.lorletia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.StatusBars;

/**
 * Native graphics mode makes decor.draw() produce real pixels that getPixel() can check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * The first color shows at the top row while the status bar is visible, and the second shows
     * at y=24, below it.
     */
    private static final String COLORS = "#112233|rgb(250, 250, 250)";

    private final ShadowLooper main = shadowOf(Looper.getMainLooper());
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private View decor;
    private WindowInsetsControllerCompat bars;

    @Before
    public void launch() {
        // Runs before setup() so the window is laid out with a status-bar strip at the top.
        StatusBars.show();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0";
        // The WebView package must be set before setup(), because the activity is created inside
        // that call.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        decor = activity.getWindow().getDecorView();
        bars = WindowCompat.getInsetsController(activity.getWindow(), decor);
        // Runs the posted main-looper tasks, so the first poll has already been evaluated when
        // each test starts.
        main.idle();
    }

    @Test
    public void launchLoadsTheAppInTheBridge() {
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        assertEquals(R.style.AppTheme_NoActionBar, (int) shadowOf(activity).callGetThemeResId());
        assertEquals("auto", activity.getBridge().getConfig().adjustMarginsForEdgeToEdge());
    }

    @Test
    public void pollsThePageEvery500MsWhileResumed() {
        assertTrue(polled());
        // The first step runs the pending task and the second reaches the next poll, which comes
        // 500 ms later.
        main.runToNextTask();
        long polledAt = SystemClock.uptimeMillis();
        main.runToNextTask();
        assertTrue(polled());
        assertEquals(500, SystemClock.uptimeMillis() - polledAt);

        controller.pause();
        // Two paused seconds would cover four polls, yet no script is evaluated.
        main.idleFor(java.time.Duration.ofSeconds(2));
        assertFalse(polled());
        controller.resume();
        main.idle();
        assertTrue(polled());
    }

    @Test
    public void paintsThePageColorsAndPicksBarIcons() {
        // The dark #112233 top gives false (light icons), and the light FAFAFA bottom gives a
        // light navigation bar.
        assertEquals(0xFFFAFAFA, answer(COLORS).getPixel(0, 24));
        assertFalse(bars.isAppearanceLightStatusBars());
        assertTrue(bars.isAppearanceLightNavigationBars());

        answer("#abc|rgb(0, 0, 0)");
        assertTrue(bars.isAppearanceLightStatusBars());
        assertFalse(bars.isAppearanceLightNavigationBars());

        // With the top part empty, the second color fills the top row. Transparent or unparsable
        // colors leave it white, which counts as light.
        assertEquals(0xFF000080, answer("|rgb(0, 0, 128)").getPixel(0, 0));
        assertFalse(bars.isAppearanceLightStatusBars());
        assertEquals(0xFFFFFFFF, answer("|rgba(0, 0, 0, 0)").getPixel(0, 0));
        assertTrue(bars.isAppearanceLightStatusBars());
        assertEquals(0xFFFFFFFF, answer("#12|none").getPixel(0, 0));
    }

    @Test
    public void repaintsOnlyOnNewColorsOrAReplacedBackground() {
        answer(COLORS);
        bars.setAppearanceLightStatusBars(true);
        // The unchanged reply keeps the manually set appearance, which shows that no repaint
        // happened.
        answer(COLORS);
        assertTrue(bars.isAppearanceLightStatusBars());

        // A replaced background followed by one 500 ms poll makes the same colors repaint.
        decor.setBackground(new ColorDrawable());
        main.idleFor(java.time.Duration.ofMillis(500));
        assertEquals(0xFF112233, answer(COLORS).getPixel(0, 0));
        assertFalse(bars.isAppearanceLightStatusBars());

        // With the status bar hidden, the top row takes the bottom color.
        bars.hide(androidx.core.view.WindowInsetsCompat.Type.statusBars());
        main.idle();
        assertEquals(0xFFFAFAFA, answer(COLORS).getPixel(0, 0));
    }

    private boolean polled() {
        boolean polled = shadowOf(webView).getLastEvaluatedJavascript().contains("theme-color");
        // An empty script overwrites the last one, so the next check sees only a newer poll.
        webView.evaluateJavascript("", null);
        return polled;
    }

    private Bitmap answer(String colors) {
        // The reply is wrapped in quotes because evaluateJavascript delivers a string result as
        // JSON text.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + colors + "\"");
        Bitmap window = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(window));
        return window;
    }

    /** Host stand-in: Robolectric has no WebView provider for the Bridge's ServiceWorkerController. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Settings are null and the client is dropped, so the Bridge gets a controller without
            // needing a provider.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) { }
            };
        }
    }
}
