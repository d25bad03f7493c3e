/*
 * Stand-in for the journeyapps barcode scanner's ScanIntentResult (served only as an Android
 * archive): the scanned text, or null when the scan was cancelled.
 */
package com.journeyapps.barcodescanner;

public class ScanIntentResult {
    private final String contents;

    public ScanIntentResult(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
