/*
 * Orders SizeByArea sizes by pixel count, largest first. For example, 1920x1080 sorts before
 * 1280x720 because the result is negative.
 */
package camera.kb;

import android.graphics.Point;

import java.util.Comparator;

public class PixelCountComparator implements Comparator {

	@Override
	public int compare(Object obj1, Object obj2) {
		SizeByArea s1 = (SizeByArea) obj1;
		SizeByArea s2 = (SizeByArea) obj2;
		return (s2.x * s2.y) - (s1.x * s1.y);
	}
}
