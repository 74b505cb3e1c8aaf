/*
 * Gates a feature on one runtime permission: both public methods pass their permission to one
 * helper, which answers true at once when it is already granted and otherwise starts the system
 * request and answers false. The caller then carries on in its permission-result callback under
 * the same request code.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permission checks: true when granted, otherwise the permission is requested with the
 * given code and false is returned.
 */
public class PermissionUtils {

    public static boolean checkAudioPermission(Activity activity, int requestCode) {
        return check(activity, Manifest.permission.RECORD_AUDIO, requestCode);
    }

    public static boolean checkStoragePermission(Activity activity, int requestCode) {
        return check(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode);
    }

    private static boolean check(Activity activity, String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }
}
