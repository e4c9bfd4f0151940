/*
 * Finds a target view and a WaveView by id within the given domain, starts the wave's animator on
 * request, and copies its own visibility onto the target.
 */
package com.talbemex.dis.internal.views;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.talbemex.dlsp.R;

@SuppressWarnings("unused")
public class VisualizerOverlay extends View{

    public View target = null;
    public WaveView wave = null;

    public VisualizerOverlay(Context context, View domain, AttributeSet attrs, int targetId) {
        super(context, attrs);

        // A targetId of 0 selects R.id.visualizer instead.
        targetId = (targetId != 0) ? targetId : R.id.visualizer;

        if ((Object) domain instanceof Activity) {
            Activity activity = (Activity) (Object) domain;
            target = activity.findViewById(targetId);
            wave = activity.findViewById(R.id.viz_wave);
            return;
        }

        target = domain.findViewById(targetId);
        wave = domain.findViewById(R.id.viz_wave);
    }

    public void startWave() {

        // Either lookup can miss, and WaveView builds its animator only in onSizeChanged, so both
        // nulls are checked before starting.
        if (wave != null) {
            Animator animator = wave.animator;
            if (animator != null) {
                animator.start();
            }
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        if (target != null) {
            // With no target found, only this view changes.
            target.setVisibility(visibility);
        }
    }
}
