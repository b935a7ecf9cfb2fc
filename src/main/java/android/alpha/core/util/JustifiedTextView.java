/*
 * Shows text fully justified by loading it into the WebView as an HTML page, with inline CSS for
 * colour, background, pixel font size and margins. Each setter stores its value and then reloads
 * the whole page. The defaults ("inherit" colour, transparent background, size 12) give a valid
 * page before any setter runs.
 */
package android.alpha.core.util;

import android.content.Context;
import android.graphics.Color;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.Locale;

public class JustifiedTextView extends WebView{
    private String text = "";
    private int textSize = 12;
    private String textColor = "inherit";
    private String backgroundColor = "transparent";

    public JustifiedTextView(Context context) {
        super(context);
        setWebChromeClient(new WebChromeClient());
    }

    private void updateHtml() {
        String html = "<html><body style='text-align:justify;color:%s;background-color:%s;font-size:%dpx;margin: 10px 10px 10px 10px;'>%s</body></html>";
        loadDataWithBaseURL("file:///android_asset/", String.format(html, textColor, backgroundColor, textSize, text), "text/html", "UTF-8", "");

        // Render with a software layer.
        setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void setBackgroundColor(int color) {
        // Also sets the native view background, so it matches the CSS background drawn by the
        // page.
        super.setBackgroundColor(color);
        backgroundColor = toCss(color);
        updateHtml();
    }

    public void setText(String text) {
        this.text = text;
        updateHtml();
    }

    public void setTextColor(int color) {
        textColor = toCss(color);
        updateHtml();
    }

    private static String toCss(int color) {
        // Locale.US keeps a "." decimal separator in the alpha value: 0x80FF0000 becomes
        // rgba(255,0,0,0.502).
        return String.format(Locale.US, "rgba(%d,%d,%d,%.3f)", Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) / 255f);
    }

    public void setTextSize(int size) {
        this.textSize = size;
        updateHtml();
    }
}
