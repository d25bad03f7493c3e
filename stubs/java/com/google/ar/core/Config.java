/* Stand-in for ARCore (a device service, not served by any registry here): only what the app calls. */
package com.google.ar.core;

public class Config {
    public enum FocusMode { FIXED, AUTO }

    private AugmentedImageDatabase augmentedImageDatabase;

    public Config(Session session) {
    }

    /** The simulated camera has nothing to focus: the mode is accepted and ignored. */
    public Config setFocusMode(FocusMode focusMode) {
        return this;
    }

    public Config setAugmentedImageDatabase(AugmentedImageDatabase database) {
        augmentedImageDatabase = database;
        return this;
    }

    AugmentedImageDatabase getAugmentedImageDatabase() {
        return augmentedImageDatabase;
    }
}
