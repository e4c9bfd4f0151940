package app.elevation;

import android.content.Context;

import com.talbemex.dlsp.R;

import app.theme.ThemeUtils;
import app.util.JsonFields;

/**
 * Reads the theme values used for the elevation overlay on the surface color.
 */
public class ElevationOverlay {

    // Theme values used to calculate the overlay color.
    public final int overlayColor;
    public final int surfaceColor;
    public final float density;

    // Whether the theme enables the elevation overlay
    public final boolean enabled;

    /**
     * Missing theme attributes fall back to false and to color 0.
     */
    public ElevationOverlay(Context context) {
        // Retrieve the necessary information from the theme elevation attributes
        this.enabled =
                ThemeUtils.resolveBoolean(context, R.attr.elevationOverlayEnabled, false);
        this.overlayColor =
                JsonFields.resolveColor(context, R.attr.elevationOverlayColor, 0);
        this.surfaceColor = JsonFields.resolveColor(context, R.attr.colorSurface, 0);
        // Density is read here so overlay calculations can convert elevation in dp to pixels.
        this.density = context.getResources().getDisplayMetrics().density;
    }
}
