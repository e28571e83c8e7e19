/*
 * Static helpers for the time display, a check for a running service, and making the recordings
 * folder.
 */
package xyz.bratedor.mp3recorder.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;
import java.util.Locale;

public class Tools {

    // Formats milliseconds as HH:MM:SS
    public static String msecToString(long msec) {
        long seconds = msec / 1000;
        // For example, 3723000 ms is 3723 s, shown as 01:02:03. Hours never wrap, and Locale.US
        // keeps the digits ASCII.
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    // Whether a service of the given class name is among the running services
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(className)) return true;
        }
        return false;
    }

    // Makes the folder when it is missing
    public static boolean isFolderExists(String path) {
        File folder = new File(path);
        // Returns true as soon as the path exists. Otherwise it returns the result of mkdirs,
        // which also makes any missing parents.
        return folder.exists() || folder.mkdirs();
    }
}
