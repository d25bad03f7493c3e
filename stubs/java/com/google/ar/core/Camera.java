/* Stand-in for ARCore (a device service, not served by any registry here): only what the app calls. */
package com.google.ar.core;

import android.opengl.Matrix;

/** A camera at the origin looking down -Z with a 60 degree vertical field of view, always tracking. */
public class Camera {
    private final float aspect;

    Camera(float aspect) {
        this.aspect = aspect;
    }

    public TrackingState getTrackingState() {
        return TrackingState.TRACKING;
    }

    public void getViewMatrix(float[] out, int offset) {
        Matrix.setIdentityM(out, offset);
    }

    public void getProjectionMatrix(float[] out, int offset, float near, float far) {
        Matrix.perspectiveM(out, offset, 60f, aspect, near, far);
    }
}
