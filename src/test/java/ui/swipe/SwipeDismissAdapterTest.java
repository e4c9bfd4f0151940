/*
 * Tests SwipeDismissAdapter's perform action on a material SwipeDismissBehavior. dismiss lays out
 * a 100-pixel-wide view with a forced layout direction, performs the action and returns the view's
 * new left edge, which must be a full width toward the dismissed side, with alpha at 0.
 */
package ui.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SwipeDismissAdapterTest {

    /**
     * The layout direction comes from an override, so RTL is tested without changing the locale.
     */
    static int dismiss(int direction, final int layoutDirection) {
        View view = new View(RuntimeEnvironment.getApplication()) {
            @Override
            public int getLayoutDirection() {
                return layoutDirection;
            }
        };
        view.layout(0, 0, 100, 10);
        SwipeDismissBehavior<View> behavior = new SwipeDismissBehavior<>();
        behavior.setSwipeDirection(direction);
        // Run with null arguments, perform must report that it acted.
        assertTrue(new SwipeDismissAdapter(behavior).perform(view, null));
        assertEquals(0f, view.getAlpha(), 0f);
        // Offset by the 100-pixel width: +100 moves the view off to the right, -100 to the left.
        return view.getLeft();
    }

    @Test
    public void dismissSlidesTowardEnd() {
        assertEquals(100, dismiss(SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END, View.LAYOUT_DIRECTION_LTR));
        assertEquals(-100, dismiss(SwipeDismissBehavior.SWIPE_DIRECTION_END_TO_START, View.LAYOUT_DIRECTION_LTR));
    }

    @Test
    public void rtlReversesDismiss() {
        // In RTL the start edge is on the right, so start-to-end moves left and end-to-start
        // right.
        assertEquals(-100, dismiss(SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END, View.LAYOUT_DIRECTION_RTL));
        assertEquals(100, dismiss(SwipeDismissBehavior.SWIPE_DIRECTION_END_TO_START, View.LAYOUT_DIRECTION_RTL));
    }
}
