/*
 * Checks BootReceiver through a real boot broadcast: it should start the player service only when
 * overlays may be drawn and startOnBoot is on or was never stored. boot() sends the broadcast,
 * runs the main looper so the receiver gets it, and peeks at the next started service; a peek
 * leaves that intent queued for Host.settle to deliver.
 */
package infamous.apps.backplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final Host host = new Host();

    private Intent boot() {
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(host.app).peekNextStartedService();
    }

    @Test
    public void bootStartsThePlayerWhenStartOnBootIsOn() {
        ShadowSettings.setCanDrawOverlays(true);
        // No startOnBoot row is put here, so getBoolean falls back to its default of true.
        assertEquals(BackgroundPlayerService.class.getName(), boot().getComponent().getClassName());
        host.settle();
        assertNotNull(Host.player());
    }

    @Test
    public void bootDoesNothingWhenStartOnBootIsOffOrOverlaysAreRefused() {
        ShadowSettings.setCanDrawOverlays(true);
        host.preferences.putBoolean("startOnBoot", false);
        // A null peek means no service start was requested.
        assertNull(boot());
        host.preferences.putBoolean("startOnBoot", true);
        ShadowSettings.setCanDrawOverlays(false);
        assertNull(boot());
    }
}
