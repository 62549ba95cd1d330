/*
 * Creates ShakeService before each test and sends it simulated shakes from TorchTestCase. A pair
 * of shakes toggles the torch and plays one click, and a single shake followed by 1.6 s of idle
 * time is forgotten. While the screen is not interactive, a pair still turns a lit torch off but
 * cannot light it again.
 */
package com.gardatix.chocolate.torch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;

import com.gardatix.chocolate.torch.TorchTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class ShakeServiceTest extends TorchTestCase {

    @Before
    public void startService() {
        Robolectric.buildService(ShakeService.class).create();
    }

    /** Two shakes toggle the torch with a click; a lone shake lapses after 1.5 s. */
    @Test
    public void doubleShakeTogglesTorch() throws Exception {
        shake(20);
        assertFalse(torchLit());
        shake(20);
        assertTrue(torchLit());
        assertEquals(1, clicksPlayed());

        shake(20);
        // Advances the main looper clock past the 1.5 s window, so the pending lone shake lapses
        // and the next shake counts as a first one.
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        shake(20);
        assertTrue(torchLit());
        shake(20);
        assertFalse(torchLit());
    }

    @Test
    public void screenOffIgnoresShakesUnlessTorchLit() throws Exception {
        shake(20);
        shake(20);
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsInteractive(false);
        shake(20);
        shake(20);
        // The pair sent with the screen off turned the lit torch off.
        assertFalse(torchLit());
        shake(20);
        shake(20);
        // With the torch now unlit and the screen still off, another pair is ignored.
        assertFalse(torchLit());
    }
}
