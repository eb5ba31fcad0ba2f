/*
 * Exercises the player's fullscreen video path under Robolectric. A view passed to the chrome
 * client's onShowCustomView is expected to move into the player's second child and hide the first.
 * The window is then expected to switch to landscape with FLAG_FULLSCREEN set. A back key, a
 * second back press or an exitApp command must undo this. Host's static helpers start the service
 * and expose the player view, the window params and key dispatch, and each test builds its own
 * Host.
 */
package infamous.apps.backplayer;

import static infamous.apps.backplayer.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoFullscreenTest {
    private final Host host = new Host();
    /**
     * Set by the callback passed to onShowCustomView, so it shows whether the client called it on
     * leaving fullscreen.
     */
    private boolean hidden;

    private VideoEnabledWebChromeClient chromeClient() {
        // Reads back whatever client the service installed on the web view; the cast fails if that
        // client is not a VideoEnabledWebChromeClient.
        return (VideoEnabledWebChromeClient) shadowOf(webView()).getWebChromeClient();
    }

    private View showVideo() {
        View video = new View(host.app);
        chromeClient().onShowCustomView(video, () -> hidden = true);
        return video;
    }

    @Test
    public void aPageVideoGoesFullscreenAndBackLeavesIt() {
        // Preferences are written before startService; portrait lets the test see the orientation
        // restored after back.
        host.preferences.putBoolean("ADDED", true);
        host.preferences.putString("ORIENTATION_MODE", "portrait");
        host.startService();
        ViewGroup fullScreenLayout = (ViewGroup) player().getChildAt(1);
        assertNotNull(chromeClient().getVideoLoadingProgressView());
        View video = showVideo();
        assertSame(video, fullScreenLayout.getChildAt(0));
        assertEquals(View.INVISIBLE, player().getChildAt(0).getVisibility());
        assertTrue(chromeClient().isVideoFullscreen());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, params().screenOrientation);
        assertNotEquals(0, params().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Back must be consumed while fullscreen, after which the saved orientation, a cleared
        // fullscreen flag and a width of 320 are expected.
        assertTrue(key(KeyEvent.KEYCODE_BACK));
        assertEquals(0, fullScreenLayout.getChildCount());
        assertEquals(View.VISIBLE, player().getChildAt(0).getVisibility());
        assertTrue(hidden);
        assertFalse(chromeClient().isVideoFullscreen());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, params().screenOrientation);
        assertEquals(0, params().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(320, params().width);
    }

    @Test
    public void inLandscapeTheVideoTakesTheWholeDisplayHeight() {
        // With "+land" set before start, the window is expected to be 24 shorter than 320 until a
        // video shows, and 320 while fullscreen.
        RuntimeEnvironment.setQualifiers("+land");
        host.preferences.putBoolean("ADDED", true);
        host.startService();
        assertEquals(320 - 24, params().height);
        showVideo();
        assertEquals(320, params().height);
        // The first back leaves fullscreen and returns true; the second finds no video shown and
        // returns false.
        assertTrue(chromeClient().onBackPressed());
        assertEquals(320 - 24, params().height);
        assertFalse(chromeClient().onBackPressed());
    }

    @Test
    public void exitWhileFullscreenRemovesTheVideo() {
        host.startService();
        // The layout is captured now because after exitApp player() returns null and the container
        // can no longer be reached.
        ViewGroup fullScreenLayout = (ViewGroup) player().getChildAt(1);
        showVideo();
        host.command("exitApp");
        assertEquals(0, fullScreenLayout.getChildCount());
        assertNull(player());
    }
}
