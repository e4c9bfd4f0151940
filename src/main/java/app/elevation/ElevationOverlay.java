package app.elevation;

import android.content.Context;

import com.talbemex.dlsp.R;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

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
                MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false);
        this.overlayColor =
                MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0);
        this.surfaceColor = MaterialColors.getColor(context, R.attr.colorSurface, 0);
        // Density is read here so overlay calculations can convert elevation in dp to pixels.
        this.density = context.getResources().getDisplayMetrics().density;
    }
}
