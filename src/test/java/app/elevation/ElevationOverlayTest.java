/*
 * Checks that ElevationOverlay reads its settings from the theme: under Theme_MaterialComponents
 * overlays are enabled, the overlay color is opaque white, the surface color is 0xFF121212, and
 * the density equals the display's.
 */
package app.elevation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;

import com.talbemex.dlsp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ElevationOverlayTest {

    @Test
    public void readsOverlayTheme() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MaterialComponents);
        ElevationOverlay overlay = new ElevationOverlay(context);

        assertTrue(overlay.enabled);
        assertEquals(0xFFFFFFFF, overlay.overlayColor);
        assertEquals(0xFF121212, overlay.surfaceColor);
        // A delta of 0 demands the exact density value.
        assertEquals(context.getResources().getDisplayMetrics().density, overlay.density, 0f);
    }
}
