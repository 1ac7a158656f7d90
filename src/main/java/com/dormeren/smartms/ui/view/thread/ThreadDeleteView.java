/*
 * Top bar for deleting threads, with a select-all toggle, a trash button and a back button.
 * setSelectedStatus maps no, all or partial selection onto the toggle's look and onto the trash
 * button's visibility and enabled state, and records in mAllSelected whether everything is
 * selected. One shared listener handles all three buttons: it updates that state, hides the bar
 * where needed, and reports actions through mActionObservable.
 */
package com.dormeren.smartms.ui.view.thread;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.ui.view.BaseTopBar;
import com.dormeren.smartms.util.Logger;

public class ThreadDeleteView extends BaseTopBar {

    private static final String TAG = Logger.getTagForClass(ThreadDeleteView.class);
    /**
     * Arguments for setSelectedStatus; any other value changes nothing.
     */
    public static final int SELECTED_NON = 0;
    public static final int SELECTED_ALL = 1;
    public static final int SELECTED_PARTIAL = 2;
    private Context mContext;
    private ImageView mSelectedButton;
    private ImageView mTrashButton;
    private ImageButton mBack;

    private ThreadDeleteClickListener mThreadDeleteClickListener = new ThreadDeleteClickListener();
    /**
     * True only after SELECTED_ALL; it decides which way the select button toggles on the next
     * tap.
     */
    private boolean mAllSelected = false;

    private int mSelectedCount = 0;

    /**
     * Like the two-argument constructor, this one sets mContext and registers click
     * handlers.
     */
    public ThreadDeleteView(Context context) {
        super(context);
        mContext = context;
        initEvent();
    }

    public ThreadDeleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initEvent();
    }

    /**
     * SELECTED_NON hides and disables the trash button. ALL and PARTIAL both show and enable it;
     * they differ only in the select button's background and in mAllSelected.
     */
    public void setSelectedStatus(int selectedType) {
        switch (selectedType) {
            case SELECTED_NON:
                mAllSelected = false;
                mSelectedButton.setBackgroundResource(R.drawable.selector_thread_delete_select_style);
                mSelectedButton.setSelected(false);
                // INVISIBLE keeps the trash button's space, so the rest of the bar does not shift.
                mTrashButton.setVisibility(View.INVISIBLE);
                mTrashButton.setEnabled(false);
                break;
            case SELECTED_ALL:
                mAllSelected = true;
                mSelectedButton.setBackgroundResource(R.drawable.thread_delete_check_box_all_selected);
                mSelectedButton.setSelected(true);
                mTrashButton.setVisibility(View.VISIBLE);
                mTrashButton.setSelected(true);
                mTrashButton.setEnabled(true);
                break;
            case SELECTED_PARTIAL:
                mAllSelected = false;
                mSelectedButton.setBackgroundResource(R.drawable.selector_thread_delete_select_style);
                mSelectedButton.setSelected(true);
                mTrashButton.setVisibility(View.VISIBLE);
                mTrashButton.setSelected(true);
                mTrashButton.setEnabled(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void show() {
        // Each show starts from the empty selection, whatever toggle state the last session left
        // behind.
        setSelectedStatus(SELECTED_NON);
        super.show();
    }

    public void setSelectedCount(int selectedCount) {
        this.mSelectedCount = selectedCount;
    }

    @Override
    protected void initView(Context c) {

        View.inflate(c, R.layout.thread_delete, this);

        mSelectedButton = (ImageView) findViewById(R.id.thread_delete_select_button);
        mTrashButton = (ImageView) findViewById(R.id.thread_delete_trash_button);
        mBack = (ImageButton) findViewById(R.id.thread_delete_back);
    }

    /**
     * Needs initView to have assigned the three views first, or setOnClickListener throws
     * NullPointerException. The single listener tells the buttons apart by view id.
     */
    private void initEvent() {
        mSelectedButton.setOnClickListener(mThreadDeleteClickListener);
        mTrashButton.setOnClickListener(mThreadDeleteClickListener);
        mBack.setOnClickListener(mThreadDeleteClickListener);
    }

    class ThreadDeleteClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.thread_delete_select_button:
                    // From NON or PARTIAL a tap goes to ALL, and from ALL it goes back to NON; the
                    // new mAllSelected is sent with the notification, for example true right after
                    // selecting all.
                    if (mAllSelected) {
                        setSelectedStatus(SELECTED_NON);
                    } else {
                        setSelectedStatus(SELECTED_ALL);
                    }
                    mActionObservable.notifyChanged(Action.ACTION_BAR_DELETE_SELECTED_ALL, mAllSelected);
                    break;

                case R.id.thread_delete_trash_button:
                    // The trash action is announced before the selection is reset and the bar
                    // hidden, and a margin value of 0 is sent after that.
                    mActionObservable.notifyChanged(Action.ACTION_BAR_DELETE_TRASH, null);
                    setSelectedStatus(SELECTED_NON);
                    hidden();
                    mActionObservable.notifyChanged(Action.ACTION_BAR_DELETE_MODE_MARGIN, 0);
                    break;

                case R.id.thread_delete_back:
                    // Back does not reset the selection here; the next show() does.
                    hidden();
                    mActionObservable.notifyChanged(Action.ACTION_BAR_DELETE_MODE_MARGIN, 0);
                    break;
            }

        }

    }
}
