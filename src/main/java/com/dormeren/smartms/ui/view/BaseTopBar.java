/*
 * A base for top bars that can be shown and hidden. Subclasses supply initView, which the
 * constructor calls. Callers may register one TopBarListener and any number of ActionObserver
 * instances on the shared ActionObservable.
 */
package com.dormeren.smartms.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dormeren.smartms.ui.observer.ActionObservable;
import com.dormeren.smartms.ui.observer.ActionObserver;

public abstract class BaseTopBar extends LinearLayout {

    private TopBarListener mTopBarListener;

    protected ActionObservable mActionObservable = new ActionObservable();

    public interface TopBarListener {
        void onShow(View topBar);

        void onHidden(View topBar);
    }

    public BaseTopBar(Context context) {
        this(context, null);
    }

    public BaseTopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs before the subclass constructor body and its field initializers, so initView can
        // rely only on the passed context.
        initView(context);
    }

    protected abstract void initView(Context context);

    public void show() {
        // The listener is told before the visibility changes, so during onShow the bar is still in
        // its old state; hidden follows the same order.
        if (mTopBarListener != null) {
            mTopBarListener.onShow(this);
        }
        setVisibility(View.VISIBLE);
        bringToFront();
    }

    public void hidden() {
        if (mTopBarListener != null) {
            mTopBarListener.onHidden(this);
        }
        setVisibility(View.GONE);
    }

    public void setTopBarListener(TopBarListener topBarListener) {
        mTopBarListener = topBarListener;
    }

    public void registerActionObserver(ActionObserver actionObserver) {
        mActionObservable.registerObserver(actionObserver);
    }

    public void unregisterActionObserver(ActionObserver actionObserver) {
        mActionObservable.unregisterObserver(actionObserver);
    }

}
