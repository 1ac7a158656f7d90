/*
 * A search top bar built on BaseTopBar, holding a back button, a clear button, a title and a text
 * field. It forwards trimmed text changes and back presses to one SearchListener. Showing the bar
 * clears and focuses the field and asks for the soft keyboard, while hiding it first puts the
 * keyboard away. Typing toggles the clear button, and clearing goes through the same reset, so the
 * listener receives an empty string.
 */
package com.dormeren.smartms.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.util.FontUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

public class BaseSearchView extends BaseTopBar {

    private static final String TAG = Logger.getTagForClass(BaseSearchView.class);

    private AutoCompleteTextView mSearchContent;
    private ImageButton mBack;
    private ImageButton mClear;
    private TextView mTitle;
    private Context mContext;

    private SearchListener mSearchListener;
    private SearchClickListener mSearchClickListener = new SearchClickListener();

    private String content;
    private View view;

    public interface SearchListener {
        void onTextSearchChanged(String searchContent);
        void onSearchBackPressed();
    }

    public BaseSearchView(Context context) {
        this(context, null);
    }

    public BaseSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // BaseTopBar's constructor has already run initView by this point, so the views exist
        // before initEvent attaches listeners.
        com.dormeren.smartms.util.FontUtil.initializeCustomFonts(context,BaseSearchView.this);
        initEvent();
    }

    /**
     * Runs from the BaseTopBar constructor, before this class's constructor body, so mContext is
     * still null here and only the parameter or getContext() may be used. inflate attaches the
     * layout to this bar as root and returns the bar itself.
     */
    @Override
    protected void initView(Context context) {
        view = inflate(context, R.layout.base_search_topbar, this);
        FontUtil.initializeCustomFonts(getContext(), view);
        mBack = (ImageButton) findViewById(R.id.base_search_back);
        mSearchContent = (AutoCompleteTextView) findViewById(R.id.base_search_content);
        mClear = (ImageButton) findViewById(R.id.base_search_clear);
        mTitle = (TextView) findViewById(R.id.base_search_Title);
    }

    public void setHintLabel(String hintLabel) {
        // An empty hint is ignored and the previous hint stays.
        if(!StringUtil.isEmpty(hintLabel))
        mSearchContent.setHint(hintLabel);
    }

    public void setTitle(String title) {
        // Text is set only while the title is visible, so call setTitleVisibility(true) first or
        // the title is dropped.
        if(mTitle.getVisibility() == View.VISIBLE){
            mTitle.setText(title);
        }
    }

    public void setTitleVisibility(Boolean isVisible) {
        if(isVisible) {
            mTitle.setVisibility(View.VISIBLE);
        }else {
            mTitle.setVisibility(View.GONE);
        }
    }

    private void initEvent() {
        mClear.setOnClickListener(mSearchClickListener);
        mBack.setOnClickListener(mSearchClickListener);
        mSearchContent.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The listener gets trimmed text: "  ab " arrives as "ab", and whitespace-only
                // input arrives as "".
                content = mSearchContent.getText().toString().trim();
                if (StringUtil.isEmpty(content)) {
                    mClear.setVisibility(View.GONE);
                    if(content == null){
                        return;
                    }
                } else if (mClear.getVisibility() == View.GONE) {
                    mClear.setVisibility(View.VISIBLE);
                    mClear.bringToFront();
                }
                if (mSearchListener != null) {
                    mSearchListener.onTextSearchChanged(content);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void show() {
        // Resetting before super.show() means the listener's onShow sees an empty, focused field.
        resetViews();
        super.show();
    }

    @Override
    public void hidden() {
        // Hides the keyboard and the bar before super.hidden() notifies the listener.
        collapseSoftInputMethod();
        super.hidden();
    }

    public void showSearchInputView() {
        mSearchContent.setVisibility(VISIBLE);
        resetViews();
    }

    public void hideSearchInputView() {
        mSearchContent.setVisibility(INVISIBLE);
        mClear.setVisibility(INVISIBLE);
        InputMethodManager imm = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchContent.getWindowToken(), 0);
    }


    private void resetViews() {
        // Setting empty text fires onTextChanged, which hides the clear button and passes "" to
        // the listener.
        mSearchContent.setText("");
        mSearchContent.requestFocus();
        mSearchContent.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        InputMethodManager imm = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mSearchContent, 0);
        mClear.setVisibility(View.GONE);
    }

    public void collapseSoftInputMethod() {
        // view is this bar, so this hides the whole bar, not just the field.
        view.setVisibility(GONE);
        mSearchContent.clearFocus();
        mSearchContent.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        InputMethodManager imm = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchContent.getWindowToken(), 0);
    }

    public void setSearchListener(SearchListener listener) {
        mSearchListener = listener;
    }

    private class SearchClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.base_search_back:
                    if (mSearchListener != null) {
                        mSearchListener.onSearchBackPressed();
                    }
                    break;
                case R.id.base_search_clear:
                    // Clearing reuses resetViews, so focus and the soft keyboard are requested
                    // again.
                    resetViews();
                    break;
                default:
                    break;
            }
        }
    }

}
