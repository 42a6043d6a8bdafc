/*
 * A lazily created single instance reports whether the process currently ranks as foreground.
 */
package app.zalvovex;

import android.app.ActivityManager;

/**
 * Whether the app's process is in the foreground.
 */
public class AppState {

    private static AppState instance;

    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    /**
     * "foreground" while the user sees the app, otherwise "background".
     */
    public String getState() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        // Smaller importance values rank higher, so only foreground or above counts; a visible but
        // unfocused process reports background.
        return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                ? "foreground" : "background";
    }
}
