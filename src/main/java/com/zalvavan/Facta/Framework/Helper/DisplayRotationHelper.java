/*
 * Pushes the default display's rotation and the surface size to an ARCore session whenever either
 * changes. The display listener (registered from onResume until onPause) and onSurfaceChanged only
 * set a flag. updateSessionIfNeeded, called each frame, clears the flag and sends the geometry.
 * The fields are volatile because they are set and read on different threads.
 */
package com.zalvavan.Facta.Framework.Helper;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import com.google.ar.core.Session;

/** Tells the session the display's rotation and the surface size whenever either changed. */
public class DisplayRotationHelper {
    private final DisplayManager displayManager;
    private final Display display;
    /**
     * The flag starts true so the first update always sends the geometry.
     */
    private volatile boolean changed = true;
    private volatile int width, height;
    private final DisplayManager.DisplayListener listener = new DisplayManager.DisplayListener() {
        @Override public void onDisplayAdded(int displayId) {
        }

        @Override public void onDisplayRemoved(int displayId) {
        }

        @Override public void onDisplayChanged(int displayId) {
            changed = true;
        }
    };

    public DisplayRotationHelper(Context context) {
        displayManager = context.getSystemService(DisplayManager.class);
        display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
    }

    public void onResume() {
        // A null handler delivers callbacks on the looper of the thread that calls onResume.
        displayManager.registerDisplayListener(listener, null);
        // The flag is set again on resume because no listener ran while paused, so a rotation in
        // that time would otherwise be missed.
        changed = true;
    }

    public void onPause() {
        displayManager.unregisterDisplayListener(listener);
    }

    public void onSurfaceChanged(int width, int height) {
        this.width = width;
        this.height = height;
        changed = true;
    }

    public void updateSessionIfNeeded(Session session) {
        if (changed) {
            // The flag is cleared before the call, so a change during setDisplayGeometry sets it
            // again and is applied on the next frame.
            changed = false;
            session.setDisplayGeometry(display.getRotation(), width, height);
        }
    }
}
