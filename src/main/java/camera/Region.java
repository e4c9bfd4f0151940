package camera;

import android.graphics.Point;

import java.util.List;

/**
 * Outline of a read, as points.
 */
public class Region {

    public final List<Point> points;

    /**
     * The list is stored as passed, not copied, so later changes to it show here.
     */
    public Region(List<Point> points) {
        this.points = points;
    }
}
