package infamous.apps.backplayer;

import android.content.Context;
import android.webkit.WebView;

/**
 * The player's web view; VideoEnabledWebChromeClient shows its fullscreen videos.
 */
public class VideoEnabledWebView extends WebView {
    public VideoEnabledWebView(Context context) {
        super(context);
    }
}
