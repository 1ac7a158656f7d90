/*
 * Builds an emoticon picker. initView runs from the base constructor: it inflates a five-column
 * grid into this view, fills it from EmoticonUtil's resource ids, wraps this view in a
 * non-focusable PopupWindow sized to the stored keyboard height, and measures the full grid
 * height. Each constructor then records the context and calls initEvent, which forwards popup
 * dismissal to the footer dismiss listener. Only the listener constructor hands a click listener
 * to the adapter. Callers open the popup with show, which waits 200 ms, and close it with dismiss.
 */
package com.dormeren.smartms.ui.view.message;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.ui.adapter.EmoticonGridAdapter;
import com.dormeren.smartms.util.EmoticonUtil;

public class BaseEmoticonView extends BaseEmoticon
{

    private View                            mEmoticonView;

    private GridView                        mGridView;

    private OnFooterEmoticonViewDismissListener mOnFooterEmoticonViewDismissListener;

    private PopupWindow                     mPopupWindow;

    /**
     * Full grid height in pixels, computed by measure; setHeight does not change it.
     */
    private int                             mHeight;

    private EmoticonGridAdapter             mAdapter;

    private Context                         mContext;

    private SmartMsPreference               mPreference;

    private int                             mWidth;

    private EmoticonClickListener           mEmoticonClickListener;

    public GridView getGridView ()
    {

        return mGridView;
    }

    public void setGridView ( GridView view )
    {

        this.mGridView = view;
    }

    public BaseEmoticonView ( Context context, EmoticonClickListener emoticonClickListener )
    {

        super(context);
        this.mContext = context;
        mEmoticonClickListener = emoticonClickListener;
        // The base constructor already ran initView, before the listener was set.
        mAdapter.setEmoticonClickListener(mEmoticonClickListener);
        initEvent();
    }

    public BaseEmoticonView ( Context context, AttributeSet attrs, int defStyle )
    {

        super(context, attrs, defStyle);
        this.mContext = context;
        initEvent();
    }

    public BaseEmoticonView ( Context context, AttributeSet attrs )
    {

        super(context, attrs);
        this.mContext = context;
        initEvent();
    }

    @Override
    public void initView ( Context context )
    {

        // Set here as well because measure, called at the end of this method, reads mContext
        // before any subclass constructor body runs.
        mContext = context;
        // Inflating with this as root attaches the layout and returns this view, so mEmoticonView,
        // and the popup content below, are this view itself.
        mEmoticonView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.emoticon_grid_view,
                this);
        mEmoticonView.setVisibility(View.VISIBLE);
        mGridView = ((GridView) mEmoticonView.findViewById(R.id.expression_grid_view));
        mAdapter = new EmoticonGridAdapter(context, EmoticonUtil.getEmoticonResourceIds(), mEmoticonClickListener);
        mGridView.setAdapter(mAdapter);
        mPreference = SmartMsPreference.getInstance(context);
        int keyBoardHeight =
                mPreference.getInt("keyboard_height",
                        SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_KEYBOARD_HEIGHT);
        // Not focusable, so showing it does not take input focus from the window behind.
        mPopupWindow = new PopupWindow(mEmoticonView, ViewGroup.LayoutParams.MATCH_PARENT, keyBoardHeight, false);
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        mWidth = dm.widthPixels;
        // Five equal columns; a 1080 px wide screen gives 216 px each, and measure assumes the
        // same five per row.
        mGridView.setColumnWidth((mWidth / 5));
        measure();
    }

    private void initEvent ()
    {

        // mPopupWindow exists only because initView ran in the base constructor; initEvent depends
        // on that order.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
        {

            @Override
            public void onDismiss ()
            {

                if (mOnFooterEmoticonViewDismissListener != null) {
                    mOnFooterEmoticonViewDismissListener.onFooterEmoticonViewDismissListener();
                }
            }
        });
    }

    public void dismiss ()
    {

        mPopupWindow.dismiss();
    }

    public boolean isShowing ()
    {

        return mPopupWindow.isShowing();
    }

    public void show ( final View anchor, final int gravity, final int xoff, final int yoff )
    {

        // Show the popup after a 200 ms delay
        Handler mHandler = new Handler();
        // The Handler binds to the calling thread's looper, so show must be called on a looper
        // thread.
        mHandler.postDelayed(new Runnable()
        {

            @Override
            public void run ()
            {

                // The anchor may have been detached during the delay; a popup needs the anchor's
                // window token, so it is simply not shown then.
                if (anchor.getWindowToken() != null) {
                    mPopupWindow.showAtLocation(anchor, gravity, xoff, yoff);
                }
            }
        }, 200);
    }

    public void setHeight ( int height )
    {

        mPopupWindow.setHeight(height);
    }

    public static interface EmoticonClickListener
    {

        public void onEmoticonClick ( String resId );
    }

    public void setOnFooterEmoticonViewDismissListener ( OnFooterEmoticonViewDismissListener onFooterEmoticonViewDismissListener )
    {

        this.mOnFooterEmoticonViewDismissListener = onFooterEmoticonViewDismissListener;
    }

    public interface OnFooterEmoticonViewDismissListener
    {

        void onFooterEmoticonViewDismissListener ();
    }

    public void setOnEmticonVisibility ()
    {

        mEmoticonView.setVisibility(View.VISIBLE);
    }

    public void setOffEmoticonVisibility ()
    {

        mEmoticonView.setVisibility(View.GONE);
    }

    /**
     * Grid height is rows times the height of adapter item 0, plus 10 dp between rows, so the
     * adapter needs at least one item. Example: 23 items give 4 full rows plus 1, so 5 rows; with
     * 100 px items at density 2 that is 500 + 4 × 20 = 580 px.
     */
    private void measure ()
    {

        int count = mAdapter.getCount();
        int numRow = count / 5;
        if (count % 5 != 0) {
            numRow = numRow + 1;
        }
        View childView = mAdapter.getView(0, null, mGridView);
        childView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int measuredHeight = childView.getMeasuredHeight();
        mHeight = measuredHeight * numRow + (numRow - 1) * dip2px(mContext, 10);
    }

    public int getHeightEmoticon ()
    {

        return mHeight;
    }

    public int getWidthEmticon ()
    {

        return mWidth;
    }

    private int dip2px ( Context context, float dpValue )
    {

        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest; 10 dp at density 2.75 gives 27.5 + 0.5
        // = 28 px.
        return (int) (dpValue * scale + 0.5f);
    }

}
