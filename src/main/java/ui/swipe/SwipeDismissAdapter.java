package ui.swipe;

import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;

import g0.o_2;
import g0.q_2;

import app.accessibility.d_2;

import java.util.Objects;
import java.util.WeakHashMap;

public class SwipeDismissAdapter implements d_2 {
    public final SwipeDismissBehavior behavior;

    public SwipeDismissAdapter(SwipeDismissBehavior behavior) {
        this.behavior = behavior;
    }

    @Override
    public boolean a(View view, d_2.a_2 listener) {
        if (this.behavior.s(view)) {
            WeakHashMap<View, q_2> orig = o_2.a_4;
            // Layout direction 1 is right-to-left.
            boolean rtl = view.getLayoutDirection() == 1;
            int i = this.behavior.c;
            // The slide goes toward negative x when the swipe mode is 0 under RTL or 1 under LTR,
            // so the view leaves on the side matching its swipe direction.
            boolean reverse = (i == 0 && rtl) || (i == 1 && !rtl);
            int width = view.getWidth();
            if (reverse) {
                width = -width;
            }
            o_2.m(view, width);
            view.setAlpha(0.0f);
            Objects.requireNonNull(this.behavior);
            return true;
        }
        return false;
    }
}
