/*
 * Static helpers over two stores: the shared settings file, which holds the member token, and each
 * activity's own preferences, which hold the permission-denied flags.
 */
package com.seltetor.utils;

import android.app.Activity;
import android.content.Context;

public class Utils {
    /** The app's settings file, shared by its components. */
    public static final String PREFERENCES_NAME = "seltetor";
    /** Stored by the app's sign-in, which is not part of this code. */
    public static final String MEMBER_TOKEN = "MEMBER_TOKEN";

    public static String getMemberToken(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(MEMBER_TOKEN, null);
    }

    public static boolean isLogin(Context context) {
        String token = getMemberToken(context);
        // Both a missing token and an empty string count as not signed in.
        return token != null && !token.isEmpty();
    }

    /**
     * getPreferences is scoped to the activity's class, so these flags can only be read back
     * through the same activity class.
     */
    public static void saveLocationPermissionsDenied(Activity activity, boolean denied) {
        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("LOCATION_PERMISSIONS_DENIED", denied).apply();
    }

    public static void saveBackgroundLocationPermissionsDenied(Activity activity, boolean denied) {
        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("BACKGROUND_LOCATION_PERMISSIONS_DENIED", denied).apply();
    }
}
