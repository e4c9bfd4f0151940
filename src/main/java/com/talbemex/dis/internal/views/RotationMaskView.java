/*
 * Computes a clip rectangle for a black view whose alpha starts at zero. On each layout the unit
 * square is turned about its center against the display rotation, then scaled to the view's width
 * and height into clipRect. The matrix and rotatedBounds are reused across layouts rather than
 * reallocated, and a paint with the CLEAR transfer mode is prepared alongside.
 */
package com.talbemex.dis.internal.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

@SuppressWarnings("unused")
public class RotationMaskView extends View {

    public Paint clearPaint;
    public Rect clipRect;
    public RectF unitBounds;
    public RectF rotatedBounds;
    public Matrix rotation;

    public RotationMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.clearPaint = new Paint();
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setAlpha(0);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        this.clipRect = new Rect();
        unitBounds = new RectF(0, 0, 1, 1);

        setBackgroundColor(Color.BLACK);
        // Alpha 0 keeps the view laid out and measured while nothing of it shows.
        setAlpha(0f);

        rotatedBounds = new RectF();
        rotation = new Matrix();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int viewWidth = getWidth();
        int viewHeight = getHeight();

        // Rotate the unit rectangle against the display rotation before scaling it to the view
        RectF bounds = unitBounds;
        // The context must be an Activity or this cast throws; getRotation gives 0 to 3 quarter
        // turns, so angle is 0, -90, -180 or -270.
        int orientation = ((Activity)getContext()).getWindowManager().getDefaultDisplay().getRotation();
        int angle = -orientation * 90;
        if (angle != 0) {
            rotation.setRotate(angle, .5f, .5f);
            rotation.mapRect(rotatedBounds, unitBounds);
            bounds = rotatedBounds;
        }

        // The int casts truncate: with bounds 0..1 on a 400 by 300 view, clipRect becomes 0, 0,
        // 400, 300.
        clipRect.left = (int)(viewWidth * bounds.left);
        clipRect.top = (int)(viewHeight * bounds.top);
        clipRect.right = (int)(viewWidth * bounds.right);
        clipRect.bottom = (int)(viewHeight * bounds.bottom);
    }
}
