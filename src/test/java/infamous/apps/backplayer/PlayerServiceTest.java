/*
 * Tests BackgroundPlayerService through Host: each test seeds settings, starts the service with
 * startService or sends a command extra, then reads the player window's layout params, the web
 * view's shadow and the stored settings. On the 320x470 display with a 24 px status bar, the
 * floating window is 65x90 and the container fills 320x446, the numbers most assertions use.
 * Touches go straight to the web view's dispatchTouchEvent, and a settle after each gesture lets
 * gliding, the exit bar and any stopSelf run to their end.
 */
package infamous.apps.backplayer;

import static infamous.apps.backplayer.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    private final Host host = new Host();

    private String notificationText() {
        // Reads the last foreground notification's text, or null when it has none.
        Notification n = shadowOf(host.service.get()).getLastForegroundNotification();
        CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
        return text == null ? null : text.toString();
    }

    @Test
    public void startShowsTheFloatingPlayerAtTheSavedPosition() {
        host.preferences.putInt("x", 100);
        host.preferences.putInt("y", 50);
        host.startService();
        WindowManager.LayoutParams params = params();
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, params.type);
        // The saved x and y are used as they are, with the window at the default 65x90 size.
        assertEquals(100, params.x);
        assertEquals(50, params.y);
        assertEquals(65, params.width);
        assertEquals(90, params.height);
        // The page loaded at start is the mobile site.
        assertEquals("http://m.youtube.com", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void notificationTextFollowsTheModeAndItsTouchSwitchesIt() {
        host.startService();
        // The service runs in the foreground with notification id 5570, and the notification's
        // content intent carries the notificationTouched command.
        assertEquals(5570, shadowOf(host.service.get()).getLastForegroundNotificationId());
        Notification n = shadowOf(host.service.get()).getLastForegroundNotification();
        assertEquals("Back Player", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent touched = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("notificationTouched", touched.getStringExtra("command"));

        // Starting the saved intent is what a touch on the notification does: the player opens in
        // the container, ADDED is stored as true, and the text offers to minimize.
        host.app.startService(touched);
        host.settle();
        assertTrue(host.preferences.getBoolean("ADDED", false));
        assertEquals(320, params().width);
        assertEquals("Touch to minimize", notificationText());

        // A second touch goes back to the 65 px floating window and the text offers to maximize.
        host.command("notificationTouched");
        assertEquals(65, params().width);
        assertEquals("Touch to maximize", notificationText());

        // SDK_INT is 19 for one command so the notification is rebuilt as on that API level; the
        // finally block sets it to 35 again even if the command throws, so later tests do not see
        // 19.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try {
            host.command("notificationTouched");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertNotNull(shadowOf(host.service.get()).getLastForegroundNotification().getSmallIcon());
    }

    @Test
    public void tapOpensTheContainerAndMinimizeAndBackReturnToFloating() {
        host.startService();
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
        host.settle();
        // The tap opens the container at 320 by 446, which is 470 less the 24 px status bar.
        assertEquals(320, params().width);
        assertEquals(446, params().height);
        assertTrue(host.preferences.getBoolean("ADDED", false));

        // Minimize returns to the 65 px floating window and stores ADDED as false.
        click(R.id.minimize);
        host.settle();
        assertEquals(65, params().width);
        assertFalse(host.preferences.getBoolean("ADDED", true));

        host.command("notificationTouched");
        // backButtonMinimizeWindow is unset, so BACK uses its default of minimizing; key returns
        // true because the key was consumed.
        assertTrue(key(KeyEvent.KEYCODE_BACK));
        host.settle();
        assertEquals(65, params().width);
    }

    @Test
    public void dragFollowsTheFingerPastSixDpStaysOnScreenAndIsSaved() {
        // Auto dragging is off so the drop is not glided to an edge.
        host.preferences.putBoolean("autoDragging", false);
        host.startService();
        int x = params().x, y = params().y;
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // A move of 5 px on each axis stays within the 6 dp threshold (6 px at density 1) and
        // leaves the window in place.
        touch(MotionEvent.ACTION_MOVE, 105, 95);
        assertEquals(x, params().x);
        // Past the threshold the window follows the finger's offset from the down point: -40 in x,
        // -20 in y.
        touch(MotionEvent.ACTION_MOVE, 60, 80);
        assertEquals(x - 40, params().x);
        assertEquals(y - 20, params().y);
        // The window is clamped to the screen: x at most 320 - 65 = 255 and y at least 0.
        touch(MotionEvent.ACTION_MOVE, 1000, -1000);
        assertEquals(320 - 65, params().x);
        assertEquals(0, params().y);
        // Clamped at the other corners: x at least 0 and y at most 446 - 90 = 356.
        touch(MotionEvent.ACTION_MOVE, -1000, 1000);
        assertEquals(0, params().x);
        assertEquals(446 - 90, params().y);
        touch(MotionEvent.ACTION_UP, -1000, 1000);
        host.settle();
        // The clamped position is saved when the finger lifts, and the window stays floating.
        assertEquals(0, host.preferences.getInt("x", -1));
        assertEquals(446 - 90, host.preferences.getInt("y", -1));
        assertEquals(65, params().width);
    }

    @Test
    public void autoDraggingGlidesToTheNearestSideEdge() {
        host.preferences.putInt("x", 150);
        host.startService();
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // A 50 px drag left moves the window from x 150 to 100, nearer the left edge, so on
        // release it glides to 0 and 0 is saved.
        touch(MotionEvent.ACTION_MOVE, 50, 100);
        touch(MotionEvent.ACTION_UP, 50, 100);
        host.settle();
        assertEquals(0, params().x);
        assertEquals(0, host.preferences.getInt("x", -1));

        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // From x 0, a 150 px drag right puts it at 150, nearer the right edge, so it glides to 320
        // - 65 = 255.
        touch(MotionEvent.ACTION_MOVE, 250, 100);
        touch(MotionEvent.ACTION_UP, 250, 100);
        host.settle();
        assertEquals(320 - 65, params().x);
    }

    @Test
    public void longPressDropOnTheExitBandExits() throws InterruptedException {
        host.startService();
        // Holding past the long press time shows the exit bar.
        longPress(300, 300);
        assertNotNull(exitBar());
        // Window at 255,235 (65 wide); the band is 120..200 for its centre, top at most 48.
        touch(MotionEvent.ACTION_MOVE, 300 - 128, 300 - 235);
        touch(MotionEvent.ACTION_UP, 300 - 128, 300 - 235);
        host.settle();
        assertNull(exitBar());
        assertNull(player());
        assertNull(host.service);
        // The drop inside the band removes the bar and the player, and the service stops itself;
        // the saved x is still 255, from before the drag.
        assertEquals(255, host.preferences.getInt("x", -1));
        assertTrue(host.hiddenWindowSent());
    }

    @Test
    public void dropOutsideTheExitBandOnlySlidesTheBarAway() throws InterruptedException {
        host.startService();
        longPress(300, 300);
        // Centre at 127 + 32 = 159 is in the band, but the top at 49 is below the bar.
        touch(MotionEvent.ACTION_MOVE, 300 - 128, 300 - 186);
        touch(MotionEvent.ACTION_UP, 300 - 128, 300 - 186);
        host.settle();
        // Outside the band the drop only removes the bar: the player and the service stay and no
        // hiddenWindow broadcast is sent.
        assertNull(exitBar());
        assertNotNull(player());
        assertNotNull(host.service);
        assertFalse(host.hiddenWindowSent());
    }

    @Test
    public void rotationIsStoredAndAnOrientationSwitchResizesTheContainer() {
        host.preferences.putBoolean("ADDED", true);
        host.startService();
        RuntimeEnvironment.setQualifiers("+land");
        // The configuration change is handed to the service by hand, as the system would on
        // rotation.
        host.service.get().onConfigurationChanged(host.app.getResources().getConfiguration());
        assertEquals(Surface.ROTATION_90, host.preferences.getInt("ORIENTATION_ICON_MODE", -1));
        assertEquals(470, params().width);
        // The new rotation is stored, and the container takes the landscape display: 470 wide and
        // 320 - 24 = 296 high.
        assertEquals(320 - 24, params().height);
    }

    @Test
    public void aSavedPositionIsRescaledWhenTheRotationChangedSince() {
        // The stored rotation is 90 while the display is in portrait, so the saved position is
        // rescaled between the two sides' lengths.
        host.preferences.putInt("ORIENTATION_ICON_MODE", Surface.ROTATION_90);
        host.preferences.putBoolean("autoDragging", false);
        host.preferences.putInt("x", 100);
        host.preferences.putInt("y", 50);
        host.startService();
        // x: 100 / 470 * 320 = 68.08, cast to 68; y: 50 / 320 * 470 = 73.4, cast to 73.
        assertEquals((int) (100 / 470f * 320), params().x);
        assertEquals((int) (50 / 320f * 470), params().y);

        // exitApp stops the service, so the next startService builds a fresh one that reads the
        // settings again.
        host.command("exitApp");
        host.preferences.putBoolean("autoDragging", true);
        host.preferences.putInt("x", 10);
        host.startService();
        // With auto dragging on, x 10 rescales to 6 and the window ends at the left edge, 0.
        assertEquals(0, params().x);

        host.command("exitApp");
        host.preferences.putInt("ORIENTATION_ICON_MODE", Surface.ROTATION_180);
        host.preferences.putInt("x", 100);
        host.startService();
        // With rotation 180 stored, x 100 is used unscaled.
        assertEquals(100, params().x);
    }

    @Test
    public void panelButtonsNavigateAndMinimize() {
        host.preferences.putBoolean("ADDED", true);
        host.startService();
        shadowOf(webView()).pushEntryToHistory("http://example.org/1");
        shadowOf(webView()).pushEntryToHistory("http://example.org/2");
        click(R.id.back);
        click(R.id.forward);
        webView().loadUrl("http://example.org");
        click(R.id.home);
        // One back and one forward were made, and home loads the mobile site again after the other
        // page.
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        assertEquals(1, shadowOf(webView()).getGoForwardInvocations());
        assertEquals("http://m.youtube.com", shadowOf(webView()).getLastLoadedUrl());

        View bottomPanel = (View) player().findViewById(R.id.back).getParent();
        View upPanel = (View) player().findViewById(R.id.up).getParent();
        click(R.id.down);
        host.settle();
        assertFalse(host.preferences.getBoolean("BOTTOM_PANEL_VISIBLE", true));
        // Down hides the bottom panel and stores false: it moves to y 446, the container's bottom,
        // while the up panel rises to 406, 40 px above.
        assertEquals(446, bottomPanel.getY(), 0);
        assertEquals(406, upPanel.getY(), 0);
        click(R.id.up);
        host.settle();
        assertTrue(host.preferences.getBoolean("BOTTOM_PANEL_VISIBLE", false));
        // Up swaps the two panels back and stores true.
        assertEquals(406, bottomPanel.getY(), 0);
        assertEquals(446, upPanel.getY(), 0);

        click(R.id.minimizeUp);
        host.settle();
        // minimizeUp returns to the 65 px floating window.
        assertEquals(65, params().width);
    }

    @Test
    public void hideButtonExits() {
        host.preferences.putBoolean("ADDED", true);
        host.startService();
        click(R.id.hide);
        host.settle();
        // Hide ends like a drop on the exit band: no player, no service and a hiddenWindow
        // broadcast.
        assertNull(player());
        assertNull(host.service);
        assertTrue(host.hiddenWindowSent());
    }

    @Test
    public void orientationButtonCyclesTheLockWithItsToastAndSavesIt() {
        host.preferences.putBoolean("ADDED", true);
        host.startService();
        // Each click moves to the next lock in the order landscape, portrait, reverse landscape,
        // auto, saving its name, toasting it and setting the window's screenOrientation, where
        // auto maps to SCREEN_ORIENTATION_BEHIND.
        String[][] cycle = {{"landscape1", "Orientation locked in landscape"}, {"portrait", "Orientation locked in portrait"},
                {"landscape2", "Orientation locked in reverse landscape"}, {"auto", "Orientation back to automatic"}};
        int[] orientations = {ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_BEHIND};
        for (int i = 0; i < 4; i++) {
            click(R.id.orientationImage);
            assertEquals(cycle[i][0], host.preferences.getString("ORIENTATION_MODE", null));
            assertEquals(cycle[i][1], ShadowToast.getTextOfLatestToast());
            assertEquals(orientations[i], params().screenOrientation);
        }
    }

    @Test
    public void backGoesBackInHistoryWhenItDoesNotMinimize() {
        host.preferences.putBoolean("ADDED", true);
        host.preferences.putBoolean("backButtonMinimizeWindow", false);
        host.startService();
        shadowOf(webView()).setCanGoBack(true);
        // With minimizing off and history to go back to, HOME is consumed and goes back one page,
        // leaving the window at 320.
        assertTrue(key(KeyEvent.KEYCODE_HOME));
        host.settle();
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        assertEquals(320, params().width);

        shadowOf(webView()).setCanGoBack(false);
        // With no history left, BACK minimizes to 65 px instead.
        assertTrue(key(KeyEvent.KEYCODE_BACK));
        host.settle();
        assertEquals(65, params().width);
        // Keys other than BACK and HOME, such as volume up, are not consumed.
        assertFalse(key(KeyEvent.KEYCODE_VOLUME_UP));
    }

    @Test
    public void screenOffStopsPlaybackOnlyUnderTheLockScreen() {
        host.startService();
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.settle();
        // A screen off while the lock screen is not in restricted input mode leaves the page
        // alone.
        assertEquals(0, shadowOf(webView()).getReloadInvocations());
        shadowOf((KeyguardManager) host.app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.settle();
        // Under the lock screen the page is reloaded once.
        assertEquals(1, shadowOf(webView()).getReloadInvocations());
    }

    @Test
    public void exitAppRemovesTheWindowStopsTheServiceAndItsReceiver() {
        BackgroundPlayerService service = host.startService();
        // Taken before the command, because Host.webView() needs the player window, which exitApp
        // removes.
        VideoEnabledWebView webView = webView();
        host.command("exitApp");
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        assertNull(player());
        assertNull(host.service);
        assertTrue(shadowOf(service).isForegroundStopped());
        // exitApp blanks the page, removes the window, stops the service and its foreground state,
        // and no receiver for screen off remains registered.
        assertFalse(shadowOf(host.app).getRegisteredReceivers().stream().anyMatch(r -> r.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF)));
    }
}
