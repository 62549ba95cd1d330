/*
 * Drives MainActivity on the phone set up by TorchTestCase, through its button, its three check
 * boxes, the hint dialog and the toolbar menu. Each test reads the result back from the stored
 * settings, the camera's torch mode, the icon shown, the count of started players and the service
 * and activity starts Robolectric records. Most tests call notFirstRun first so the screen opens
 * with the torch off. The tests that skip it check the first-run defaults, including lighting the
 * torch on opening.
 */
package com.gardatix.chocolate.torch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.gardatix.chocolate.torch.AppController;
import com.gardatix.chocolate.torch.R;
import com.gardatix.chocolate.torch.TorchTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

public class MainActivityTest extends TorchTestCase {

    /** The launcher's intent opens the screen; a first run writes the defaults. */
    @Test
    public void startsFromLauncher() {
        // AppController.getInstance must return the same application object Robolectric created
        // for this test.
        assertSame(app, AppController.getInstance());
        // Resolving the launch intent checks that the manifest names MainActivity as the launcher
        // entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        Toolbar toolbar = activity.findViewById(R.id.settings_toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.share));
        assertNotNull(activity.findViewById(R.id.ivOnOFF));
        assertFalse(((CheckBox) activity.findViewById(R.id.disable)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.turn_on_torch_on_app_open)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.disable_sound)).isChecked());
        assertTrue(settings.getBoolean("isNotFirstTime"));
        assertTrue(settings.getBoolean("directTurnOnTorch"));
        assertFalse(settings.getBoolean("disableTorch"));
        assertFalse(settings.getBoolean("turnOfSound"));
        // The hint dialog shows on a first run too, because KEY_DONT_SHOW_HINT_AGAIN is not yet
        // set.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Opening the screen starts ShakeService; getNextStartedService returns the first service
        // start recorded.
        assertEquals(ShakeService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** The button toggles the torch, swaps the icon and clicks; without a flash it does nothing. */
    @Test
    public void torchButtonToggles() throws Exception {
        // Marks the run as not the first, so the screen opens with the torch off and the first
        // click turns it on.
        notFirstRun();
        ImageView button = open().get().findViewById(R.id.ivOnOFF);

        button.performClick();
        assertTrue(torchLit());
        assertEquals(R.drawable.torch_on, shownIcon(button));
        // One started player per toggle: the count is 1 after the first click and 2 after the
        // second.
        assertEquals(1, clicksPlayed());

        button.performClick();
        assertFalse(torchLit());
        assertEquals(R.drawable.torch_off, shownIcon(button));
        assertEquals(2, clicksPlayed());

        // The flash feature is removed only after opening. The next click doing nothing shows the
        // flash check happens on each click, not once at creation.
        setFlash(false);
        button.performClick();
        assertFalse(torchLit());
        assertEquals(R.drawable.torch_off, shownIcon(button));
    }

    /** With the box checked, opening toggles the torch: on, or off when already lit. */
    @Test
    public void openingTogglesTorch() throws Exception {
        notFirstRun();
        settings.setBoolean("directTurnOnTorch", true);
        ImageView button = open().get().findViewById(R.id.ivOnOFF);
        assertTrue(torchLit());
        assertEquals(R.drawable.torch_on, shownIcon(button));

        // The first screen is never destroyed. A second screen opens while the torch is still lit,
        // so its opening toggle turns the torch off.
        open();
        assertFalse(torchLit());
    }

    /** Checking the box stops the service so shakes do nothing; unchecking starts it. */
    @Test
    public void disableShakeStopsService() throws Exception {
        notFirstRun();
        MainActivity activity = open().get();
        // Robolectric only records startService calls, so the service is created by hand to have
        // something listening for shakes.
        ServiceController<ShakeService> service = Robolectric.buildService(ShakeService.class).create();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ShakeService.class);
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Makes the activity manager list ShakeService as running, as it would be after opening.
        shadowOf(manager).setServices(Collections.singletonList(running));
        CheckBox box = activity.findViewById(R.id.disable);

        box.performClick();
        assertTrue(settings.getBoolean("disableTorch"));
        assertEquals(ShakeService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // A stop request is only recorded, so the test destroys the created service itself before
        // sending the shakes.
        service.destroy();
        // Two shakes would toggle the torch if a service were still listening.
        shake(20);
        shake(20);
        assertFalse(torchLit());

        // Clearing the starts recorded during opening makes getNextStartedService return the start
        // caused by unchecking.
        shadowOf(app).clearStartedServices();
        box.performClick();
        assertFalse(settings.getBoolean("disableTorch"));
        assertEquals(ShakeService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** The open-with-torch box is stored and read on the next opening. */
    @Test
    public void openWithTorchBoxIsKept() throws Exception {
        // Without notFirstRun this is a first run, whose defaults light the torch on opening.
        ActivityController<MainActivity> first = open();
        assertTrue(torchLit());
        ((CheckBox) first.get().findViewById(R.id.turn_on_torch_on_app_open)).performClick();
        assertFalse(settings.getBoolean("directTurnOnTorch"));
        // Destroying the first screen turns off the torch it lit, so the second opening starts
        // with the torch off.
        first.destroy();

        MainActivity second = open().get();
        assertFalse(torchLit());
        assertFalse(((CheckBox) second.findViewById(R.id.turn_on_torch_on_app_open)).isChecked());
    }

    /** The sound box is stored and mutes or unmutes the click at once. */
    @Test
    public void soundBoxMutesClick() throws Exception {
        notFirstRun();
        MainActivity activity = open().get();
        CheckBox box = activity.findViewById(R.id.disable_sound);
        ImageView button = activity.findViewById(R.id.ivOnOFF);

        box.performClick();
        assertTrue(settings.getBoolean("turnOfSound"));
        button.performClick();
        assertTrue(torchLit());
        // While muted, the torch still toggles but no player reaches STARTED.
        assertEquals(0, clicksPlayed());

        box.performClick();
        assertFalse(settings.getBoolean("turnOfSound"));
        button.performClick();
        assertFalse(torchLit());
        assertEquals(1, clicksPlayed());
    }

    /** The hint shows on each opening; Ok only hides it, "Do not show again" ends it. */
    @Test
    public void hintDialogUntilDeclined() {
        notFirstRun();
        open();
        clickHint(DialogInterface.BUTTON_POSITIVE);
        assertFalse(settings.getBoolean("KEY_DONT_SHOW_HINT_AGAIN"));

        open();
        clickHint(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(settings.getBoolean("KEY_DONT_SHOW_HINT_AGAIN"));

        // Clearing the dialog record means a null latest dialog proves the third opening showed no
        // hint.
        ShadowDialog.reset();
        open();
        assertNull(ShadowDialog.getLatestDialog());
    }

    private void clickHint(int button) {
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        ((AlertDialog) hint).getButton(button).performClick();
        // Runs queued main-thread work so the dismissal that follows the click takes effect before
        // isShowing is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(hint.isShowing());
    }

    /** Rate opens the store page, Share offers the store link. */
    @Test
    public void menuRatesAndShares() {
        notFirstRun();
        MainActivity activity = open().get();
        Toolbar toolbar = activity.findViewById(R.id.settings_toolbar);

        toolbar.getMenu().performIdentifierAction(R.id.rate, 0);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The id comes from activity.getPackageName(), here the package of the app under test.
        assertEquals("market://details?id=com.gardatix.chocolate.torch", rate.getDataString());

        toolbar.getMenu().performIdentifierAction(R.id.share2, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the send intent in EXTRA_INTENT, so the test unwraps it to check the
        // action, type and text.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.gardatix.chocolate.torch"));
    }

    /** Leaving turns off a torch this screen lit and clears the shared flag. */
    @Test
    public void leavingTurnsTorchOff() throws Exception {
        ActivityController<MainActivity> screen = open();
        assertTrue(torchLit());
        screen.destroy();
        assertFalse(torchLit());
        // torchOn is static and shared with ShakeService, so closing the screen must reset it as
        // well as the camera.
        assertFalse(ShakeService.torchOn);

        // A torch lit by shaking stays lit, and the next double shake still turns it off.
        settings.setBoolean("directTurnOnTorch", false);
        // Shakes light the torch only through a running service. directTurnOnTorch is false so
        // opening leaves the torch off and the first shake pair turns it on.
        Robolectric.buildService(ShakeService.class).create();
        screen = open();
        shake(20);
        shake(20);
        screen.destroy();
        assertTrue(torchLit());
        shake(20);
        shake(20);
        assertFalse(torchLit());
    }
}
