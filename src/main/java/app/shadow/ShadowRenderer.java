package app.shadow;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import androidx.core.graphics.ColorUtils;

/**
 * Holds the paints and gradient data used to draw shadows.
 */
public class ShadowRenderer {

	/**
	 * Arrays pair by index: shadowColors with shadowPositions, and glowColors with glowPositions.
	 * Glow repeats stop 0, so its first two colors start at the same point.
	 */
	public static final int[] shadowColors = new int[3], glowColors = new int[4];
	public static final float[] shadowPositions = { 0f, 0.5f, 1f },
						 	glowPositions = { 0f, 0f, 0.5f, 1f };
	public int color;
	public int glowColor;
	public int blurColor;

	public final Path path1 = new Path();
	public Paint colorPaint = new Paint();

	public final Paint shadowPaint = new Paint();
	public final Paint pathPaint;
	public final Paint blurPaint;

	/**
	 * setBaseColor runs before pathPaint is assigned, so it may touch only the color fields and
	 * shadowPaint.
	 */
	public ShadowRenderer() {
		setBaseColor(Color.BLACK);
		colorPaint.setColor(Color.TRANSPARENT);
		pathPaint = new Paint(Paint.DITHER_FLAG);
		pathPaint.setStyle(Paint.Style.FILL);
		// The copy takes pathPaint's dither flag and fill style, so both must be set before this
		// line.
		blurPaint = new Paint(pathPaint);
	}

	// Derives the shadow shades from the base color at fixed alpha levels.
	public void setBaseColor(int c) {
		color = ColorUtils.setAlphaComponent(c, 68);
		glowColor = ColorUtils.setAlphaComponent(c, 20);
		blurColor = ColorUtils.setAlphaComponent(c, 0);
		shadowPaint.setColor(color);
	}
}
