/*
 * Shared constants: the preferences file name, file extensions and the recordings folder on
 * external storage, whose path ends in a slash so a file name can follow directly.
 */
package xyz.bratedor.mp3recorder.utils;

import android.os.Environment;

public class Include {

    public final static String SETTINGS_PREFERENCES = "xyz.bratedor.mp3recorder_preferences";

    public final static String NOMEDIA = ".nomedia";
    public final static String EXTENSION_MP3 = ".mp3";
    public final static String ROOTPATH = Environment.getExternalStorageDirectory() + "/MyRecorder/";

}
