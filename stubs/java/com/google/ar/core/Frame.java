/* Stand-in for ARCore (a device service, not served by any registry here): only what the app calls. */
package com.google.ar.core;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** One simulated camera frame: every image of the configured database is updated in it. */
public class Frame {
    private final List<AugmentedImage> images;
    private final Camera camera;
    private final boolean displayGeometryChanged;

    Frame(List<AugmentedImage> images, Camera camera, boolean displayGeometryChanged) {
        this.images = images;
        this.camera = camera;
        this.displayGeometryChanged = displayGeometryChanged;
    }

    public Camera getCamera() {
        return camera;
    }

    public LightEstimate getLightEstimate() {
        return new LightEstimate();
    }

    public <T> Collection<T> getUpdatedTrackables(Class<T> type) {
        List<T> updated = new ArrayList<>();
        for (AugmentedImage image : images) {
            if (type.isInstance(image)) {
                updated.add(type.cast(image));
            }
        }
        return updated;
    }

    /** True on the first frame after the session's display geometry was set. */
    public boolean hasDisplayGeometryChanged() {
        return displayGeometryChanged;
    }

    /** The simulated camera image fills the display as it is: the coordinates are copied. */
    public void transformDisplayUvCoords(FloatBuffer uvCoords, FloatBuffer outUvCoords) {
        for (int i = 0; i < uvCoords.limit(); i++) {
            outUvCoords.put(i, uvCoords.get(i));
        }
    }
}
