package com.talbemex.dis.internal.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;

import com.talbemex.dlsp.R;

import progress.ProgressTarget;

/**
 * SpinnerView draws four short lines around its center. setProgress
 * moves the view down by a share of its size.
 */
public class SpinnerView extends View implements ProgressTarget {
    public Path path;
    public final Paint paint;
    public int size;
    public float offset = 0;
    public float progress = 0;

    public SpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        path = new Path();
        paint = new Paint();

        color = context.getResources().getColor(R.color.dis_spinner);
    }

    @Override
    public void setProgress(int progress) {
        // The incoming value is read as a percentage; 50 becomes 0.5.
        this.progress = progress/100f;
        // The stored fraction is used, as in onLayout, so 50 on a size of 200 gives an offset of
        // 100.
        offset = size * this.progress;
        updatePath();
    }

    public final void updatePath() {
        Context context = getContext();

        // Two density-independent pixels, rounded to the nearest whole pixel.
        int strokeWidth = (int)(2 * context.getResources().getDisplayMetrics().density + 0.5f);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);

        int w = getWidth();
        int h = getHeight();
        int x = w >> 1;
        int y = h >> 1;

        int minWH = w > h ? h : w;

        // Integer division happens before the float conversion, so a 100-pixel side gives a radius
        // of 8, not 8.33.
        float radius = minWH / 12;
        // Each arm is a tenth of the shorter side, starting at the inner radius; 100 pixels gives
        // arms from 8 to 18 out from the center.
        float armLength = minWH / 10f;

        // A fresh path is built on each call, so earlier arms never pile up.
        path = null;
        path = new Path();
        path.moveTo(x, y - radius);
        path.lineTo(x, y - radius - armLength);
        path.moveTo(x, y + radius);
        path.lineTo(x, y + radius + armLength);
        path.moveTo(x - radius, y);
        path.lineTo(x - radius - armLength, y);
        path.moveTo(x + radius, y);
        path.lineTo(x + radius + armLength, y);

        setX(getX() + 0);
        // The offset is added to the laid-out top, not the current Y, so repeated calls keep the
        // view at the same spot.
        setY(getTop() + this.offset);
        invalidate();
    }

    public int color;

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Transparent with OVERLAY leaves the existing pixels as they are.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.OVERLAY);
        canvas.drawPath(path, paint);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Sizes are recomputed only when the bounds change; otherwise the path stays as it was.
        if (changed) {
            int width = right - left;
            int height = bottom - top;
            width = width / 2;
            height = height / 2;

            int newSize = 0;
            if (height != 0) {
                newSize = 2 * height;
            } else {
                // With a zero height the size falls back to twice the top edge.
                newSize = 2 * top;
            }

            size = newSize;
            // A stored progress is applied again to the new size, so a change in layout keeps the
            // same share.
            if (progress != 0) {
                offset = newSize * progress;
            }
            updatePath();
        }
    }
}
