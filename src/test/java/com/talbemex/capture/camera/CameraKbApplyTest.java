/*
 * Checks that the KB rule matching this device's model is applied to a real Camera1 parameter set
 * through CameraController.adjustParameters. The KB is placed in the LicenseManager store, a
 * CameraController is built on Camera1, and its wrapper's worker thread is stopped at once because
 * only the parameter logic is exercised.
 */
package com.talbemex.capture.camera;

import static org.junit.Assert.assertEquals;

import android.hardware.Camera;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.talbemex.dms.internal.SdkInitProvider;

import app.scanner.LicenseManager;

@RunWith(RobolectricTestRunner.class)
public class CameraKbApplyTest {

    /** The CameraKbJson rule for this model reaches the camera: preview size, no continuous focus, IPP off, extra parameters. */
    @Test
    public void adjustParametersAppliesTheRule() {
        // Sets up the provider that holds the application Context before the controller needs it.
        Robolectric.setupContentProvider(SdkInitProvider.class);
        // A fresh LicenseManager is created so the KB string assigned next is the one read.
        LicenseManager.instance = null;
        LicenseManager.getInstance().store.key = "{\"rules\":[{\"ruleName\":\"Default\",\"actions\":[{\"action\":\"set\","
                + "\"parameters\":{\"width\":\"640\",\"height\":\"480\"}}]},{\"ruleName\":\"Mine\",\"modelName\":{\"regex\":\""
                + Build.MODEL + "\"},\"actions\":[{\"action\":\"set\",\"parameters\":{\"width\":\"1280\",\"height\":\"720\","
                + "\"limited\":\"true\",\"postProcessing\":\"off\",\"settings\":\"zsl=off;iso=100\"}}]}]}";
        // The wrapper singleton is cleared so the controller creates its own CameraWrapper.
        CameraWrapperBase.instance = null;
        CameraController controller = new CameraController(CameraController.CameraApi.Camera1, null, null, null, null, null, null, null);
        ((CameraWrapper) CameraWrapperBase.instance).worker.quit();

        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        // The offered preview sizes include the rule's 1280x720, and the focus and ipp values
        // offer both the mode to leave and the one to pick.
        parameters.set("preview-size-values", "1920x1080,1280x720,640x480");
        parameters.set("focus-mode-values", "auto,continuous-picture");
        parameters.set("ipp", "ldc");
        parameters.set("ipp-values", "ldc,off");
        controller.adjustParameters(0, parameters);
        camera.release();

        assertEquals(1280, parameters.getPreviewSize().width);
        assertEquals(720, parameters.getPreviewSize().height);
        assertEquals("auto", parameters.getFocusMode());
        assertEquals("off", parameters.get("ipp"));
        assertEquals("off", parameters.get("zsl"));
        assertEquals("100", parameters.get("iso"));
        // The String overload keeps the existing entries and appends the rule's settings with ';'
        // as the separator.
        assertEquals("a=b;zsl=off;iso=100", controller.adjustParameters(0, "a=b"));
    }
}
