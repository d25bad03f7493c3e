/*
 * Stand-in for the journeyapps barcode scanner's ScanOptions. The scanner is served only as an
 * Android archive, which Maven puts on no class path, and it drives a camera device. This keeps
 * the settings the app sets; ScanContract hands them to the scanning screen as intent extras.
 */
package com.journeyapps.barcodescanner;

import android.os.Bundle;

public class ScanOptions {
    public static final String QR_CODE = "QR_CODE";

    final Bundle extras = new Bundle();

    public ScanOptions setDesiredBarcodeFormats(String... formats) {
        extras.putString("SCAN_FORMATS", String.join(",", formats));
        return this;
    }

    public ScanOptions setPrompt(String prompt) {
        extras.putString("PROMPT_MESSAGE", prompt);
        return this;
    }

    public ScanOptions setCameraId(int cameraId) {
        extras.putInt("SCAN_CAMERA_ID", cameraId);
        return this;
    }

    public ScanOptions setBeepEnabled(boolean enabled) {
        extras.putBoolean("BEEP_ENABLED", enabled);
        return this;
    }

    public ScanOptions setBarcodeImageEnabled(boolean enabled) {
        extras.putBoolean("BARCODE_IMAGE_ENABLED", enabled);
        return this;
    }

    public ScanOptions setOrientationLocked(boolean locked) {
        extras.putBoolean("SCAN_ORIENTATION_LOCKED", locked);
        return this;
    }
}
