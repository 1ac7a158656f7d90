/*
 * Abstract LinearLayout base for emoticon panels; every constructor chains into the three-argument
 * one, which builds the view through initView.
 */
package com.dormeren.smartms.ui.view.message;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

@SuppressLint("NewApi") public abstract class BaseEmoticon extends LinearLayout
{

    public BaseEmoticon ( Context context )
    {

        this(context, null);
    }

    public BaseEmoticon ( Context context, AttributeSet attrs )
    {

        this(context, attrs, 0);
    }

    public BaseEmoticon ( Context context, AttributeSet attrs, int defStyle )
    {

        super(context, attrs);
        // This runs before subclass field initializers and constructor bodies, so initView cannot
        // rely on state they set.
        initView(context);
    }

    protected abstract void initView ( Context context );

}
