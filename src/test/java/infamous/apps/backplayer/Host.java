package infamous.apps.backplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.time.Duration;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android's part for the tests: hands each started intent to BackgroundPlayerService as the system
 * does (create once per service life, then a start command per intent, destroy after stopSelf),
 * and finds the player's windows. Default display: 320x470 px, density 1, status bar 24 px.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final SQLiteBasePreferences preferences = new SQLiteBasePreferences(app);
    ServiceController<BackgroundPlayerService> service;
    private int startId;

    /**
     * Runs the main looper and delivers the started intents until nothing is left to do. The
     * glide to an edge is timed by the wall clock, so a round with work still scheduled waits a
     * little real time too.
     */
    BackgroundPlayerService settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int round = 0; round < 1000; round++) {
            looper.idleFor(Duration.ofSeconds(2));
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                if (service == null) service = Robolectric.buildService(BackgroundPlayerService.class, intent).create();
                service.withIntent(intent).startCommand(0, ++startId);
                if (shadowOf(service.get()).isStoppedBySelf()) {
                    service.destroy();
                    service = null;
                }
            } else if (looper.getNextScheduledTaskTime().isZero()) {
                break;
            } else {
                LockSupport.parkNanos(5_000_000);
            }
        }
        return service == null ? null : service.get();
    }

    BackgroundPlayerService startService() {
        app.startService(new Intent(app, BackgroundPlayerService.class));
        return settle();
    }

    void command(String command) {
        app.startService(new Intent(app, BackgroundPlayerService.class).putExtra("command", command));
        settle();
    }

    static Iterable<View> windows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) shadowOf(wm)).getViews();
    }

    /** The player's window, or null when it is gone. */
    static ViewGroup player() {
        for (View v : windows())
            if (v instanceof RelativeLayout && ((ViewGroup) v).getChildAt(0) instanceof FrameLayout) return (ViewGroup) v;
        return null;
    }

    /** The exit bar's window, or null. */
    static View exitBar() {
        for (View v : windows()) if (v.findViewById(R.id.exitChild) != null) return v;
        return null;
    }

    static WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) player().getLayoutParams();
    }

    static VideoEnabledWebView webView() {
        return (VideoEnabledWebView) ((ViewGroup) player().getChildAt(0)).getChildAt(0);
    }

    static void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        webView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Holds a touch past the long press time (timed by the wall clock), then moves once. */
    static void longPress(float x, float y) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x, y);
        Thread.sleep(450);
        touch(MotionEvent.ACTION_MOVE, x, y);
    }

    boolean hiddenWindowSent() {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "hiddenWindow".equals(i.getAction()));
    }

    /** A key as the web view's engine hands it to the view's key listener. */
    static boolean key(int keyCode) {
        Object listenerInfo = ReflectionHelpers.getField(webView(), "mListenerInfo");
        View.OnKeyListener listener = ReflectionHelpers.getField(listenerInfo, "mOnKeyListener");
        return listener.onKey(webView(), keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    static void click(int id) {
        player().findViewById(id).performClick();
    }
}
