/*
 * Main screen that switches the camera flash torch and manages the background ShakeService.
 * onCreate seeds first-run settings, picks the first camera id, and wires the torch button and
 * three check boxes to SettingsStore keys. Depending on those keys it then starts the shake
 * service, toggles the torch, and shows a hint dialog. Torch state is held in this activity's
 * torchOn and in the static ShakeService.torchOn shared with the service. toggleTorch reads both,
 * so a torch lit by a shake is switched off from here. Click sounds are gated by AppController's
 * soundOff, which the sound box keeps in step with its stored key.
 */
package com.gardatix.chocolate.torch.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.gardatix.chocolate.torch.AppController;
import com.gardatix.chocolate.torch.R;
import com.gardatix.chocolate.torch.util.AppHelper;
import com.gardatix.chocolate.torch.util.SettingsStore;

public class MainActivity extends AppCompatActivity  {

    private String tag = MainActivity.class.getSimpleName();
    private ImageView torchButton;
    private boolean torchOn = false;
    private CameraManager cameraManager;
    private String cameraId;
    private SettingsStore settings;
    private AlertDialog hintDialog;


    private Long lastToggle = 0L;
    boolean enabled = true;


    /**
     * Scans the running services reported by ActivityManager and compares class names, returning
     * true on the first match and false when none is listed. The shake box listener uses it so
     * that stopService is only sent when ShakeService is actually running.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaced by each playClickSound call; every player releases itself in its completion
     * listener once playback ends.
     */
    private MediaPlayer player;


