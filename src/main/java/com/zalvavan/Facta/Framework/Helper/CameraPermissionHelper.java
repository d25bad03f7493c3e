/*
 * Static wrappers around Android's runtime permission API for CAMERA: checking, requesting, asking
 * whether to show a rationale, and opening the app's settings page when the permission must be
 * granted there.
 */
package com.zalvavan.Facta.Framework.Helper;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

/** The camera permission; the request's result arrives in the activity's onRequestPermissionsResult. */
public class CameraPermissionHelper {
    /**
     * This code is passed with the request and comes back in the activity's
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE = 0;

    public static boolean hasCameraPermission(Activity activity) {
        // checkSelfPermission, requestPermissions and shouldShowRequestPermissionRationale are
        // Activity methods from API 23.
        return activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestCameraPermission(Activity activity) {
        activity.requestPermissions(new String[] {Manifest.permission.CAMERA}, REQUEST_CODE);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity) {
        return activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
    }

    /** Opens the app's page in the system settings. */
    public static void launchPermissionSettings(Activity activity) {
        // The "package" Uri names this app, so settings opens its own details page.
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }
}
