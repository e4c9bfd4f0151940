package app.insets;

import android.view.View;
import android.view.WindowInsets;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Stores the window insets on the DrawerLayout and lets it draw the status bar
 * background when there is a top inset.
 */
public class InsetsListener implements View.OnApplyWindowInsetsListener {

    public InsetsListener(DrawerLayout drawerLayout) {
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        // The cast assumes this listener is only installed on a DrawerLayout, whatever layout the
        // constructor was given.
        DrawerLayout layout = (DrawerLayout) v;
        int inset = insets.getSystemWindowInsetTop();
        boolean draw = (inset > 0);
        layout.setChildInsets(insets, draw);
        layout.setWillNotDraw(
                ! draw && (layout.getBackground() == null));
        layout.requestLayout();
        // Consumes the system window insets, so child views do not receive them as well.
        return insets.consumeSystemWindowInsets();
    }

}
