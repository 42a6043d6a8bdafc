/*
 * A lazily created singleton that holds the system display density and uses it to turn dp into
 * pixels.
 */
package app.common;

import android.content.res.Resources;

/**
 * The screen's density.
 */
public class DisplayInfo {

    private static DisplayInfo instance;

    private final float density;

    private DisplayInfo() {
        density = Resources.getSystem().getDisplayMetrics().density;
    }

    public static synchronized DisplayInfo getInstance() {
        if (instance == null) {
            instance = new DisplayInfo();
        }
        return instance;
    }

    public float dpToPx(float dp) {
        // The result is not rounded: 16 dp at density 2.75 gives 44.0 pixels.
        return dp * density;
    }
}
