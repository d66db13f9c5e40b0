// Stand-in for the com.dylan library (not available): animates a view's layout height to a target value.
package com.dylan.uiparts.views;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class HeightAnimation extends Animation {

    private final View view;
    private final int startHeight;
    private final int targetHeight;

    public HeightAnimation(View view, int targetHeight) {
        this.view = view;
        this.startHeight = view.getHeight();
        this.targetHeight = targetHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        view.getLayoutParams().height = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
