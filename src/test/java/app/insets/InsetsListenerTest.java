/*
 * Checks that InsetsListener consumes the top system inset and lets the DrawerLayout draw only
 * while that inset is non-zero.
 */
package app.insets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.WindowInsets;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InsetsListenerTest {

    /**
     * Applies insets with the given top height through a fresh listener, asserts the returned
     * insets have a top of 0, and reports whether the layout now draws.
     */
    static boolean drawsWith(DrawerLayout layout, int top) {
        WindowInsets insets = new WindowInsets.Builder().setSystemWindowInsets(android.graphics.Insets.of(0, top, 0, 0)).build();
        WindowInsets rest = new InsetsListener(layout).onApplyWindowInsets(layout, insets);
        assertEquals(0, rest.getSystemWindowInsetTop());
        return !layout.willNotDraw();
    }

    @Test
    public void topInsetLetsDrawerDrawStatusBar() {
        DrawerLayout layout = new DrawerLayout(RuntimeEnvironment.getApplication());

        assertTrue(drawsWith(layout, 24));
        // On the same layout a zero top inset turns drawing back off, so the flag follows each new
        // inset rather than staying set.
        assertFalse(drawsWith(layout, 0));
    }
}
