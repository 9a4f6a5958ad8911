package com.calridor.Utilities;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The shared preferences file that the app names once at start and every part then reads.
 */
public class PreferencesUtil {
    private static String sDefaultPreferenceName;

    public static void setDefaultPreferenceName(String name) {
        sDefaultPreferenceName = name;
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(sDefaultPreferenceName, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }
}
