package infamous.apps.backplayer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows the page's own video view (a fullscreen video) in videoView instead of nonVideoView, and
 * tells the callback each time fullscreen is entered or left.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {
    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private final View nonVideoView;
    private final ViewGroup videoView;
    private final View loadingView;
    private boolean isVideoFullscreen;
    private View customView;
    private CustomViewCallback customViewCallback;
    private ToggledFullscreenCallback toggledFullscreenCallback;

    public VideoEnabledWebChromeClient(Context context, View nonVideoView, ViewGroup videoView, View loadingView, VideoEnabledWebView webView) {
        this.nonVideoView = nonVideoView;
        this.videoView = videoView;
        this.loadingView = loadingView;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        toggledFullscreenCallback = callback;
    }

    public boolean isVideoFullscreen() {
        return isVideoFullscreen;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        customView = view;
        customViewCallback = callback;
        // Index 0: ContentManager.destroy removes the video view from there.
        videoView.addView(view, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        nonVideoView.setVisibility(View.INVISIBLE);
        videoView.setVisibility(View.VISIBLE);
        // The flag is set after the callback, so ContentManager.changeOrientation still lays the
        // window out for the video.
        if (toggledFullscreenCallback != null) toggledFullscreenCallback.toggledFullscreen(true);
        isVideoFullscreen = true;
    }

    @Override
    public void onHideCustomView() {
        if (!isVideoFullscreen) return;
        isVideoFullscreen = false;
        videoView.removeView(customView);
        videoView.setVisibility(View.INVISIBLE);
        nonVideoView.setVisibility(View.VISIBLE);
        customView = null;
        if (customViewCallback != null) customViewCallback.onCustomViewHidden();
        customViewCallback = null;
        if (toggledFullscreenCallback != null) toggledFullscreenCallback.toggledFullscreen(false);
    }

    @Override
    public View getVideoLoadingProgressView() {
        return loadingView;
    }

    /**
     * Leaves a fullscreen video; returns false when there is none, so the caller handles BACK.
     */
    public boolean onBackPressed() {
        if (!isVideoFullscreen) return false;
        onHideCustomView();
        return true;
    }
}
