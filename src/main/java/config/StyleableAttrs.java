package config;

import com.talbemex.dlsp.R;

/**
 * Attribute ids of the detector view's declare-styleable. The view reads them by position, so the
 * attribute names keep that order.
 */
public class StyleableAttrs {
    public static final int[] detectorAttrs = R.styleable.DMSDetectorView;
}
