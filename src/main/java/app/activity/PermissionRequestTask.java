/*
 * Reports the current grant state of permissions to an activity without prompting anyone. run
 * checks each permission against the activity's own package and passes the results, in the same
 * order as the input, to the activity's permission-result callback.
 */
package app.activity;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

public class PermissionRequestTask implements Runnable {
    public final String[] permissions;
    public final Activity activity;
    public final int requestCode;

    public PermissionRequestTask(String[] permissions, Activity activity, int requestCode) {
        this.permissions = permissions;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public void run() {
        // The activity must implement ActivityCompat.OnRequestPermissionsResultCallback, or the
        // final cast throws ClassCastException; an empty array yields an empty result.
        int[] grantResults = new int[permissions.length];

        PackageManager packageManager = activity.getPackageManager();
        String packageName = activity.getPackageName();

        for (int i = 0, l = permissions.length; i < l; i++) {
            grantResults[i] = packageManager.checkPermission(permissions[i], packageName);
        }

        ((ActivityCompat.OnRequestPermissionsResultCallback) activity).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
