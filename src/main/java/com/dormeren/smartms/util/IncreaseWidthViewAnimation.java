package com.dormeren.smartms.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class IncreaseWidthViewAnimation extends Animation {

    protected final View view;
    protected final int originalWidth;
    protected float perValue;

    public IncreaseWidthViewAnimation(View view, int originalWidth, int finalWidth) {
        this.view = view;
        this.originalWidth = originalWidth;
        // perValue is finalWidth minus originalWidth.
        this.perValue = finalWidth - originalWidth;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The width is originalWidth plus perValue times progress. With original 100 and final
        // 150 the width goes from 100 to 150 as time goes from 0 to 1.
        view.getLayoutParams().width = (int) (originalWidth + (perValue * interpolatedTime));
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        // Tells the framework the view's bounds change on every frame, since the width is reset
        // each time.
        return true;
    }
}
