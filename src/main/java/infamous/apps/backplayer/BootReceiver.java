package infamous.apps.backplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

/**
 * Starts the player at boot when the startOnBoot setting is on and overlays may be drawn.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean canDrawOverlays = Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context);
        if (canDrawOverlays && new SQLiteBasePreferences(context).getBoolean("startOnBoot", true)) {
            context.startService(new Intent(context, BackgroundPlayerService.class));
        }
    }
}
