/*
 * Runs the app's start once under Robolectric with native graphics and writes three PNG
 * screenshots into target/: the settings screen, the floating player drawn over it, and the player
 * after a tap. The activity is built from a launcher intent, the service intent it started is
 * handed to a service built and started by hand, and the player window is then taken from the
 * window manager's views. Each screenshot draws views into a bitmap that save compresses to a
 * file.
 */
package infamous.apps.backplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The app's start, as `mvn -B test -Dtest=Launch` runs it: the host's part under Robolectric, then
 * screenshots of the settings screen and of the floating player in target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // Created and given one start command by hand, with start id 1, as the system would after
        // the activity's startService.
        Robolectric.buildService(BackgroundPlayerService.class, started).create().startCommand(0, 1);

        screenshot(activity.getWindow().getDecorView(), "target/settings-screen.png");
        WindowManager wm = (WindowManager) activity.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> windows = ((ShadowWindowManagerImpl) shadowOf(wm)).getViews();
        // The player is taken as the last view the window manager holds, which assumes it is the
        // newest window added.
        View player = windows.get(windows.size() - 1);
        // Idling the main looper for a second lets work posted during start run before anything is
        // drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The floating window over the settings screen, outlined: the web view draws no page here.
        View screen = activity.getWindow().getDecorView();
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) player.getLayoutParams();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // Shifting the canvas by the window's x and y puts the player at its on-screen place over
        // the settings screen; the outline below is drawn at that same offset.
        canvas.translate(at.x, at.y);
        player.draw(canvas);
        Paint outline = new Paint();
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(2);
        // A 2 px stroke is centred on its line, so an inset of 1 px keeps the whole outline inside
        // the player's bounds, from 0 to 2 px in from each edge.
        canvas.drawRect(1, 1, player.getWidth() - 1, player.getHeight() - 1, outline);
        save(bitmap, "target/floating-player.png");
        View webView = ((ViewGroup) ((ViewGroup) player).getChildAt(0)).getChildAt(0);
        // A down and an up at one point with no move between is the tap that PlayerServiceTest
        // expects to open the container; the second idle lets that change settle before the last
        // screenshot.
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screenshot(player, "target/player-container.png");
    }

    static void screenshot(View view, String file) throws Exception {
        // Uses the view's laid-out size, so the view must already be measured; Bitmap.createBitmap
        // throws for a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        save(bitmap, file);
    }

    static void save(Bitmap bitmap, String file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Printed after the try block, so the stream is already closed when the file is reported.
        System.out.println("Launch: wrote " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
