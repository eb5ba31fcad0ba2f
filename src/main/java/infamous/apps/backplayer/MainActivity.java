/*
 * Settings screen that stores each control's value in SQLiteBasePreferences and then starts
 * BackgroundPlayerService with a command extra naming that setting. Before it starts the service
 * it checks the overlay permission. When the permission is missing it opens the system settings
 * screen, and the flow continues in onActivityResult. windowVisible and lifeCycleButton follow the
 * floating window: the button stops or starts the service. A hiddenWindow broadcast received while
 * the activity is started resets the button label. The tutorial dialog opens by itself only on the
 * first permitted start, guarded by a stored flag.
 */
package infamous.apps.backplayer;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.plus.PlusOneButton;

import java.lang.reflect.Method;

public class MainActivity extends AppCompatActivity {
    private Context c;
    private Resources res;
    private SQLiteBasePreferences preferences;
    private Toolbar toolbar;
    private PlusOneButton plusOneButton;
    private final int PLUS_ONE_REQUEST_CODE = 10;
    private final String URL = "https://play.google.com/store/apps/details?id=infamous.apps.backplayer";
    /**
     * The activity's own belief about whether the floating window is shown; it only sets the
     * lifeCycleButton label and is never read back from the service.
     */
    private boolean windowVisible;
    private CardView lifeCycleButton;
    private TextView lifeCycleText;
    private MyReceiver receiver;
    /**
     * Checked in onActivityResult to recognise the return from the overlay permission screen.
     */
    private final int REQUEST_CODE = 1234;
    /**
     * Holds the most recently shown dialog, about or tutorial, so onStop can dismiss it; showing a
     * new one replaces the reference to the old one.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        c = this;
        res = c.getResources();

        preferences = new SQLiteBasePreferences(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(res.getColor(R.color.colorWhite));
        toolbar.setTitle(res.getString(R.string.app_name));
        toolbar.setLogo(R.drawable.icon128);
        ActionBar bar = getSupportActionBar();
        bar.setDisplayShowHomeEnabled(true);

        plusOneButton = (PlusOneButton) findViewById(R.id.plus_one_button);

        CheckBox autoplay = (CheckBox) findViewById(R.id.startOnBoot);
        // Only stored; unlike the other controls, no command is sent to the service.
        autoplay.setChecked(preferences.getBoolean("startOnBoot", true));
        autoplay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.putBoolean("startOnBoot", isChecked);
            }
        });

        SeekBar playerTransparency = (SeekBar) findViewById(R.id.containerTransparencyS);
        // Progress is the inverse of the stored alpha: progress p stores (100 - p) / 100, so a max
        // of 70 keeps the value between 1.0 and 0.30, and the default of 1.0 starts the bar at 0.
        playerTransparency.setMax(70);
        playerTransparency.setProgress((int)(100-preferences.getFloat("containerTransparency", 1f)*100f));
        playerTransparency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                preferences.putFloat("containerTransparency", (100 - seekBar.getProgress()) / 100f);
                // The preference is written before the command, and the command carries only the
                // setting's name, so the value reaches the service side only through the stored
                // preference.
                startCommand("containerTransparency");
                // startService creates the service if it is not running, so after any setting
                // change the window is treated as visible.
                showWindow();
            }
        });

        SeekBar itemBottomTransparency = (SeekBar) findViewById(R.id.bottomPanelTransparencyS);
        // A max of 90 lets this alpha go as low as 0.10; the default 0.85 maps to a progress of
        // about 15 once the int cast truncates.
        itemBottomTransparency.setMax(90);
        itemBottomTransparency.setProgress((int)(100-preferences.getFloat("bottomPanelTransparency", .85f)*100f));
        itemBottomTransparency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                preferences.putFloat("bottomPanelTransparency", (100 - seekBar.getProgress()) / 100f);
                startCommand("bottomPanelTransparency");
                showWindow();
            }
        });

        CheckBox backButton = (CheckBox) findViewById(R.id.backButtonMinimizeWindow);
        backButton.setChecked(preferences.getBoolean("backButtonMinimizeWindow", true));
        backButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.putBoolean("backButtonMinimizeWindow", isChecked);
                startCommand("backButtonMinimizeWindow");
                showWindow();
            }
        });

        SeekBar size = (SeekBar) findViewById(R.id.sizeS);
        size.setMax(125);
        // Size is stored as the raw progress, 0 to 125 with a default of 40, without the inversion
        // used by the transparency bars.
        size.setProgress(preferences.getInt("size", 40));
        size.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                preferences.putInt("size", seekBar.getProgress());
                startCommand("size");
                showWindow();
            }
        });

        SeekBar  transparency = (SeekBar) findViewById(R.id.transparencyS);
        transparency.setMax(70);
        // Same inverse mapping as the container bar, giving a range of 1.0 to 0.30 with a default
        // of 0.85.
        transparency.setProgress((int)(100-preferences.getFloat("transparency", .85f)*100f));
        transparency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                preferences.putFloat("transparency", (100 - seekBar.getProgress()) / 100f);
                startCommand("transparency");
                showWindow();
            }
        });

        CheckBox startIconDragging = (CheckBox) findViewById(R.id.autoDragging);
        startIconDragging.setChecked(preferences.getBoolean("autoDragging", true));
        startIconDragging.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.putBoolean("autoDragging", isChecked);
                startCommand("autoDragging");
                showWindow();
            }
        });

        // Without the permission, the settings screen opens and the service stays unstarted until
        // onActivityResult. With it, the service starts and the tutorial appears once, after which
        // the flag stops it appearing again.
        windowVisible = false;

        if (!canDrawOverlayViews()) {
            startOverlayIntent();
        }else{
            startIntent();
            windowVisible = true;
            if(!preferences.getBoolean("tutorial", false)) {
                dialogTutorial();
                preferences.putBoolean("tutorial", true);
            }
        }

        lifeCycleButton = (CardView) findViewById(R.id.lifeCycleButton);
        lifeCycleText = (TextView) findViewById(R.id.lifeCycleText);
        if(windowVisible)
            lifeCycleText.setText(res.getText(R.string.hideWindow));
        else
            lifeCycleText.setText(res.getText(R.string.showWindow));
        lifeCycleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding sends exitApp, which makes the service destroy its content and stop
                // itself. Showing checks the permission again first, because the user may have
                // revoked it since onCreate.
                if(windowVisible){
                    windowVisible = false;
                    lifeCycleText.setText(res.getText(R.string.showWindow));
                    startCommand("exitApp");
                }
                else{
                    if (!canDrawOverlayViews()) {
                        startOverlayIntent();
                    }else{
                        startIntent();
                        windowVisible = true;
                        lifeCycleText.setText(res.getText(R.string.hideWindow));
                    }
                }
            }
        });

        // Created here, registered in onStart and unregistered in onStop, so it only receives
        // broadcasts while the activity is started.
        receiver = new MyReceiver();
    }

    private void hideWindow(){
        windowVisible = false;
        lifeCycleText.setText(res.getText(R.string.showWindow));
    }

    private void showWindow(){
        windowVisible = true;
        lifeCycleText.setText(res.getText(R.string.hideWindow));
    }

    @Override
    protected void onResume() {
        super.onResume();

        plusOneButton.initialize(URL, PLUS_ONE_REQUEST_CODE);

        // Every resume with permission starts the service again. With no command extra this only
        // creates the service if it is absent, and the label is set to hide.
        if(canDrawOverlayViews()){
            startIntent();

            showWindow();
        }

        // Only warns with a toast when offline; nothing else depends on the result.
        isOnline();
    }

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("hiddenWindow");

        registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Dismissed here so that a dialog does not stay open after the activity is no longer
        // visible.
        if(dialog != null && dialog.isShowing())
            dialog.dismiss();

        unregisterReceiver(receiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        toolbar.setLogo(null);
    }

    public void isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network and counts as offline.
        if (networkInfo == null || !networkInfo.isConnected()) {
            Toast.makeText(c, res.getString(R.string.enable), Toast.LENGTH_LONG).show();
        }
    }

    private void startCommand(String command){
        // Every command is a start request; the service compares the extra against fixed strings,
        // so these names must match its checks exactly.
        Intent intent = new Intent(MainActivity.this, BackgroundPlayerService.class);
        intent.putExtra("command", command);
        startService(intent);
    }

    private void startIntent() {
        Intent intent = new Intent(MainActivity.this, BackgroundPlayerService.class);
        startService(intent);
    }

    private void startOverlayIntent() {
        try {
            // Opens the overlay permission screen for this package; the result comes back to
            // onActivityResult with REQUEST_CODE.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQUEST_CODE);
        }catch(ActivityNotFoundException e){
            Toast.makeText(c, c.getResources().getString(R.string.grantPermission), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            // The result code is ignored and the permission is checked directly; if it is still
            // missing, the activity shows a toast and closes.
            if (canDrawOverlayViews()) {
                startIntent();
                showWindow();
                if(!preferences.getBoolean("tutorial", false)) {
                    dialogTutorial();
                    preferences.putBoolean("tutorial", true);
                }
            } else {
                Toast.makeText(c, c.getResources().getString(R.string.grantPermission), Toast.LENGTH_LONG).show();
                finish();
            }

        }
    }

    private boolean canDrawOverlayViews() {
        boolean result;
        // Below API 21 overlays are treated as allowed without any check.
        if (Build.VERSION.SDK_INT < 21) {
            result = true;
        } else {
            try {
                result = Settings.canDrawOverlays(c);
            }catch(NoSuchMethodError e){
                result = canDrawOverlaysUsingReflection();
            }
        }

        return result;
    }

    private boolean canDrawOverlaysUsingReflection() {
        boolean res = false;
        try {
            AppOpsManager manager = (AppOpsManager) c.getSystemService(Context.APP_OPS_SERVICE);
            // checkOp(int, int, String) is looked up by reflection and called with this process's
            // uid, since outside a binder call getCallingUid returns the caller's own uid. Only
            // MODE_ALLOWED counts as granted, and any exception leaves the answer false.
            Method dispatchMethod = AppOpsManager.class.getMethod("checkOp", new Class[]{int.class, int.class, String.class});
            //AppOpsManager.OP_SYSTEM_ALERT_WINDOW = 24
            int mode = (Integer) dispatchMethod.invoke(manager, 24, Binder.getCallingUid(), c.getApplicationContext().getPackageName());
            res = mode == AppOpsManager.MODE_ALLOWED;

        } catch (Exception e) {
        }
        return res;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; any other item goes to the superclass, whose result is
        // returned.
        boolean res = true;
        int id = item.getItemId();

        if (id == R.id.share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            String textToSend = "Now you can listen Youtube in the background!\nCheck this app-> "+getResources().getString(R.string.infoBackPlayerLink);
            sendIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
            startActivity(Intent.createChooser(sendIntent, "Share"));
        }else if(id == R.id.about) {
            AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(c, R.style.AlertDialogCustom));
            alert.setTitle(getResources().getString(R.string.info));
            View h = LayoutInflater.from(c).inflate(R.layout.info_layout, null);
            alert.setView(h);
            // Kept in the shared dialog field so onStop dismisses it.
            dialog = alert.create();
            dialog.show();
        }else if(id == R.id.tutorial){
            dialogTutorial();
        }
        else
            res = super.onOptionsItemSelected(item);

        return res;
    }

    /**
     * Called on the first permitted start and from the tutorial menu item; it reuses the dialog
     * field, so onStop dismisses only the latest dialog.
     */
    private void dialogTutorial() {
        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(c, R.style.AlertDialogCustom));
        alert.setTitle(getResources().getString(R.string.tutorial));
        View h = LayoutInflater.from(c).inflate(R.layout.tutorial_layout, null);
        alert.setView(h);
        dialog = alert.create();
        dialog.show();
    }

    /**
     * Receives the hiddenWindow broadcast and only resets the flag and label; it sends nothing to
     * the service.
     */
    private class MyReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            hideWindow();
        }
    }
}
