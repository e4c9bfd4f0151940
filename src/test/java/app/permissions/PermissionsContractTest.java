/*
 * Exercises PermissionsContract: a synchronous result is given only once every requested
 * permission is granted, and parseResult turns the grant array into a map of booleans per
 * permission, or an empty map when the result code is not OK.
 */
package app.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionsContractTest {

    @Test
    public void grantedPermissionsSkipTheRequest() {
        Application application = RuntimeEnvironment.getApplication();
        PermissionsContract contract = new PermissionsContract();
        String[] both = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);

        // Only camera is granted, so there is no synchronous result and the request would have to
        // run.
        assertNull(contract.getSynchronousResult(application, both));
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With both granted the result maps each permission to true.
        Map<String, Boolean> granted = (Map<String, Boolean>) contract.getSynchronousResult(application, both).getValue();
        assertEquals(Boolean.TRUE, granted.get(Manifest.permission.CAMERA));
        assertEquals(Boolean.TRUE, granted.get(Manifest.permission.RECORD_AUDIO));

        Intent result = contract.createIntent(application, both)
                .putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS", new int[] {0, -1});
        // -1 is RESULT_OK and yields per-permission values; 0 is RESULT_CANCELED and yields an
        // empty map.
        assertEquals(Boolean.FALSE, ((Map<?, ?>) contract.parseResult(-1, result)).get(Manifest.permission.RECORD_AUDIO));
        assertEquals(Collections.emptyMap(), contract.parseResult(0, result));
    }
}
