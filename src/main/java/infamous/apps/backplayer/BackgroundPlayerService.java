/*
 * Foreground service that owns a ContentManager and keeps a minimum-priority notification showing
 * while it runs. Other components control it only through start intents with a "command" extra;
 * onStartCommand sends each command to ContentManager or rebuilds the notification. The
 * notification text depends on the stored ADDED flag and on cm's fullscreen state, and tapping it
 * sends notificationTouched back to this service. Configuration changes store the display rotation
 * and tell ContentManager about orientation switches. A screen-off receiver stops playback when
 * the device locks.
 */
package infamous.apps.backplayer;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;
import android.view.Display;
import android.view.WindowManager;

public class BackgroundPlayerService extends Service {
    /**
     * Same object as this service; it is the Context passed to preferences, ContentManager and the
     * system service lookups.
     */
    private Context c;
    private Resources res;
    private ContentManager cm;
    private SQLiteBasePreferences preferences;
    private BroadcastReceiver screenOffReceiver;
    /**
     * Orientation from the last configuration seen, so onConfigurationChanged calls ContentManager
     * only when the orientation actually differs.
     */
    private int orientation;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients reach the service only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        c = this;
        res = c.getResources();

        preferences = new SQLiteBasePreferences(c);

        // Runs before cm is assigned, so on this first call createNotification sees a null cm and
        // its null check skips the fullscreen query.
        createNotification();

        cm = new ContentManager(c);

        orientation = res.getConfiguration().orientation;

        // Registered here and unregistered in onDestroy; the two must stay paired, because
        // unregistering a receiver that was never registered throws.
        registerBroadcastReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        destroyNotification();

        unregisterBroadcastReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent, and a plain start
        // from the activity carries no command, so both cases fall through to the return.
        if(intent != null) {
            String command = intent.getStringExtra("command");
            if(command != null) {
                if (command.equals("containerTransparency")) {
                    cm.updateContainerTransparency();
                } else if (command.equals("bottomPanelTransparency")) {
                    cm.updateBottomPanelTransparency();
                } else if (command.equals("backButtonMinimizeWindow")) {
                    cm.updateBackButtonMinimizeWindow();
                } else if (command.equals("size")) {
                    cm.updateSize();
                } else if (command.equals("transparency")) {
                    cm.updateTransparency();
                } else if (command.equals("autoDragging")) {
                    cm.updateAutoDragging();
                } else if (command.equals("notificationTouched")) {
                    // After ContentManager handles the tap, the notification is rebuilt so its
                    // text follows the ADDED preference as it now stands.
                    cm.notificationTouched();
                    destroyNotification();
                    createNotification();
                } else if (command.equals("floatingTouched")) {
                    destroyNotification();
                    createNotification();
                } else if (command.equals("exitApp")) {
                    // stopSelf leads to onDestroy, which removes the foreground notification and
                    // unregisters the screen-off receiver.
                    cm.destroy();
                    stopSelf();
                }
            }
        }

        return START_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Display display = ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is stored on every configuration change, before and regardless of the
        // orientation comparison below.
        preferences.putInt("ORIENTATION_ICON_MODE", display.getRotation());
        if(newConfig.orientation != orientation){
            cm.changeOrientation();
            cm.changeIconRotation();
            orientation = newConfig.orientation;
        }
    }

    public void createNotification(){
        NotificationCompat.Builder builder =  new NotificationCompat.Builder(c);

        builder.setPriority(Notification.PRIORITY_MIN);

        builder.setContentTitle(res.getString(R.string.app_name));

        // API 21 and up gets a tinted small icon; older versions get the old icon as small icon
        // and as a decoded large bitmap.
        if(Build.VERSION.SDK_INT >= 21)
        {
            builder.setColor(res.getColor(R.color.colorRed));
            builder.setSmallIcon(R.drawable.ic_notification);
        }
        else
        {
            Bitmap largeIcon = BitmapFactory.decodeResource(res, R.drawable.ic_notification_old);
            builder.setLargeIcon(largeIcon);
            builder.setSmallIcon(R.drawable.ic_notification_old);
        }

        // ADDED true gives the minimize hint; false gives the maximize hint unless cm is still
        // null or reports fullscreen video, in which case no content text is set.
        boolean added = preferences.getBoolean("ADDED", false);

        if(added){
            builder.setContentText(res.getString(R.string.touchToMinimize));
        }
        else {
            if (cm != null && !cm.isVideoFullscreen())
                builder.setContentText(res.getString(R.string.touchToMaximize));
        }

        Intent notificationIntent = new Intent(this, BackgroundPlayerService.class);
        notificationIntent.putExtra("command", "notificationTouched");
        // A fixed request code with FLAG_UPDATE_CURRENT makes every rebuild reuse one
        // PendingIntent, and a tap re-enters onStartCommand as notificationTouched.
        PendingIntent notificationPendingIntent =
                PendingIntent.getService(c, 4141, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(notificationPendingIntent);

        // The notification id is constant, so each call replaces the same foreground notification
        // instead of adding a new one.
        startForeground(5570, builder.build());
    }

    public void destroyNotification(){
        stopForeground(true);
    }

    private void registerBroadcastReceiver(){
        IntentFilter theFilter = new IntentFilter();
        theFilter.addAction("android.intent.action.SCREEN_OFF");

        this.screenOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String strAction = intent.getAction();

                KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                // Playback stops only when the screen goes off while the keyguard restricts input;
                // turning the screen off without a lock leaves it playing.
                if(strAction.equals(Intent.ACTION_SCREEN_OFF) && myKM.inKeyguardRestrictedInputMode()) {
                    cm.stopPlaying();
                }
            }
        };

        c.registerReceiver(screenOffReceiver, theFilter);

    }

    private void unregisterBroadcastReceiver(){
        c.unregisterReceiver(this.screenOffReceiver);
    }

}
