/*
 * Wraps three platform calls. One asks the package manager whether the device reports a camera
 * flash. The other two build store intents from the running app's package name: one opens the
 * store page directly, and one hands a plain-text link to a chooser.
 */
package com.gardatix.chocolate.torch.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Device check and store actions used by MainActivity and ShakeService.
 */
public class AppHelper {

    public static boolean hasFlash(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Opens this app's page in the store.
     */
    public static void rateApp(Activity activity) {
        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Offers this app's store link to other apps.
     */
    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "Try this torch: https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        // The chooser makes the user pick the receiving app each time, rather than letting a
        // default handler take the link.
        activity.startActivity(Intent.createChooser(intent, "Share"));
    }
}
