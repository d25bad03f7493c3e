package com.zalvavan.Facta.Framework.Helper;

import android.app.Activity;
import android.view.WindowManager;

import com.google.ar.core.TrackingState;

/** Keeps the screen on while the camera tracks and lets it lock otherwise. */
public class TrackingStateHelper {
    private final Activity activity;
    private TrackingState previous;

    public TrackingStateHelper(Activity activity) {
        this.activity = activity;
    }

    /** Changes the window flag, on the UI thread, only when the state differs from the last one. */
    public void updateKeepScreenOnFlag(TrackingState state) {
        if (state == previous) {
            return;
        }
        previous = state;
        activity.runOnUiThread(() -> {
            if (state == TrackingState.TRACKING) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }
}
