/*
 * Static helpers for the AR framework. They encode form bodies through Utility, decode bitmaps
 * from a path or from assets, scale bitmaps, and save a bitmap as a PNG into the shared image
 * collection through MediaStore.
 */
package com.zalvavan.Facta.Framework.Config;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.zalvavan.Facta.Config.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Bitmap, album and form helpers of the AR framework.
 */
public class ARFUtility {

    public static String getQuery(ContentValues values) throws UnsupportedEncodingException {
        return Utility.getQuery(values);
    }

    public static Bitmap loadImageBitmap(String path) {
        // decodeFile returns null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(path);
    }

    /**
     * A bitmap from the app's assets, or null when it is missing.
     */
    public static Bitmap getBitmapFromAsset(Context context, String name) {
        try (InputStream stream = context.getAssets().open(name)) {
            return BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            return null;
        }
    }

    public static Bitmap getResizedBitmap(Bitmap bitmap, int width, int height) {
        // Filtering is on, so scaling interpolates between pixels instead of picking the nearest
        // one.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Saves the bitmap as a PNG into Pictures/album and returns its Uri, or null when it could not.
     */
    public static Uri saveImage(Context context, Bitmap bitmap, String album, String filename) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // RELATIVE_PATH exists only from Android 10. On older releases the image goes to
        // MediaStore's default place and album is unused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + album);
        }

        ContentResolver resolver = context.getContentResolver();
        // The MediaStore row is created first and filled through its output stream afterwards.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return null;
        }
        try (OutputStream stream = resolver.openOutputStream(uri)) {
            if (stream == null || !bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                // A failed write deletes the row just inserted, so no empty image is left listed.
                resolver.delete(uri, null, null);
                return null;
            }
        }
        return uri;
    }
}
