/*
 * Checks ShakeDetector's rule by feeding it synthetic accelerometer samples on the y axis, 50 ms
 * apart from time zero, and counting onShake calls. The cases pin down the sample threshold
 * (strictly above 12), the window (six samples spanning 250 ms), the share of samples that must be
 * above it (three quarters, not half), and the fresh start after each reported shake.
 */
package com.gardatix.chocolate.torch.activity;

import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;

import com.gardatix.chocolate.torch.util.Acceleration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorTest {
    private int shakes;

    /** Feeds a new detector one sample of each strength, 50 ms apart, and counts its shakes. */
    private int shakesFrom(float... strengths) {
        shakes = 0;
        ShakeDetector detector = new ShakeDetector(new ShakeDetector.ShakeListener() {
            @Override
            public void onShake(Acceleration acceleration) {
                shakes++;
            }
        });
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        for (int i = 0; i < strengths.length; i++) {
            // Timestamps are i times 50 ms in nanoseconds, so the sixth sample lands at 250 ms.
            detector.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {0, strengths[i], 0}).setTimestamp(i * 50000000L).build());
        }
        return shakes;
    }

    private static float[] repeat(int times, float... pattern) {
        float[] strengths = new float[times * pattern.length];
        for (int i = 0; i < strengths.length; i++) strengths[i] = pattern[i % pattern.length];
        return strengths;
    }

    @Test
    public void countsOnlySamplesAboveTwelve() {
        assertEquals(0, shakesFrom(repeat(20, 12)));
        assertEquals(1, shakesFrom(repeat(6, 12.1f)));
    }

    @Test
    public void needsAQuarterSecond() {
        assertEquals(0, shakesFrom(repeat(5, 20)));
        assertEquals(1, shakesFrom(repeat(6, 20)));
    }

    @Test
    public void needsAboutThreeQuartersAbove() {
        assertEquals(0, shakesFrom(repeat(20, 5, 20)));
        // Alternating 5 and 20 keeps only half the samples above the threshold and never counts.
        // The pattern 5, 20, 20, 20 twice gives eight samples over 350 ms with six above, three
        // quarters, and counts once.
        assertEquals(1, shakesFrom(repeat(2, 5, 20, 20, 20)));
    }

    @Test
    public void startsAfreshAfterAShake() {
        assertEquals(1, shakesFrom(repeat(11, 20)));
        // Twelve samples give two shakes: the first at sample six, then six new samples after the
        // reset. Eleven samples leave only five new ones.
        assertEquals(2, shakesFrom(repeat(12, 20)));
    }
}
