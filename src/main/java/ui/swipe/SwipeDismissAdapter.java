/*
 * An accessibility command that dismisses a view the way a finished swipe would. When the
 * SwipeDismissBehavior allows it, the view is moved one full width sideways and made transparent,
 * and the method returns true; otherwise it returns false.
 */
package ui.swipe;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityViewCommand;

import com.google.android.material.behavior.SwipeDismissBehavior;

import java.lang.reflect.Field;

public class SwipeDismissAdapter implements AccessibilityViewCommand {
    public final SwipeDismissBehavior behavior;

    public SwipeDismissAdapter(SwipeDismissBehavior behavior) {
        this.behavior = behavior;
    }

    @Override
    public boolean perform(View view, AccessibilityViewCommand.CommandArguments arguments) {
        if (this.behavior.canSwipeDismissView(view)) {
            boolean rtl = view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            // The swipe direction is package-private in the behavior.
            int swipeDirection;
            try {
                Field direction = SwipeDismissBehavior.class.getDeclaredField("swipeDirection");
                direction.setAccessible(true);
                swipeDirection = direction.getInt(this.behavior);
            } catch (ReflectiveOperationException e) {
                // If the reflective read fails, it is rethrown unchecked rather than letting the
                // command quietly do nothing.
                throw new IllegalStateException(e);
            }
            // The view moves left when the swipe runs start-to-end in RTL or end-to-start in LTR;
            // for example, a 300-pixel view in LTR with end-to-start is moved by -300.
            boolean reverse = (swipeDirection == SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END && rtl)
                    || (swipeDirection == SwipeDismissBehavior.SWIPE_DIRECTION_END_TO_START && !rtl);
            int width = view.getWidth();
            if (reverse) {
                width = -width;
            }
            ViewCompat.offsetLeftAndRight(view, width);
            // Zero alpha hides the view, but it keeps its place in the layout.
            view.setAlpha(0.0f);
            return true;
        }
        return false;
    }
}
