/*
 * Draws the camera feed as a full-screen background. createOnGlThread must run on the GL thread
 * first. getTextureId exposes the external texture for the caller. Each frame, draw remaps the
 * screen quad's texture coordinates through the frame's display transform whenever the geometry
 * changed, then draws the quad through GlQuad.
 */
package com.zalvavan.Facta.Framework.Helper;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.google.ar.core.Frame;

import java.io.IOException;
import java.nio.FloatBuffer;

/** Draws the camera image, which the session writes into an external texture, over the whole screen. */
public class BackgroundRenderer {
    private static final float[] DISPLAY_UV = {0, 0, 1, 0, 0, 1, 1, 1};

    /**
     * The corners are in triangle-strip order, pairing index by index with DISPLAY_UV.
     */
    private final FloatBuffer screen = GlQuad.floats(-1, -1, 1, -1, -1, 1, 1, 1);
    private final FloatBuffer displayUv = GlQuad.floats(DISPLAY_UV);
    /**
     * This starts as a copy of the display UVs and is overwritten whenever
     * transformDisplayUvCoords runs, for example after a rotation.
     */
    private final FloatBuffer cameraUv = GlQuad.floats(DISPLAY_UV);
    private int texture;
    private int program;

    public void createOnGlThread(Context context) throws IOException {
        texture = GlQuad.texture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        // external.frag with its chroma key off (uniforms start at 0)
        program = GlQuad.program(context, "shaders/external.frag");
    }

    public int getTextureId() {
        return texture;
    }

    public void draw(Frame frame) {
        if (frame.hasDisplayGeometryChanged()) {
            frame.transformDisplayUvCoords(displayUv, cameraUv);
        }
        // Zero means createOnGlThread has not run, so nothing is drawn.
        if (program == 0) {
            return;
        }
        GLES20.glUseProgram(program);
        GlQuad.draw(program, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture, screen, cameraUv, GlQuad.IDENTITY, GlQuad.IDENTITY);
    }
}
