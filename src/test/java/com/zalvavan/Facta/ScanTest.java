/*
 * Drives both scan paths on a screen. The camera path checks the scan intent and answers it with a
 * ScanContract result. The file path writes a PNG to the cache dir, checks the pick intent and
 * answers with the file's Uri. Both press the screen's scan button first, then run the Phone
 * helper for 500 before the tests check the started activity or the dialog message. A known code
 * leads to ARFArV2Activity with that code; an unknown code or an image without a QR code leads to
 * a dialog.
 */
package com.zalvavan.Facta;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.ScanContract;
import com.zalvavan.Facta.Activity.HomeActivity;
import com.zalvavan.Facta.Activity.MypageActivity;
import com.zalvavan.Facta.Framework.Activity.ARFArV2Activity;
import com.zalvavan.Facta.Stubs.Phone;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * Scanning with the camera and from an image file, on Home and on My page.
 */
public class ScanTest extends AppTest {

    /**
     * The launched intent must carry ScanContract.ACTION_SCAN. receiveResult answers that same
     * intent with RESULT_OK and the text under ScanContract.RESULT.
     */
    private static void scanWithCamera(Activity screen, String text) {
        click(screen.findViewById(R.id.scan_button));
        click(screen.findViewById(R.id.scan_scan_btn));
        Intent scan = started(screen);
        assertEquals(ScanContract.ACTION_SCAN, scan.getAction());
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(ScanContract.RESULT, text));
        Phone.run(500);
    }

    /** Picks a PNG that shows the text as a QR code, or a plain grey image when text is null. */
    private static void scanFile(Activity screen, String text) throws Exception {
        // Starts from a 200 by 200 light-grey image, so with null text there is no QR code to
        // find.
        Bitmap image = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.LTGRAY);
        if (text != null) {
            // Encodes at the bitmap's own 200 by 200 size, so each matrix cell maps to one pixel.
            // The loops cover every pixel, so set bits turn black and all the grey turns white.
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
            for (int x = 0; x < 200; x++) {
                for (int y = 0; y < 200; y++) {
                    image.setPixel(x, y, qr.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        }
        // Every call writes the same cache file, so a second scan overwrites the first image; PNG
        // is lossless, so the quality 100 is ignored.
        File png = new File(app().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(screen.findViewById(R.id.scan_button));
        click(screen.findViewById(R.id.scan_file_btn));
        Intent pick = started(screen);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Phone.run(500);
    }

    /**
     * Opens My page with nothing loaded and doesn't wait; the scan helpers do the waiting after
     * their result is delivered.
     */
    private static MypageActivity myPage() throws Exception {
        HomeActivity home = startApp();
        click(home.findViewById(R.id.user_button));
        return (MypageActivity) Phone.follow(home);
    }

    @Test
    public void homeCameraScanOpensTheDownloadScreenForAKnownCode() throws Exception {
        HomeActivity home = startApp();
        scanWithCamera(home, "CAT003");
        assertStarted(ARFArV2Activity.class, "CAT003", started(home));
    }

    @Test
    public void homeScanOfAnUnknownCodeShowsTheRemovedDialog() throws Exception {
        HomeActivity home = startApp();
        // NOPE42 is a code the server doesn't know, so Home shows the removed-argame message
        // instead of starting a download screen.
        scanWithCamera(home, "NOPE42");
        assertEquals(app().getString(R.string.argame_removed_msg), dialogMessage());
    }

    @Test
    public void homeImageFileScanDecodesTheQrCodeOrSaysTheFileIsInvalid() throws Exception {
        HomeActivity home = startApp();
        // Scans twice on the same Home: first a QR for CAT002, then the plain grey image, which
        // must give the invalid-file message.
        scanFile(home, "CAT002");
        assertStarted(ARFArV2Activity.class, "CAT002", started(home));

        scanFile(home, null);
        assertEquals(app().getString(R.string.scan_qr_file_invalid), dialogMessage());
    }

    @Test
    public void myPageCameraScanOpensTheDownloadScreen() throws Exception {
        // My page offers the same scan buttons as Home and must open the same download screen.
        MypageActivity myPage = myPage();
        scanWithCamera(myPage, "CAT001");
        assertStarted(ARFArV2Activity.class, "CAT001", started(myPage));
    }

    @Test
    public void myPageImageFileScanOpensTheDownloadScreen() throws Exception {
        MypageActivity myPage = myPage();
        scanFile(myPage, "FES001");
        assertStarted(ARFArV2Activity.class, "FES001", started(myPage));
    }
}
