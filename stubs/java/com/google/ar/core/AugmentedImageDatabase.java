/* Stand-in for ARCore (a device service, not served by any registry here): only what the app calls. */
package com.google.ar.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Named reference images with their widths in metres. Serialized as a header (magic, count), then
 * per image its name, width and PNG bytes (length 0 for no bitmap).
 */
public class AugmentedImageDatabase {
    private static final int MAGIC = 0x41494442; // "AIDB"

    final List<AugmentedImage> images = new ArrayList<>();
    private final List<Bitmap> bitmaps = new ArrayList<>();

    public AugmentedImageDatabase(Session session) {
    }

    /** Returns the image's index. Its extent Z follows the bitmap's aspect (square without one). */
    public int addImage(String name, Bitmap bitmap, float widthInMeters) {
        float aspect = bitmap == null ? 1f : (float) bitmap.getHeight() / bitmap.getWidth();
        images.add(new AugmentedImage(images.size(), name, widthInMeters, widthInMeters * aspect));
        bitmaps.add(bitmap);
        return images.size() - 1;
    }

    public void serialize(OutputStream outputStream) throws IOException {
        DataOutputStream out = new DataOutputStream(outputStream);
        out.writeInt(MAGIC);
        out.writeInt(images.size());
        for (int i = 0; i < images.size(); i++) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            if (bitmaps.get(i) != null) {
                bitmaps.get(i).compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            out.writeUTF(images.get(i).getName());
            out.writeFloat(images.get(i).getExtentX());
            out.writeInt(png.size());
            png.writeTo(out);
        }
        out.flush();
    }

    public static AugmentedImageDatabase deserialize(Session session, InputStream inputStream) throws IOException {
        DataInputStream in = new DataInputStream(inputStream);
        if (in.readInt() != MAGIC) {
            throw new IOException("not an augmented image database");
        }
        AugmentedImageDatabase database = new AugmentedImageDatabase(session);
        for (int count = in.readInt(); count > 0; count--) {
            String name = in.readUTF();
            float width = in.readFloat();
            byte[] png = new byte[in.readInt()];
            in.readFully(png);
            database.addImage(name, png.length == 0 ? null : BitmapFactory.decodeByteArray(png, 0, png.length), width);
        }
        return database;
    }
}
