/*
 * A top action bar that inflates its own layout and sends taps on its back area and its
 * add-contacts area to one ActionTopBarListener. The add-contacts area starts hidden and is shown
 * only through setAddContactButtonVisibility. Callers set the title, back icon and back text.
 */
package com.dormeren.smartms.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;

public class BaseTopActionBarView extends LinearLayout {

    public BaseTopActionBarView(Context context) {
        this(context, null);
    }

    /**
     * Inflates and then wires clicks. initEvent dereferences the views that initView looks up, so
     * swapping the two calls would throw NullPointerException.
     */
    public BaseTopActionBarView(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs);
        initView(context);
        initEvent();
    }

    public BaseTopActionBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Null until set, and each click handler checks for null, so taps before
     * setBaseTopActionBarListener do nothing.
     */
    private ActionTopBarListener mTopActionBarListener;
    private TextView backTextView;
    private RelativeLayout backContainer;

    private ImageButton mIconReturnTopActionBar;
    private LinearLayout mAddContactContainer;
    private CustomFontTextView mTitleTopActionBar;

    /**
     * Protected and called from the constructor, so an override runs before subclass fields are
     * initialized. It must still assign the views that initEvent uses.
     */
    protected void initView(Context context) {
        View.inflate(context, R.layout.top_action_bar, this);
        mIconReturnTopActionBar = (ImageButton) findViewById(R.id.icon_return_top_action_bar_image_view);
        mAddContactContainer = (LinearLayout) findViewById(R.id.top_action_bar_add_contacts_container);
        backTextView = (TextView) findViewById(R.id.top_action_bar_back_text_view);
        backContainer = (RelativeLayout) findViewById(R.id.back_button);

        mTitleTopActionBar = (CustomFontTextView) findViewById(R.id.title_top_action_bar_text_view);
        mAddContactContainer.setVisibility(View.GONE);
    }

    private void initEvent() {
        // The back container and the return icon both call onClickIconReturnTopActionBar, so
        // either tap target triggers the same back action.
        backContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mTopActionBarListener != null) {
                    mTopActionBarListener.onClickIconReturnTopActionBar();
                }
            }
        });
        mIconReturnTopActionBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mTopActionBarListener != null) {
                    mTopActionBarListener.onClickIconReturnTopActionBar();
                }
            }
        });
        mAddContactContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mTopActionBarListener) {
                    mTopActionBarListener.onClickAddContactsListener();
                }
            }
        });
    }

    /**
     * Takes a View visibility constant such as VISIBLE or GONE.
     */
    public void setAddContactButtonVisibility(int visibility) {
        mAddContactContainer.setVisibility(visibility);

    }

    public void setBaseTopActionBarListener(ActionTopBarListener baseActionTopBarListener) {
        mTopActionBarListener = baseActionTopBarListener;
    }

    public ActionTopBarListener getBaseTopActionBarListener() {
        return mTopActionBarListener;
    }

    public void setTitleTopActionBar(String title) {
        mTitleTopActionBar.setText(title);
    }

    public void setBackImageButton(int idImage) {
        mIconReturnTopActionBar.setImageResource(idImage);
    }

    /**
     * Takes a string resource id, not text, and also makes the back text visible.
     */
    public void setTextBack(int idString) {
        backTextView.setVisibility(VISIBLE);
        backTextView.setText(idString);
    }

    public interface ActionTopBarListener {

        void onClickIconReturnTopActionBar();

        void onClickAddContactsListener();

    }
}
