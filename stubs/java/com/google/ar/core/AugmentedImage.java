/* Stand-in for ARCore (a device service, not served by any registry here): only what the app calls. */
package com.google.ar.core;

/** One image of the configured database, seen by the simulated camera and always tracked. */
public class AugmentedImage {
    private final int index;
    private final String name;
    private final float extentX, extentZ;
    private final Pose centerPose;

    AugmentedImage(int index, String name, float extentX, float extentZ) {
        this.index = index;
        this.name = name;
        this.extentX = extentX;
        this.extentZ = extentZ;
        // Side by side, 0.15 apart, half a metre in front of the camera.
        this.centerPose = new Pose(0.15f * index, 0f, -0.5f);
    }

    public TrackingState getTrackingState() {
        return TrackingState.TRACKING;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public float getExtentX() {
        return extentX;
    }

    public float getExtentZ() {
        return extentZ;
    }

    public Pose getCenterPose() {
        return centerPose;
    }

    public Anchor createAnchor(Pose pose) {
        return new Anchor(pose);
    }
}
