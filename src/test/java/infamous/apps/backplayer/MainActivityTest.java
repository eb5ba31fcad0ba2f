/*
 * Tests the settings screen together with the player it starts: open() sets the overlay
 * permission, builds MainActivity and runs Host.settle, so the player window exists before any
 * assertion. Settings are seeded through host.preferences before opening and read back after a
 * change, and the player's views come from Host's static helpers. Seekbars are moved by setting
 * progress and then calling the listener's onStopTrackingTouch by hand, and each change is
 * followed by a settle so any service start it causes is delivered.
 */
package infamous.apps.backplayer;

import static infamous.apps.backplayer.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Host host = new Host();

    private MainActivity open(boolean canDrawOverlays) {
        // Set before setup, since the activity acts on the permission while it is created: without
        // it the activity asks for the permission instead of starting the player.
        ShadowSettings.setCanDrawOverlays(canDrawOverlays);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.settle();
        return activity;
    }

    private static String lifeCycleText(Activity activity) {
        return ((TextView) activity.findViewById(R.id.lifeCycleText)).getText().toString();
    }

    private static int progress(Activity activity, int id) {
        return ((SeekBar) activity.findViewById(id)).getProgress();
    }

    private void seek(Activity activity, int id, int progress) {
        SeekBar bar = activity.findViewById(id);
        bar.setProgress(progress);
        // setProgress does not call onStopTrackingTouch, so the test calls it as a finger lifting
        // off the bar would.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        host.settle();
    }

    private void check(Activity activity, int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title is found by the appcompat alertTitle id, so the dialog is expected to be an
        // appcompat AlertDialog.
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void opensWithToolbarPlusOneAndTheSavedSettings() {
        host.preferences.putBoolean("startOnBoot", false);
        host.preferences.putFloat("containerTransparency", 0.75f);
        host.preferences.putFloat("bottomPanelTransparency", 0.5f);
        host.preferences.putInt("size", 60);
        host.preferences.putFloat("transparency", 0.4f);
        host.preferences.putBoolean("autoDragging", false);
        MainActivity activity = open(true);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals("Back Player", toolbar.getTitle());
        assertNotNull(toolbar.getLogo());
        assertTrue(activity.findViewById(R.id.plus_one_button).isShown());
        assertFalse(((CheckBox) activity.findViewById(R.id.startOnBoot)).isChecked());
        // backButtonMinimizeWindow was never put, so its box shows the default of checked.
        assertTrue(((CheckBox) activity.findViewById(R.id.backButtonMinimizeWindow)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.autoDragging)).isChecked());
        // Stored transparencies are shown inverted, progress = 100 - value * 100: 0.75 shows as 25
        // and 0.4 as 60, while 0.5 gives 50 either way; size 60 is shown as stored.
        assertEquals(25, progress(activity, R.id.containerTransparencyS));
        assertEquals(50, progress(activity, R.id.bottomPanelTransparencyS));
        assertEquals(60, progress(activity, R.id.sizeS));
        assertEquals(60, progress(activity, R.id.transparencyS));
    }

    @Test
    public void seekbarsShowTheDefaultsInvertedWithinTheirMaxima() {
        MainActivity activity = open(true);
        int[] ids = {R.id.containerTransparencyS, R.id.bottomPanelTransparencyS, R.id.sizeS, R.id.transparencyS};
        // With nothing saved the bars start at 0, 15, 40 and 15, and their maxima are 70, 90, 125
        // and 70.
        int[] defaults = {0, 15, 40, 15}, maxima = {70, 90, 125, 70};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(defaults[i], progress(activity, ids[i]));
            assertEquals(maxima[i], ((SeekBar) activity.findViewById(ids[i])).getMax());
        }
    }

    @Test
    public void withPermissionThePlayerStartsAndTheTutorialShowsOnlyTheFirstTime() {
        open(true);
        assertNotNull(player());
        assertEquals("Tutorial", dialogTitle());
        // Reset clears the latest dialog, so the null below shows the second open created none.
        ShadowDialog.reset();
        MainActivity again = open(true);
        assertNull(ShadowDialog.getLatestDialog());
        // Hide window is the button's text while the player is showing.
        assertEquals("Hide window", lifeCycleText(again));
    }

    @Test
    public void withoutPermissionItIsAskedForAndAGrantStartsThePlayer() {
        MainActivity activity = open(false);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        // The permission screen is started for a result with request code 1234.
        assertEquals(1234, asked.requestCode);
        assertNull(player());
        assertEquals("Show window", lifeCycleText(activity));

        // The setting is flipped before the result is delivered, so any check the activity makes
        // on the result sees the grant.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        host.settle();
        assertNotNull(player());
        assertEquals("Hide window", lifeCycleText(activity));
        assertEquals("Tutorial", dialogTitle());
    }

    @Test
    public void aRefusedPermissionToastsAndCloses() {
        MainActivity activity = open(false);
        // A cancelled result with the permission still refused must toast grantPermission, finish
        // the activity and leave no player.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.grantPermission), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(player());
    }

    @Test
    public void playerTransparencyIsSavedInvertedAndSetsTheWebViewAlphaInTheContainer() {
        // ADDED true starts the service in the container, the mode in which the web view's alpha
        // is checked here.
        host.preferences.putBoolean("ADDED", true);
        MainActivity activity = open(true);
        // Progress 25 is saved inverted as 1 - 25 / 100 = 0.75, and the same value becomes the web
        // view's alpha.
        seek(activity, R.id.containerTransparencyS, 25);
        assertEquals(0.75f, host.preferences.getFloat("containerTransparency", 0), 0);
        assertEquals(0.75f, webView().getAlpha(), 0);
    }

    @Test
    public void panelTransparencySetsBothPanels() {
        MainActivity activity = open(true);
        seek(activity, R.id.bottomPanelTransparencyS, 50);
        assertEquals(0.5f, host.preferences.getFloat("bottomPanelTransparency", 0), 0);
        // The bottom panel holding back and the upper panel holding up both take the one stored
        // alpha of 0.5.
        assertEquals(0.5f, ((android.view.View) player().findViewById(R.id.back).getParent()).getAlpha(), 0);
        assertEquals(0.5f, ((android.view.View) player().findViewById(R.id.up).getParent()).getAlpha(), 0);
    }

    @Test
    public void backButtonSettingMakesBackGoBackInHistory() {
        host.preferences.putBoolean("ADDED", true);
        MainActivity activity = open(true);
        // The box starts checked, so one click unchecks it and stores false.
        check(activity, R.id.backButtonMinimizeWindow);
        assertFalse(host.preferences.getBoolean("backButtonMinimizeWindow", true));
        shadowOf(webView()).setCanGoBack(true);
        // With minimizing off and history to go back to, BACK goes back one page and the window
        // stays at full width, 320.
        key(KeyEvent.KEYCODE_BACK);
        host.settle();
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        assertEquals(320, params().width);
    }

    @Test
    public void sizeResizesTheFloatingWindowInTheScreensProportion() {
        MainActivity activity = open(true);
        // Size is stored as the progress itself; 75 gives a window 100 px wide whose height keeps
        // the usable screen's proportion: 446 / 320 * 100 = 139.375, cast down to 139, where 446
        // is the 470 px display less the 24 px status bar.
        seek(activity, R.id.sizeS, 75);
        assertEquals(75, host.preferences.getInt("size", 0));
        assertEquals(100, params().width);
        assertEquals((int) (446 / 320f * 100), params().height);

        // In the container a size change must leave the web view at full width, 320.
        host.command("notificationTouched");
        seek(activity, R.id.sizeS, 50);
        assertEquals(320, webView().getLayoutParams().width);
    }

    @Test
    public void floatingTransparencySetsTheWindowAlpha() {
        MainActivity activity = open(true);
        // Progress 40 is saved as 0.6 and set on the player's first child, the frame holding the
        // web view, not on the window.
        seek(activity, R.id.transparencyS, 40);
        assertEquals(0.6f, host.preferences.getFloat("transparency", 0), 0);
        assertEquals(0.6f, player().getChildAt(0).getAlpha(), 0);
    }

    @Test
    public void turningAutoDraggingOnGlidesTheWindowToTheNearestEdge() {
        host.preferences.putBoolean("autoDragging", false);
        host.preferences.putInt("x", 100);
        // Auto dragging starts off, with the window at x 100.
        MainActivity activity = open(true);
        check(activity, R.id.autoDragging);
        assertTrue(host.preferences.getBoolean("autoDragging", false));
        // Turning auto dragging on glides the window at x 100 to the nearer left edge, and x 0 is
        // saved.
        assertEquals(0, params().x);
        assertEquals(0, host.preferences.getInt("x", -1));

        // In the container, turning auto dragging off and on again must not move or shrink the
        // full width window.
        host.command("notificationTouched");
        check(activity, R.id.autoDragging);
        check(activity, R.id.autoDragging);
        assertEquals(320, params().width);
    }

    @Test
    public void lifeCycleButtonHidesAndShowsThePlayer() {
        MainActivity activity = open(true);
        activity.findViewById(R.id.lifeCycleButton).performClick();
        host.settle();
        assertNull(player());
        assertEquals("Show window", lifeCycleText(activity));
        activity.findViewById(R.id.lifeCycleButton).performClick();
        host.settle();
        assertNotNull(player());
        assertEquals("Hide window", lifeCycleText(activity));

        // The hiddenWindow broadcast turns the label back to Show window, and a later setting
        // change returns it to Hide window.
        host.app.sendBroadcast(new Intent("hiddenWindow"));
        host.settle();
        assertEquals("Show window", lifeCycleText(activity));
        check(activity, R.id.autoDragging);
        assertEquals("Hide window", lifeCycleText(activity));
    }

    @Test
    public void offlineShowsTheEnableToast() {
        open(true);
        // With the network the shadow reports at first, no toast appears; clearing the active
        // network makes the next open toast the enable text.
        assertNull(ShadowToast.getTextOfLatestToast());
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        open(true);
        assertEquals(host.app.getString(R.string.enable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuSharesTheLinkAndShowsAboutAndTutorial() {
        MainActivity activity = open(true);
        shadowOf(activity).clickMenuItem(R.id.share);
        // Share must start a chooser wrapping an ACTION_SEND whose text ends with the
        // infoBackPlayerLink string.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(activity.getString(R.string.infoBackPlayerLink)));
        shadowOf(activity).clickMenuItem(R.id.about);
        assertEquals("About", dialogTitle());
        shadowOf(activity).clickMenuItem(R.id.tutorial);
        assertEquals("Tutorial", dialogTitle());
    }
}
