/* Stand-in for ARCore (a device service, not served by any registry here): only what the app calls. */
package com.google.ar.core;

import android.content.Context;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A simulated, deterministic camera: while resumed, every update() is a frame in which the camera
 * tracks and sees every image of the configured database.
 */
public class Session {
    private volatile List<AugmentedImage> images = Collections.emptyList();
    private volatile boolean resumed;
    private volatile boolean displayGeometryChanged = true;
    private volatile float aspect = 1f;

    public Session(Context context) throws UnavailableArcoreNotInstalledException, UnavailableApkTooOldException,
            UnavailableSdkTooOldException, UnavailableDeviceNotCompatibleException {
    }

    public void configure(Config config) {
        AugmentedImageDatabase database = config.getAugmentedImageDatabase();
        images = database == null ? Collections.emptyList() : new ArrayList<>(database.images);
    }

    public void resume() throws CameraNotAvailableException {
        resumed = true;
    }

    public void pause() {
        resumed = false;
    }

    public void close() {
        resumed = false;
    }

    /** The simulated camera fills no texture. */
    public void setCameraTextureName(int textureId) {
    }

    public void setDisplayGeometry(int rotation, int widthPx, int heightPx) {
        aspect = heightPx > 0 ? (float) widthPx / heightPx : 1f;
        displayGeometryChanged = true;
    }

    public Frame update() throws CameraNotAvailableException {
        if (!resumed) {
            throw new IllegalStateException("session is not resumed");
        }
        Frame frame = new Frame(images, new Camera(aspect), displayGeometryChanged);
        displayGeometryChanged = false;
        return frame;
    }
}
