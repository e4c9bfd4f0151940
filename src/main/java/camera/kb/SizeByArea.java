/*
 * A Point whose natural order is ascending pixel area, the reverse of PixelCountComparator.
 * compareTo accepts any Point.
 */
package camera.kb;

import android.graphics.Point;

public class SizeByArea extends Point implements Comparable {

	public SizeByArea(int w, int h) {
		super();
		set(w,h);
	}

	@Override
	public int compareTo(Object obj) {
		Point s2 = (Point) obj;
		return (x*y) - (s2.x*s2.y);
	}
}
