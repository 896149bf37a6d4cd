/*
 * Both methods branch on the same API level 30 check, so what is requested matches what
 * hasStoragePermission later tests; callers pass two request codes and tell the answers apart by
 * which one returns.
 */
package utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

/**
 * Storage access: all-files access from Android 11 on (asked on its settings screen, answered in
 * onActivityResult), the read and write permissions before (answered in
 * onRequestPermissionsResult).
 */
public class PermissionUtils {

    public static boolean hasStoragePermission(Context context) {
        // Environment.isExternalStorageManager reflects the all-files switch; the read and write
        // permissions are not checked on this branch.
        if (Build.VERSION.SDK_INT >= 30) {
            return Environment.isExternalStorageManager();
        }
        // Below 30 both permissions must be granted; one alone counts as no access.
        return context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestStoragePermission(Activity activity, int permissionRequest, int settingsRequest) {
        if (Build.VERSION.SDK_INT >= 30) {
            // The package URI opens the all-files switch for this app itself.
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, settingsRequest);
        } else {
            activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
        }
    }
}
