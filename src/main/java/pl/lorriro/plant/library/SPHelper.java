/*
 * Static helpers that read the app's version name from the package manager and the Android release
 * and phone model from Build; none of them keeps state.
 */
package pl.lorriro.plant.library;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

/**
 * Device and app facts sent with every request and shown on the screens.
 */
public class SPHelper {
    private static final String LOG_TAG = "SPHelper";

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "getAppVersionName: " + e.getMessage());
            return "";
        }
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }
}
