/*
 * Background service that listens for shakes through ShakeDetector and toggles the camera flash
 * torch on the second shake within 1.5 seconds. onCreate registers the detector and picks the
 * first camera id. onShake first checks that the screen is awake or the torch is lit. It then
 * either arms a pending flag with a delayed reset or, if a shake is already pending, cancels the
 * reset and toggles. The static torchOn is the torch state shared with MainActivity.
 */
package com.gardatix.chocolate.torch.activity;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.gardatix.chocolate.torch.AppController;
import com.gardatix.chocolate.torch.R;
import com.gardatix.chocolate.torch.util.Acceleration;
import com.gardatix.chocolate.torch.util.AppHelper;

public class ShakeService extends Service implements ShakeDetector.ShakeListener {


    private CameraManager cameraManager;
    /**
     * Read and written by MainActivity as well. This class's toggleTorch looks only at this flag;
     * onDestroy and onUnbind clear it without calling setTorchMode.
     */
    public static boolean torchOn = false;
    private String cameraId;
     /**
      * True from a first shake until either a second shake or the reset runnable 1500 ms later.
      */
     private Boolean shakePending = false;
    /**
     * A fresh handler and runnable are created on each first shake; the second shake cancels that
     * runnable through these fields.
     */
    Handler handler;
    Runnable resetRunnable;
    private ShakeDetector detector;

    public ShakeService() { }

    private MediaPlayer player;

    /**
     * Skipped when soundOff is set, or when MediaPlayer.create cannot prepare the resource; each
     * player releases itself after playing.
     */
    private void playSound() {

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
     * Acts only when AppHelper.hasFlash reports true, and chooses on or off from the shared
     * torchOn alone.
     */
    public void toggleTorch () {
        if (AppHelper.hasFlash(getApplicationContext())) {
            try {


                if (!torchOn) {
                    turnOnTorch();
                } else {
                    turnOffTorch();
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public void onShake(Acceleration acceleration) {
        Log.i("ShakeService", "hear shake");






        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(
                Context.POWER_SERVICE);

        boolean isScreenAwake;
        // isScreenOn is used below API 20 and isInteractive from API 20 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            //noinspection deprecation
            isScreenAwake = powerManager.isScreenOn();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            isScreenAwake = powerManager.isInteractive();
        } else {
            isScreenAwake = true;
        }

        // Shakes are ignored while the screen is off, unless the torch is on
        if (isScreenAwake || torchOn) {
            // Example: a shake at 0 s arms the flag and posts a reset for 1.5 s. A shake at 0.8 s
            // finds it armed, cancels the reset, toggles and disarms. A shake at 2 s would instead
            // start a new pair.
            if (shakePending) {
                Log.i("shakeService", "shaken2");

                handler.removeCallbacks(resetRunnable);

                Log.i("shakeService", "toggling torch");

                toggleTorch();

                shakePending = false;

            } else {
                Log.i("shakeService", "shaken1");
                shakePending = true;
                // new Handler() binds to the looper of the thread delivering the sensor callback,
                // so the reset runs on that thread.
                handler = new Handler();
                resetRunnable = new Runnable() {
                    @Override
                    public void run() {
                        shakePending = false;
                        Log.i("shakeService", "shaken1 reset");
                    }
                };

                handler.postDelayed(resetRunnable, 1500);
            }
        } else {
            Log.i("ShakeService", "isSceenAwake = false");
        }
    }


    /**
     * Works only on API 23 and later. The flag is set only after setTorchMode returns, and any
     * exception is caught, leaving the flag unchanged.
     */
    public void turnOnTorch () {
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cameraManager.setTorchMode(cameraId, true);
                torchOn = true;
                playSound();


            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The sound plays before the flag is cleared; a failing setTorchMode leaves the flag set.
     */
    public void turnOffTorch () {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cameraManager.setTorchMode(cameraId, false);
                playSound();
                torchOn = false;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public IBinder onBind(Intent intent) {

        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * The result of startListening is not checked; without an accelerometer no shake ever arrives.
     * If the camera list is empty or unreadable, cameraId stays null, and the exceptions
     * setTorchMode then throws are caught in turnOnTorch and turnOffTorch.
     */
    @Override
    public void onCreate() {

        super.onCreate();
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        detector = new ShakeDetector(this);
        detector.startListening(sensorManager);


        cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            cameraId = cameraManager.getCameraIdList()[0];
        } catch (CameraAccessException | ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the sensor listener, so onShake stops after this. The shared flag is cleared
        // below, but the torch hardware is left as it is.
        detector.stopListening();


        ShakeService.torchOn = false;

    }
    @Override
    public boolean onUnbind(Intent intent) {

        // Clears the shared flag only; the torch hardware is not touched.
        torchOn = false;
        return super.onUnbind(intent);

    }

}