    /**
     * Plays one click unless soundOff is set. MediaPlayer.create returns null when the raw
     * resource cannot be prepared, in which case nothing plays.
     */
    private void playClickSound() {

        if (AppController.getInstance().soundOff) return;

        player = MediaPlayer.create(this, R.raw.flash_sound);
        if (player == null) return;
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });

        player.start();

    }



    /**
     * Missing keys read as false, so "isNotFirstTime" is false only on the first launch. On that
     * launch this stores the defaults (shake enabled, torch on at open, sound on), marks first run
     * as done and starts the service; on later launches it does nothing.
     */
    public void setupDefaults () {

        boolean defaultsSetup = settings.getBoolean("isNotFirstTime");

        if (!defaultsSetup) {
            settings.setBoolean("disableTorch", false);
            settings.setBoolean("directTurnOnTorch", true);
            settings.setBoolean("isNotFirstTime", true);
            settings.setBoolean("turnOfSound", false);
            startShakeService();

        }

    }

    public void startShakeService () {
        Intent intent = new Intent(this, ShakeService.class);
        startService(intent);
    }

    /**
     * setTorchMode exists only from API 23, so on older devices nothing happens and both flags
     * stay false. The flags, the sound and the button image follow the call, so they are skipped
     * whenever it throws, for example with a null cameraId.
     */
    public void turnOnTorch () {
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cameraManager.setTorchMode(cameraId, true);
                torchOn = true;
                ShakeService.torchOn = true;
                playClickSound();
                torchButton.setImageResource(R.drawable.torch_on);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The sound is played before the flags are cleared; as in turnOnTorch, a failing setTorchMode
     * leaves both flags and the image unchanged.
     */
    public void turnOffTorch () {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cameraManager.setTorchMode(cameraId, false);
                playClickSound();
                torchOn = false;
                ShakeService.torchOn = false;
                torchButton.setImageResource(R.drawable.torch_off);

            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when AppHelper.hasFlash reports true. Either flag being true counts as on, so if
     * the service lit the torch by shaking, a tap here turns it off rather than on.
     */
    public void toggleTorch () {
        if (AppHelper.hasFlash(getApplicationContext())) {
            try {


                if (torchOn || ShakeService.torchOn) {
                    turnOffTorch();
                } else {
                    turnOnTorch();
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }



    /**
     * Shown on each onCreate until "KEY_DONT_SHOW_HINT_AGAIN" is true. Both buttons hide the
     * dialog; only the negative one stores the key, so later launches skip the dialog.
     */
    public void showHintDialog () {
        boolean dontShowHint = settings.getBoolean("KEY_DONT_SHOW_HINT_AGAIN");
        if (!dontShowHint) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage("1. Make sure screen is on, press power button if screen is off\n2. Shake twice to turn on/off torch");
            alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (hintDialog != null && hintDialog.isShowing()) {
                        hintDialog.hide();
                    }
                }
            });

            alertDialogBuilder.setNegativeButton("Do not show again", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (hintDialog != null && hintDialog.isShowing()) {
                        hintDialog.hide();
                        // The key is written only if the dialog was still showing when the button
                        // was pressed.
                        settings.setBoolean("KEY_DONT_SHOW_HINT_AGAIN", true);
                    }
                }
            });

            hintDialog = alertDialogBuilder.create();
            hintDialog.show();
        }
    }
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        settings = SettingsStore.getInstance(getApplicationContext());

        Toolbar toolbar = findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);

        // Must run before the keys are read below. On a first launch the boxes then show the
        // defaults: shake box unchecked, torch-on box checked.
        setupDefaults();

        // Has to be set before the toggleTorch call further down, which uses it through
        // turnOnTorch.
        cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);

        try {
            // Uses the first listed camera for the torch. On CameraAccessException or an empty
            // list, cameraId stays null.
            cameraId = cameraManager.getCameraIdList()[0];
        } catch (CameraAccessException | ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }


        torchButton = findViewById(R.id.ivOnOFF);
        torchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    toggleTorch();
                } catch (Exception e)  {
                    e.printStackTrace();
                }
            }
        });


        boolean disableShaker = settings.getBoolean("disableTorch");
        boolean directTurnOnTorch = settings.getBoolean("directTurnOnTorch");
        boolean turnOfSound = settings.getBoolean("turnOfSound");
        CheckBox disableShakeBox = findViewById(R.id.disable);
        CheckBox directTurnOnBox = findViewById(R.id.turn_on_torch_on_app_open);
        CheckBox disableSoundBox = findViewById(R.id.disable_sound);
        // Example on a first launch: "disableTorch" is false, so the box is unchecked and
        // startShakeService runs a second time after setupDefaults. Starting a running service
        // does not create a second instance.
        if (disableShaker) {
            disableShakeBox.setChecked(true);
        } else {
            disableShakeBox.setChecked(false);
            startShakeService();
        }

        // This calls toggleTorch, not turnOnTorch, so when ShakeService.torchOn is already true,
        // opening the screen switches the torch off.
        if (directTurnOnTorch) {
            directTurnOnBox.setChecked(true);
            toggleTorch();

        } else {
            directTurnOnBox.setChecked(false);
        }

        // All three boxes are set before their listeners are attached below. These setChecked
        // calls therefore write nothing back and start or stop no service.
        if (turnOfSound) {
           disableSoundBox.setChecked(true);
        } else {
            disableSoundBox.setChecked(false);

        }



        disableShakeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


                // The key is stored before the service is started or stopped, so the next onCreate
                // sees the same choice.
                settings.setBoolean("disableTorch", isChecked);
                if (isChecked) {
                    if (isServiceRunning(ShakeService.class)) {
                        Intent intent = new Intent(MainActivity.this, ShakeService.class);
                        stopService(intent);
                    }
                } else {
                    startShakeService();
                }
            }
        });

        directTurnOnBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only stored; it takes effect at the next onCreate.
                settings.setBoolean("directTurnOnTorch", isChecked);

            }
        });


        disableSoundBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setBoolean("turnOfSound", isChecked);
               // AppController reads the key only at process start, so the in-memory flag is
               // updated here as well. That way the service and this screen go silent at once.
               AppController.getInstance().soundOff = isChecked;

            }
        });

        showHintDialog();

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu into the toolbar and handles clicks through the toolbar's own
        // listener. Both rate items open rateApp, both share items open shareApp, and every item
        // click is reported as handled.
        Toolbar toolbar = findViewById(R.id.settings_toolbar);
        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.rate:
                        AppHelper.rateApp(MainActivity.this);
                        break;
                    case R.id.share:
                        AppHelper.shareApp(MainActivity.this);
                        break;
                    case R.id.rate2:
                        AppHelper.rateApp(MainActivity.this);
                        break;
                    case R.id.share2:
                        AppHelper.shareApp(MainActivity.this);
                        break;
                }
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


        // Switches the light off only if this screen's own flag says it turned it on. The shared
        // flag is cleared first, so a later shake in the service turns the torch on, not off; a
        // torch lit by shaking stays lit, and so does the flag.
        if (torchOn) {
            ShakeService.torchOn = false;
            turnOffTorch();
        }

        torchOn = false;

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

}
