/* Stand-in for ARCore (a device service, not served by any registry here): only what the app calls. */
package com.google.ar.core;

import java.util.Arrays;

/** The simulated light is neutral: colour correction 1, 1, 1, intensity 1. */
public class LightEstimate {
    public void getColorCorrection(float[] out, int offset) {
        Arrays.fill(out, offset, offset + 4, 1f);
    }
}
