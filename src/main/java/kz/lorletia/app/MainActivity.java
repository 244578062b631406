/*
 * Paints the window areas behind the status and navigation bars in colors read from the page shown
 * in the Capacitor WebView. While the activity is resumed, a main-thread runnable reposts itself
 * every 500 ms. Each run puts the shared two-band drawable back as the decor background if it was
 * replaced, then runs a script whose "theme|background" result goes to applyColors. applyColors
 * parses both colors into that drawable, sets the status-bar height it uses, redraws it, and picks
 * light or dark bar icons for each band.
 */
package kz.lorletia.app;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

/**
 * Фон под системными барами: цвета берутся из самого сайта, с учётом медиа-
 * запросов его theme-color — поэтому под барами цвет совпадает с тем, что
 * показывает страница. Логика реализации:
 *   1) поллим каждые 500 мс theme-color и background-color body внутри WebView;
 *   2) корень окна рисуем целиком сами через BarsBackground (верх = статус-бар,
 *      низ = нав-бар), перекрашиваем при каждом изменении.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Takes the content of the first theme-color meta whose media attribute is absent or matches,
     * or nothing if none does, then joins it with "|" to the computed background color of the
     * body.
     */
    private static final String READ_COLORS_JS =
        "(function(){var m=document.querySelectorAll('meta[name=\"theme-color\"]'),t='';"
            + "for(var i=0;i<m.length;i++){var q=m[i].getAttribute('media');"
            + "if(!q||matchMedia(q).matches){t=m[i].content;break}}"
            + "return t+'|'+getComputedStyle(document.body||document.documentElement).backgroundColor})()";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BarsBackground background = new BarsBackground();
    private String lastColors = "";

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            View decor = getWindow().getDecorView();
            if (decor.getBackground() != background) {
                decor.setBackground(background);
                // Clearing the cache keeps the next script result from being skipped as a repeat,
                // so the new background gets colors and the icons get set.
                lastColors = "";
            }
            if (bridge != null && bridge.getWebView() != null) {
                bridge.getWebView().evaluateJavascript(READ_COLORS_JS, MainActivity.this::applyColors);
            }
            // Reschedules itself, so polling stops only when onPause removes the callback.
            handler.postDelayed(this, 500);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        handler.post(poll);
    }

    @Override
    public void onPause() {
        handler.removeCallbacks(poll);
        super.onPause();
    }

    private void applyColors(String raw) {
        View decor = getWindow().getDecorView();
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(decor);
        int topHeight = insets != null
            ? insets.getInsets(WindowInsetsCompat.Type.statusBars()).top : 0;
        // The page is polled every 500 ms, but the bars are only recolored when the page's color
        // string or the status bar height differs from the last one.
        if (raw == null || raw.equals(lastColors) && topHeight == background.topHeight) return;
        lastColors = raw;
        // The script result arrives JSON-encoded, so quotes are stripped, and limit -1 keeps an
        // empty first part: "\"|rgb(0, 0, 0)\"" gives ["", "rgb(0, 0, 0)"]. A null script result
        // arrives as "null", which has one part and is dropped.
        String[] parts = raw.replace("\"", "").split("\\|", -1);
        if (parts.length < 2) return;
        Integer top = parseCss(parts[0]);
        Integer bottom = parseCss(parts[1]);
        if (bottom == null) bottom = Color.WHITE;
        // With no usable theme-color, the status-bar band takes the body color.
        if (top == null) top = bottom;

        background.topHeight = topHeight;

        background.top.setColor(top);
        background.bottom.setColor(bottom);
        background.invalidateSelf();

        WindowCompat.getInsetsController(getWindow(), decor).setAppearanceLightStatusBars(isLight(top));
        WindowCompat.getInsetsController(getWindow(), decor).setAppearanceLightNavigationBars(isLight(bottom));
    }

    private static Integer parseCss(String css) {
        css = css.trim();
        try {
            if (css.startsWith("#")) {
                String h = css;
                if (h.length() == 4) {
                    // Expands short hex, so "#abc" becomes "#aabbcc". Other unparseable strings
                    // throw and are caught below, giving null.
                    h = "#" + h.charAt(1) + h.charAt(1) + h.charAt(2) + h.charAt(2) + h.charAt(3) + h.charAt(3);
                }
                return Color.parseColor(h);
            }
            if (css.startsWith("rgb")) {
                String[] a = css.substring(css.indexOf('(') + 1, css.indexOf(')')).split(",");
                // A fully transparent rgba such as "rgba(0, 0, 0, 0)" counts as no color, so the
                // caller's fallback applies. Any nonzero alpha is dropped.
                if (a.length == 4 && Float.parseFloat(a[3].trim()) == 0f) return null;
                return Color.rgb(
                    Integer.parseInt(a[0].trim()),
                    Integer.parseInt(a[1].trim()),
                    Integer.parseInt(a[2].trim()));
            }
        } catch (RuntimeException ignored) { }
        return null;
    }

    private static boolean isLight(int c) {
        // Weighted luma runs from 0 to 255. White scores 255 and gets dark icons. rgb(128, 128,
        // 128) scores 128 and gets light ones.
        double luma = 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c);
        return luma > 160;
    }

    /** Двухполосный фон: верхняя полоса красит статус-бар, нижняя — нав-бар. */
    private static final class BarsBackground extends Drawable {
        final Paint top = new Paint();
        final Paint bottom = new Paint();
        int topHeight;

        BarsBackground() {
            top.setColor(Color.WHITE);
            bottom.setColor(Color.WHITE);
        }

        @Override
        public void draw(Canvas canvas) {
            int w = getBounds().width();
            int h = getBounds().height();
            // The top band is exactly the status-bar inset height, and the bottom band fills the
            // rest of the window, including the navigation-bar area.
            canvas.drawRect(0, 0, w, topHeight, top);
            canvas.drawRect(0, topHeight, w, h, bottom);
        }

        @Override
        public void setAlpha(int alpha) { }

        @Override
        public void setColorFilter(ColorFilter colorFilter) { }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }
}
