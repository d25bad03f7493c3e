/*
 * Stand-in for the journeyapps barcode scanner's ScanContract (served only as an Android archive;
 * the scanner is a camera device). Its intent asks the scanning screen for a scan with the given
 * options; the scanned text comes back in the result intent's "SCAN_RESULT" extra.
 */
package com.journeyapps.barcodescanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

public class ScanContract extends ActivityResultContract<ScanOptions, ScanIntentResult> {
    public static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
    public static final String RESULT = "SCAN_RESULT";

    @Override
    public Intent createIntent(Context context, ScanOptions input) {
        return new Intent(ACTION_SCAN).putExtras(input.extras);
    }

    @Override
    public ScanIntentResult parseResult(int resultCode, Intent intent) {
        boolean scanned = resultCode == Activity.RESULT_OK && intent != null;
        return new ScanIntentResult(scanned ? intent.getStringExtra(RESULT) : null);
    }
}
