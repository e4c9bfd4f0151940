/*
 * Each Entry pairs a reported request with a Bounds built from its region points; Bounds gives the
 * box's edges, its center and an inclusive contains test.
 */
package region;

import android.graphics.Point;

import app.request.ScanRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests already reported in a frame, with the bounds they were read in.
 */
public class RegionTracker {

    public final List<Entry> entries = new ArrayList<>();

    public static class Entry {
        public final ScanRequest request;
        public final Bounds bounds;

        public Entry(ScanRequest request, Bounds bounds) {
            this.request = request;
            this.bounds = bounds;
        }
    }

    /**
     * Bounding box of a region's points.
     */
    public static class Bounds {
        public final int left, top, right, bottom;
        public final Point center;

        public Bounds(List<Point> points) {
            // Starting from opposite extremes lets the first point set every edge; with no points,
            // left stays MAX_VALUE and right MIN_VALUE, so contains is false everywhere.
            int l = Integer.MAX_VALUE, t = Integer.MAX_VALUE, r = Integer.MIN_VALUE, b = Integer.MIN_VALUE;
            for (Point p : points) {
                l = Math.min(l, p.x);
                t = Math.min(t, p.y);
                r = Math.max(r, p.x);
                b = Math.max(b, p.y);
            }
            left = l;
            top = t;
            right = r;
            bottom = b;
            // Integer division rounds toward zero: points spanning (0,0) to (3,5) give center
            // (1,2).
            center = new Point((l + r) / 2, (t + b) / 2);
        }

        public boolean contains(Point p) {
            return p.x >= left && p.x <= right && p.y >= top && p.y <= bottom;
        }
    }
}
