/*
 * Before each test of the torch app, sets up a Robolectric phone with one camera "0" whose torch
 * is off, the flash feature reported, and an accelerometer registered with the sensor manager. It
 * also sets a media player shadow that gives every clip media info and records each player
 * created. Subclasses then open MainActivity, press its controls or send simulated shakes, and
 * read back the torch mode, the icon resource and how many players are in STARTED. After each test
 * the static settings singleton and the shared torch flag are cleared, so the next test's
 * application starts with nothing left over.
 */
package com.gardatix.chocolate.torch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.widget.ImageView;

import com.gardatix.chocolate.torch.activity.MainActivity;
import com.gardatix.chocolate.torch.activity.ShakeService;
import com.gardatix.chocolate.torch.util.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone as the tests set it up: a camera with a flash, an accelerometer and playable media.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TorchTestCase {
    protected AppController app;
    protected CameraManager cameraManager;
    protected SensorManager sensorManager;
    protected Sensor accelerometer;
    protected SettingsStore settings;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Timestamp in nanoseconds of the last sample sent. It only grows within a test, so every
     * sample is later than the one before, and each new test instance starts it at zero.
     */
    private long sensorTime = 0;

    @Before
    public void setUpPhone() throws Exception {
        app = (AppController) RuntimeEnvironment.getApplication();
        cameraManager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // Sets the torch mode explicitly, so torchLit reads false before any test action.
        cameraManager.setTorchMode("0", false);
        setFlash(true);
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        // Every data source gets the same media info, so players the app creates can be prepared
        // and started instead of failing for lack of media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60, 0));
        // Records every player the app creates; clicksPlayed inspects them later.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Fetched after the application exists. The teardown clears the singleton so that the next
        // test gets an instance tied to its own application.
        settings = SettingsStore.getInstance(app);
    }

    /** SettingsStore and the torch flag are static: the next test's application starts afresh. */
    @After
    public void forgetStaticState() throws Exception {
        // If the field in SettingsStore is renamed, getDeclaredField throws NoSuchFieldException
        // and every test fails in teardown.
        Field instance = SettingsStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ShakeService.torchOn = false;
    }

    protected void setFlash(boolean hasFlash) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, hasFlash);
    }

    /** Settings as a run after the first leaves them, with the torch not lit on opening. */
    protected void notFirstRun() {
        settings.setBoolean("isNotFirstTime", true);
    }

    protected ActivityController<MainActivity> open() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    protected boolean torchLit() throws Exception {
        return shadowOf(cameraManager).getTorchMode("0");
    }

    protected int clicksPlayed() {
        // Counts only the players whose state is STARTED at the moment of the call, not how many
        // starts there have been.
        int started = 0;
        for (ShadowMediaPlayer player : players) {
            if (player.getState() == ShadowMediaPlayer.State.STARTED) started++;
        }
        return started;
    }

    protected int shownIcon(ImageView view) {
        // Returns the resource id the drawable was loaded from, so tests can compare it with
        // R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** One shake: accelerometer samples of the given strength, 50 ms apart, over 300 ms. */
    protected void shake(float strength) {
        // Seven samples 50 ms apart. The first arrives 50 ms after the previous sensorTime and the
        // last 350 ms after it, so the samples span 300 ms.
        for (int i = 0; i < 7; i++) {
            sensorTime += 50000000L;
            // The strength goes on the x axis only; y and z stay zero.
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {strength, 0, 0})
                    .setTimestamp(sensorTime).build());
        }
    }
}
