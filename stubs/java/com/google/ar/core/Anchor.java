/* Stand-in for ARCore (a device service, not served by any registry here): only what the app calls. */
package com.google.ar.core;

public class Anchor {
    private final Pose pose;

    Anchor(Pose pose) {
        this.pose = pose;
    }

    public Pose getPose() {
        return pose;
    }
}
