/*
 * Maps a set of bit-flag constants to Android runtime permissions and requests every one that is
 * not yet granted in a single system dialog. requestMultiPermission is the only entry point.
 * checkMulti walks the flags, collects the missing permission names and adds each missing flag
 * into one request code. The activity then receives that sum as the request code in its
 * permission-result callback. From the sum it can tell which permissions were asked for.
 */
package pl.lorriro.plant.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public final class PermissionUtility {

    /**
     * Each flag is a distinct power of two, so any sum of distinct flags decodes back to exactly
     * one set of flags. For example, missing CAMERA and ACCESS_LOCATION give 512 + 8 = 520. With
     * all nine missing the code is 1022. Every sum is even because every flag is even.
     */
    public static final int REQUEST_PERMISSION_READ_EXTERNAL_STORAGE = 2;
    public static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 4;
    public static final int REQUEST_PERMISSION_ACCESS_LOCATION = 8;
    public static final int REQUEST_PERMISSION_CALL_PHONE = 16;
    public static final int REQUEST_PERMISSION_READ_SMS = 32;
    public static final int REQUEST_PERMISSION_READ_CALL_LOG = 64;
    public static final int REQUEST_PERMISSION_WRITE_CALL_LOG = 128;
    public static final int REQUEST_PERMISSION_ACCESS_NETWORK_STATE = 256;
    public static final int REQUEST_PERMISSION_CAMERA = 512;

    private static final String LOG_TAG = "PermUtility";

    private PermissionUtility() {
    }

    /**
     * Sprawdza kilka uprawnień naraz i prosi o wszystkie brakujące w jednym zapytaniu.
     * Każda stała REQUEST_PERMISSION to kolejna potęga dwójki (2, 4, 8, 16 itd.),
     * a kod żądania jest sumą stałych brakujących uprawnień.
     *
     * @param fromActivity aktywność, z której wysyłane jest żądanie
     * @param perms stałe REQUEST_PERMISSION do sprawdzenia
     */

    public static void requestMultiPermission(Activity fromActivity, Integer[] perms) {
        // Callers should list each flag once. A flag that is repeated and missing is added to the
        // request twice and summed twice; for example, CAMERA passed twice gives 1024, which is no
        // longer a plain set of distinct bits.
        checkMulti(fromActivity, perms);
    }

    private static final int ASK_MULTIPLE_PERMISSION_REQUEST_CODE = 1000;

    private static void checkMulti(Activity activity, Integer[] perms) {
        ArrayList<String> listPermissionsNeeded = new ArrayList<>();
        int requestCode = 0;
        // Each element is compared against every constant. A value matching none of them, such as
        // 3, is silently ignored. A null element throws NullPointerException when it is unboxed
        // for the comparison.
        for (Integer perm : perms) {
            // A permission is added only when its flag was passed and checkSelfPermission reports
            // it as not granted. Already granted flags therefore add nothing to either the list or
            // the request code.
            if (perm == REQUEST_PERMISSION_READ_EXTERNAL_STORAGE && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                requestCode += REQUEST_PERMISSION_READ_EXTERNAL_STORAGE;
            }
            if (perm == REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                requestCode += REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE;
            }
            if (perm == REQUEST_PERMISSION_ACCESS_LOCATION && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
                requestCode += REQUEST_PERMISSION_ACCESS_LOCATION;
            }
            if (perm == REQUEST_PERMISSION_CALL_PHONE && ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.CALL_PHONE);
                requestCode += REQUEST_PERMISSION_CALL_PHONE;
            }
            if (perm == REQUEST_PERMISSION_READ_SMS && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_SMS);
                requestCode += REQUEST_PERMISSION_READ_SMS;
            }
            if (perm == REQUEST_PERMISSION_READ_CALL_LOG && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_CALL_LOG);
                requestCode += REQUEST_PERMISSION_READ_CALL_LOG;
            }
            if (perm == REQUEST_PERMISSION_WRITE_CALL_LOG && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.WRITE_CALL_LOG);
                requestCode += REQUEST_PERMISSION_WRITE_CALL_LOG;
            }
            if (perm == REQUEST_PERMISSION_ACCESS_NETWORK_STATE && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);
                requestCode += REQUEST_PERMISSION_ACCESS_NETWORK_STATE;
            }
            if (perm == REQUEST_PERMISSION_CAMERA && ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.CAMERA);
                requestCode += REQUEST_PERMISSION_CAMERA;
            }
        }
        // When nothing is missing, no request is made and only a log line is written, so the
        // activity gets no result callback at all.
        if (!listPermissionsNeeded.isEmpty()) {
            Log.d(LOG_TAG, "" + listPermissionsNeeded.size());
            // The request goes through the platform Activity.requestPermissions. The result
            // arrives at this activity with requestCode set to the sum built above.
            activity.requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                    requestCode);
        } else {
            Log.d(LOG_TAG, listPermissionsNeeded.size() + " = NULLL");
        }
    }

}
