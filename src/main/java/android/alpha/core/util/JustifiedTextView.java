package android.alpha.core.util;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class JustifiedTextView extends WebView{
    private String text = "";
    private int textSize = 12;

    public JustifiedTextView(Context context) {
        super(context);
        setWebChromeClient(new WebChromeClient());
    }

    private void updateHtml() {
        String html = "<html><body style='text-align:justify;font-size:%dpx;margin: 10px 10px 10px 10px;'>%s</body></html>";
        loadDataWithBaseURL("file:///android_asset/", String.format(html, textSize, text), "text/html", "UTF-8", "");

        // Render with a software layer.
        setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void setBackgroundColor(int color) {
        updateHtml();
    }

    public void setText(String text) {
        this.text = text;
        updateHtml();
    }

    public void setTextColor(int color) {
        updateHtml();
    }

    public void setTextSize(int size) {
        this.textSize = size;
        updateHtml();
    }
}
