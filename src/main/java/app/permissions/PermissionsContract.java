/*
 * Implements an activity-result contract for asking for several runtime permissions at once,
 * taking a String array as input and producing a map from permission name to a Boolean grant flag.
 * createIntent packs the names into a request intent. getSynchronousResult skips the launch when
 * every permission is already held. parseResult turns the returned names and grant codes into the
 * map.
 */
package app.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Collections;
import java.util.HashMap;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.collection.SimpleArrayMap;

public final class PermissionsContract extends ActivityResultContract {
    @Override
    public Intent createIntent(Context context, Object obj) {
        String[] permissions = (String[]) obj;
        return new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS").putExtra("androidx.activity.result.contract.extra.PERMISSIONS", permissions);
    }

    @Override
    public ActivityResultContract.SynchronousResult getSynchronousResult(Context context, Object obj) {
        String[] permissions = (String[]) obj;
        boolean allGranted = true;
        // A null or empty request is answered at once with an empty map, so nothing is launched.
        if (permissions == null || permissions.length == 0) {
            return new ActivityResultContract.SynchronousResult<>(Collections.emptyMap());
        }
        // Each permission is checked on its own; for example, CAMERA held and RECORD_AUDIO not
        // held records true and false and makes allGranted false.
        SimpleArrayMap grantResults = new androidx.collection.ArrayMap<>();
        int length = permissions.length;
        for (int i = 0; i < length; i++) {
            String permission = permissions[i];
            boolean granted = androidx.core.content.ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
            grantResults.put(permission, Boolean.valueOf(granted));
            if (!granted) {
                allGranted = false;
            }
        }
        if (allGranted) {
            return new ActivityResultContract.SynchronousResult<>(grantResults);
        }
        // Returning null means there is no synchronous answer, so the framework launches the
        // intent from createIntent instead.
        return null;
    }

    @Override
    public Object parseResult(int resultCode, Intent intent) {
        // A cancelled result, a missing intent or missing extras all give an empty map rather than
        // null.
        if (resultCode != Activity.RESULT_OK) {
            return Collections.emptyMap();
        }
        if (intent == null) {
            return Collections.emptyMap();
        }
        String[] stringArrayExtra = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        int[] intArrayExtra = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        if (intArrayExtra == null || stringArrayExtra == null) {
            return Collections.emptyMap();
        }
        HashMap resultMap = new HashMap();
        int length = stringArrayExtra.length;
        // Names and grant codes are paired by index, so grant code i belongs to name i.
        for (int i2 = 0; i2 < length; i2++) {
            resultMap.put(stringArrayExtra[i2], Boolean.valueOf(intArrayExtra[i2] == PackageManager.PERMISSION_GRANTED));
        }
        return resultMap;
    }
}
