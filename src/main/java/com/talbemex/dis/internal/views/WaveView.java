package com.talbemex.dis.internal.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * A stroked white circle that grows from the center and fades out; the animator is built here and
 * must be started by the owner, and a size change keeps a started one running.
 */
@SuppressWarnings("WeakerAccess")
class WaveView extends View {

    public final Paint paint;
    public Animator animator;
    public float maxRadius;
    public float radius;
    public final PointF center;

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics()));
        paint.setStyle(Paint.Style.STROKE);
        center = new PointF();
    }

    @Override
    public void onDetachedFromWindow() {
        // Cancelling stops the infinite animator from posting invalidations to a view that is no
        // longer attached.
        if (animator != null) animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(center.x, center.y, radius, paint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {

        center.set(w/2f, h/2f);
        // Subtracting the stroke width keeps the full stroke inside the view's shorter side.
        maxRadius = Math.min(w, h)/2f - paint.getStrokeWidth();
        // A new animator is built on every size change; a started old one is cancelled and the new
        // one started in its place, so only one posts redraws and detach cancels that one.
        boolean started = animator != null && animator.isStarted();
        if (started) animator.cancel();
        ValueAnimator waveAnimator = ValueAnimator.ofFloat(0, maxRadius);

        // The circle grows to maxRadius and fades out as it does
        waveAnimator.addUpdateListener(valueAnimator -> {
            float current = (Float) valueAnimator.getAnimatedValue();
            radius = current;

            // Alpha falls with the square of progress: at half the radius 255 - 255*0.25 = 191,
            // and at maxRadius it reaches 0.
            final float fraction = current / maxRadius;
            float p = (float) Math.pow(fraction, 2);
            int alpha = (int) (255 - (255 * p));
            paint.setAlpha(alpha);

            WaveView.this.postInvalidateOnAnimation();
        });

        // Each ring takes 2.5 seconds, then restarts from radius 0 with no end.
        waveAnimator.setDuration(2500);
        waveAnimator.setRepeatMode(ValueAnimator.RESTART);
        waveAnimator.setRepeatCount(ValueAnimator.INFINITE);
        waveAnimator.setInterpolator(new DecelerateInterpolator());
        animator = waveAnimator;
        if (started) waveAnimator.start();


    }
}
