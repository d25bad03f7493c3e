/*
 * Static helpers without shared state: a connectivity check, URL-encoded form bodies, background
 * image loading into a view, QR decoding of a bitmap with ZXing, and recursive deletion.
 * downloadImage is the only one that leaves the caller's thread: it fetches on the given executor
 * and posts the bitmap back through the main looper.
 */
package com.zalvavan.Facta.Config;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Network, form, image and file helpers shared by the screens and API.
 */
public class Utility {

    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The result is false when the connectivity service is unavailable or there is no active
        // network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The values as a URL-encoded form body: "k=v&k2=v2", UTF-8.
     */
    public static String getQuery(ContentValues values) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            // A null value becomes the text "null" through String.valueOf. URLEncoder turns spaces
            // into '+', so a key q with value "a b" gives "q=a+b".
            query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        return query.toString();
    }

    /**
     * Fetches and decodes the image on the executor and sets it on the main thread. A failure
     * leaves the view as it is.
     */
    public static void downloadImage(Executor executor, ImageView imageView, String url) {
        // The handler is bound to the main looper, so the posted setImageBitmap runs on the UI
        // thread whatever thread calls this method.
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            Bitmap bitmap;
            try (InputStream stream = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(stream);
            } catch (IOException e) {
                return;
            }
            // decodeStream gives null for data it cannot decode, and the view is then left
            // unchanged.
            if (bitmap != null) {
                handler.post(() -> imageView.setImageBitmap(bitmap));
            }
        });
    }

    /**
     * The text of the QR code in the bitmap's pixels, or null when there is none.
     */
    public static String scanQRImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // Pixels are read as ARGB ints, with a stride of width so the rows are contiguous.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            // TRY_HARDER spends more time searching. Not-found, checksum and format failures are
            // all ReaderExceptions and give null.
            return new QRCodeReader().decode(binaryBitmap, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    /**
     * Children are deleted before their directory, because a directory cannot be deleted while it
     * still has entries. listFiles returns null for a plain file, which ends the recursion. Failed
     * deletes are ignored.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        File[] children = fileOrDirectory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }
}
