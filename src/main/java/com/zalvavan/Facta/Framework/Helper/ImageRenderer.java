package com.zalvavan.Facta.Framework.Helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

/** A base image with overlays drawn over it, shown as one textured quad on an augmented image. */
public class ImageRenderer {
    // Bitmap row 0 is uploaded as t = 0, the image's top.
    private static final FloatBuffer UV = GlQuad.floats(0, 1, 1, 1, 0, 0, 1, 0);

    private final float[] model = new float[16];
    private int program;
    private int texture;

    /**
     * files: the base image first, then the overlays, each stretched over the base in order (an
     * overlay that can't be decoded is left out). IOException when the base or a shader can't be read.
     */
    public void createOnGlThread(Context context, ArrayList<String> files) throws IOException {
        Bitmap base = BitmapFactory.decodeFile(files.get(0));
        if (base == null) {
            throw new IOException("cannot decode " + files.get(0));
        }
        Bitmap image = base.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(image);
        Rect bounds = new Rect(0, 0, image.getWidth(), image.getHeight());
        for (String file : files.subList(1, files.size())) {
            Bitmap overlay = BitmapFactory.decodeFile(file);
            if (overlay != null) {
                canvas.drawBitmap(overlay, null, bounds, null);
            }
        }
        ByteBuffer pixels = ByteBuffer.allocateDirect(image.getByteCount()).order(ByteOrder.nativeOrder());
        image.copyPixelsToBuffer(pixels); // RGBA bytes, premultiplied
        pixels.position(0);

        program = GlQuad.program(context, "shaders/image.frag");
        texture = GlQuad.texture(GLES20.GL_TEXTURE_2D);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, image.getWidth(), image.getHeight(), 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
    }

    /** The quad lies in the anchor's XY plane, extentX wide and extentZ high. */
    public void update(float[] anchorMatrix, float extentX, float extentZ) {
        Matrix.scaleM(model, 0, anchorMatrix, 0, extentX, extentZ, 1);
    }

    public void draw(float[] view, float[] projection) {
        if (program == 0) {
            return;
        }
        GLES20.glUseProgram(program);
        GlQuad.draw(program, GLES20.GL_TEXTURE_2D, texture, GlQuad.UNIT, UV, GlQuad.mvp(projection, view, model), GlQuad.IDENTITY);
    }
}
