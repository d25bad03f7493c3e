/* Stand-in for ARCore (a device service, not served by any registry here): only what the app calls. */
package com.google.ar.core;

/** A translation with the image's normal (local Y) turned towards the camera (+Z): +90 degrees about X. */
public class Pose {
    private final float x, y, z;

    Pose(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Column-major 4x4 matrix. */
    public void toMatrix(float[] dest, int offset) {
        float[] m = {1, 0, 0, 0, 0, 0, 1, 0, 0, -1, 0, 0, x, y, z, 1};
        System.arraycopy(m, 0, dest, offset, 16);
    }
}
