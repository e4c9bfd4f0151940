/*
 * Checks that clicking an AccessibilitySpan makes its host node perform the span's action, passing
 * a bundle with the span's id, through a host node that only records the call.
 */
package app.accessibility;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccessibilitySpanTest {

    @Test
    public void clickPerformsActionWithSpanId() {
        final Bundle[] performed = new Bundle[1];
        final int[] action = new int[1];
        AccessibilityNodeInfoCompat host = new AccessibilityNodeInfoCompat(AccessibilityNodeInfo.obtain()) {
            @Override
            public boolean performAction(int id, Bundle arguments) {
                action[0] = id;
                performed[0] = arguments;
                return true;
            }
        };

        // The span is built with id 7, the host and action id 42, and the test reads 42 back as
        // the action and 7 from the bundle.
        new AccessibilitySpan(7, host, 42).onClick(null);

        assertEquals(42, action[0]);
        assertEquals(7, performed[0].getInt("ACCESSIBILITY_CLICKABLE_SPAN_ID"));
    }
}
