package com.zalvavan.Facta.Framework.Helper;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.FloatBuffer;

/**
 * A video file played in a loop onto an external texture and shown as a quad on an augmented
 * image, optionally with a chroma key that drops the pixels near one colour.
 */
public class VideoRenderer {
    private static final FloatBuffer UV = GlQuad.floats(0, 0, 1, 0, 0, 1, 1, 1);

    private final float[] model = new float[16];
    private final float[] texMatrix = GlQuad.IDENTITY.clone();
    private final float[] alphaColor = new float[3];
    private boolean isAlphaChannel;
    private float accuracy;
    private int program;
    private int texture;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private volatile boolean frameAvailable;
    private MediaPlayer player;

    public void createOnGlThread() {
        texture = GlQuad.texture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        surfaceTexture = new SurfaceTexture(texture);
        surfaceTexture.setOnFrameAvailableListener(t -> frameAvailable = true);
        surface = new Surface(surfaceTexture);
    }

    /**
     * Builds the program from the context's assets (IOException when a shader can't be read; on
     * the GL thread, after createOnGlThread) and plays path looping onto the texture. A file the
     * player can't play is logged and leaves the quad without a picture.
     */
    public void play(String path, Context context) throws IOException {
        if (program == 0) {
            program = GlQuad.program(context, "shaders/external.frag");
        }
        releasePlayer();
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.setSurface(surface);
            player.setLooping(true);
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            Log.e("VideoRenderer", "cannot play " + path, e);
            releasePlayer();
        }
    }

    public void setIsAlphaChannel(boolean isAlphaChannel) {
        this.isAlphaChannel = isAlphaChannel;
    }

    /** The key colour, 0..255 each. */
    public void setAlphaColor(int r, int g, int b) {
        alphaColor[0] = r / 255f;
        alphaColor[1] = g / 255f;
        alphaColor[2] = b / 255f;
    }

    /** A pixel is dropped when its RGB distance to the key colour is below 1 - accuracy. */
    public void setAccuracy(double accuracy) {
        this.accuracy = (float) accuracy;
    }

    public void update(float[] anchorMatrix, float extentX, float extentZ) {
        Matrix.scaleM(model, 0, anchorMatrix, 0, extentX, extentZ, 1);
    }

    public void draw(float[] view, float[] projection) {
        if (program == 0) {
            return;
        }
        if (frameAvailable) {
            frameAvailable = false;
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(texMatrix);
        }
        GLES20.glUseProgram(program);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "u_KeyOn"), isAlphaChannel ? 1f : 0f);
        GLES20.glUniform3fv(GLES20.glGetUniformLocation(program, "u_KeyColor"), 1, alphaColor, 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "u_Accuracy"), accuracy);
        GlQuad.draw(program, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture, GlQuad.UNIT, UV, GlQuad.mvp(projection, view, model), texMatrix);
    }

    public void resumePlayer() {
        if (player != null && !player.isPlaying()) {
            player.start();
        }
    }

    public void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
