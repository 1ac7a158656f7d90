/*
 * Abstract base for message detail views that holds the date label and the shown message for
 * subclasses. Every constructor chains to the three-argument one, which calls initView and then
 * initEvent.
 */
package com.dormeren.smartms.ui.view.message;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.util.Logger;

public abstract class MessageInfoDetailView extends RelativeLayout {
    @SuppressWarnings("unused")
    private static final String TAG = Logger.getTagForClass(MessageInfoDetailView.class);

    protected TextView mDateTextView;

    protected BaseMessage mMessage;

    public MessageInfoDetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // These hooks run inside this constructor, before any subclass field initializers, so
        // subclass overrides must not rely on their own initialized fields.
        initView();
        initEvent();
    }

    public MessageInfoDetailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageInfoDetailView(Context context) {
        this(context, null);
    }

    /**
     * Initialize UI elements
     */
    protected abstract void initView();

    protected abstract void initEvent();

}
