/*
 * GL ES 2.0 pieces for the renderers: direct float buffers, programs built from asset shaders,
 * texture setup, MVP multiplication and one textured-quad draw. On the GL thread, a caller builds
 * a program and a texture once; each frame it calls glUseProgram and then draw with its vertex and
 * UV buffers and matrices. draw looks up fixed uniform and attribute names, so each shader must
 * declare them.
 */
package com.zalvavan.Facta.Framework.Helper;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GL pieces shared by the renderers: a textured quad drawn with shaders/quad.vert and a fragment
 * shader from the assets.
 */
final class GlQuad {
    /**
     * The matrix is column-major, as glUniformMatrix4fv expects with transpose false.
     */
    static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    /** A unit quad around the origin, as a triangle strip. */
    static final FloatBuffer UNIT = floats(-0.5f, -0.5f, 0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f);

    private GlQuad() {
    }

    static FloatBuffer floats(float... values) {
        // GL reads client arrays in native byte order, so the buffer is direct and native-ordered,
        // with 4 bytes per float.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // The position is reset so GL reads from the first value.
        buffer.put(values).position(0);
        return buffer;
    }

    /** A program of shaders/quad.vert and the given fragment shader; IOException when an asset can't be read. */
    static int program(Context context, String fragmentAsset) throws IOException {
        int vertex = shader(context, GLES20.GL_VERTEX_SHADER, "shaders/quad.vert");
        int fragment = shader(context, GLES20.GL_FRAGMENT_SHADER, fragmentAsset);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        // Renderers treat 0 as "not built yet"; glCreateProgram returns 0 only on error.
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int shader(Context context, int type, String asset) throws IOException {
        ByteArrayOutputStream source = new ByteArrayOutputStream();
        try (InputStream in = context.getAssets().open(asset)) {
            byte[] chunk = new byte[4096];
            // The loop reads until -1 because a single read may return fewer bytes than the asset
            // holds.
            for (int n; (n = in.read(chunk)) != -1; ) {
                source.write(chunk, 0, n);
            }
        }
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source.toString("UTF-8"));
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A compile failure is logged with its info log and the shader id is still returned, so
        // the error shows in the log instead of as an exception.
        if (status[0] == 0) {
            Log.e("GlQuad", asset + ": " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /** A new texture bound to target, linear and clamped. */
    static int texture(int target) {
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        // The texture stays bound on return, so a following glTexImage2D, as in ImageRenderer,
        // uploads into it.
        GLES20.glBindTexture(target, texture[0]);
        // Clamping and non-mipmap filters are required by external textures and by
        // non-power-of-two 2D textures in GLES 2.0.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        return texture[0];
    }

    /** projection * view * model */
    static float[] mvp(float[] projection, float[] view, float[] model) {
        float[] viewModel = new float[16], mvp = new float[16];
        // multiplyMM(r, a, b) computes a * b, so view * model is formed first and projection is
        // applied last; with column vectors, the model transform acts first.
        android.opengl.Matrix.multiplyMM(viewModel, 0, view, 0, model, 0);
        android.opengl.Matrix.multiplyMM(mvp, 0, projection, 0, viewModel, 0);
        return mvp;
    }

    /** Draws the quad xy with texture coordinates uv, blending premultiplied colours; the program must be in use. */
    static void draw(int program, int target, int texture, FloatBuffer xy, FloatBuffer uv, float[] mvp, float[] texMatrix) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texture);
        // The sampler is set to unit 0, matching glActiveTexture above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_Texture"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "u_MvpMatrix"), 1, false, mvp, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "u_TexMatrix"), 1, false, texMatrix, 0);
        int position = GLES20.glGetAttribLocation(program, "a_Position");
        int texCoord = GLES20.glGetAttribLocation(program, "a_TexCoord");
        // The buffers can be shared between renderers, and GL reads from the current position, so
        // both are rewound first.
        xy.position(0);
        uv.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, xy);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, uv);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glEnable(GLES20.GL_BLEND);
        // ONE and ONE_MINUS_SRC_ALPHA assume premultiplied colour, matching ImageRenderer's
        // premultiplied upload.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // Four vertices as a strip form two triangles that cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Blending and the attribute arrays are turned off again, so the next GL draw does not
        // inherit them.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }
}
