/*
 * Shows a looping loading indicator. As soon as the view is constructed it inflates its layout
 * into itself and starts the frame animation set as the image's background.
 */
package com.dormeren.smartms.ui.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dormeren.smartms.R;

public class AutoReconnectView extends LinearLayout {

    private ImageView mImageLoading;

    public AutoReconnectView(Context context) {
        this(context, null);
    }

    public AutoReconnectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        View.inflate(getContext(), R.layout.auto_reconnect_dialog, this);
        mImageLoading = (ImageView) findViewById(R.id.image_loading);
        // The image's background must be an AnimationDrawable, or this cast throws
        // ClassCastException during construction.
        final AnimationDrawable loadingAnimationDrawable = (AnimationDrawable) mImageLoading.getBackground();
        loadingAnimationDrawable.start();
    }
}
