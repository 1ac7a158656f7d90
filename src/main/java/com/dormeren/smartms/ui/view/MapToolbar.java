/*
 * A top bar for the map screen that switches one inflated layout among four display modes. Each
 * mode shows a different set of views: the search button, the title, the search field with its
 * clear button, and the place and address labels. setTitle, setAddress, setSearch and the search
 * button all go through setToolbarMode, which keeps the prior mode so BackPreviousMode can step
 * back once. Typing in the search field sets the clear button's visibility and sends the trimmed
 * text to an optional SearchListener, which also receives back presses. show resets the bar to an
 * empty title mode, and hidden closes the keyboard and hides the bar.
 */
package com.dormeren.smartms.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.ui.view.customfont.CustomFontAutoCompleteTextView;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.FontUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

public class MapToolbar extends BaseTopBar
{
    private static final String TAG = Logger.getTagForClass(MapToolbar.class);

    private ImageButton mBack;
    private ImageView mSearchBtn;
    private CustomFontTextView mTitle;
    private CustomFontAutoCompleteTextView mSearchEdit;
    private ImageButton mClear;
    /**
     * Last trimmed text of the search field, rewritten on every text change and passed to the
     * listener.
     */
    private String content;
    private CustomFontTextView mPlace;
    private CustomFontTextView mAddress;

    /**
     * Display modes for setToolbarMode; any other value is stored as the mode but leaves every
     * view's visibility unchanged.
     */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_TITLE = 1;
    public static final int MODE_SEARCH = 2;
    public static final int MODE_ADDRESS = 3;

    private View view;
    private Context mContext;
    /**
     * Current and previous mode; each setToolbarMode call moves the current mode into the previous
     * slot, so only one step of history is kept.
     */
    private int mMapToolbarMode = MODE_DEFAULT;
    private int mMapToolbarOldMode = MODE_DEFAULT;

    /**
     * One shared click handler for the back, search and clear buttons, dispatched by view id.
     */
    private SearchClickListener mSearchClickListener = new SearchClickListener();

    private SearchListener mSearchListener;

    public MapToolbar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Stored for the keyboard helpers, which look up the input method service through it.
        mContext = context;
        FontUtil.initializeCustomFonts(context, this);
        // Wires listeners onto the views found in initView, so initView must have run before this
        // point.
        initEvent();
    }

    public MapToolbar(Context context)
    {
        this(context, null);
    }

    @Override
    protected void initView(Context context)
    {
        // With this as root, inflate attaches the layout to the toolbar and returns the toolbar
        // itself, so hiding view in collapseSoftInputMethod hides the whole bar.
        view = View.inflate(context, R.layout.map_toolbar, this);
        FontUtil.initializeCustomFonts(getContext(), view);
        mBack = (ImageButton) findViewById(R.id.map_toolbar_back);
        mSearchBtn = (ImageView) findViewById(R.id.map_toolbar_search_button);
        mTitle = (CustomFontTextView) findViewById(R.id.map_toolbar_title);
        mSearchEdit = (CustomFontAutoCompleteTextView) findViewById(R.id.map_toolbar_content);
        mClear = (ImageButton) findViewById(R.id.map_toolbar_clear);
        mPlace = (CustomFontTextView) findViewById(R.id.map_toolbar_place);
        mAddress = (CustomFontTextView) findViewById(R.id.map_toolbar_address);
        setToolbarMode(MODE_DEFAULT);
    }

    public void setTitle(String title)
    {
        Logger.i(TAG, "setTitle   title: " + title);
        setToolbarMode(MODE_TITLE);
        mTitle.setText(title);
    }

    public void setAddress(String place, String address)
    {
        Logger.i(TAG, "setAddress   place: " + place + ",address: " + address);
        setToolbarMode(MODE_ADDRESS);
        mPlace.setText(place);
        mAddress.setText(address);
    }

    public void setSearch(String oldSearch)
    {
        Logger.i(TAG, "setSearch   oldSearch: " + oldSearch);
        // The text is set before the mode switch so that the MODE_SEARCH branch sees it when it
        // chooses the clear button's visibility. Setting it also fires the text watcher, so
        // setSearch("Cafe ") shows the clear button and reports "Cafe" to the listener.
        mSearchEdit.setText(oldSearch);
        setToolbarMode(MODE_SEARCH);
    }

    private void initEvent()
    {
        mClear.setOnClickListener(mSearchClickListener);
        mBack.setOnClickListener(mSearchClickListener);
        mSearchBtn.setOnClickListener(mSearchClickListener);
        // register a listener to track edit actions
        mSearchEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // The text is trimmed, so input made only of spaces counts as empty: it hides the
                // clear button and the listener receives an empty string.
                content = mSearchEdit.getText().toString().trim();

                if (StringUtil.isEmpty(content))
                {
                    mClear.setVisibility(View.GONE);
                    if (content == null)
                    {
                        return;
                    }
                }
                else
                {
                    // The clear button is shown and raised only when it changes from GONE to
                    // visible, not on every keystroke.
                    if (mClear.getVisibility() == View.GONE)
                    {
                        mClear.setVisibility(View.VISIBLE);
                        mClear.bringToFront();
                    }
                }
                // Once a listener is set, it is told of every change, empty text included.
                if (mSearchListener != null)
                {
                    mSearchListener.onTextSearchChanged(content);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
    }

    @Override
    public void show()
    {
        // Clearing the text fires the watcher, so a set listener gets an empty string each time
        // the bar is shown; the bar then opens in title mode.
        resetViews();
        super.show();
    }

    @Override
    public void hidden()
    {
        // Hides the toolbar view and closes the keyboard before the base class hides.
        collapseSoftInputMethod();
        super.hidden();
    }

    public int getToolbarMode()
    {
        return mMapToolbarMode;
    }

    private void setToolbarMode(int mode)
    {
        mMapToolbarOldMode = mMapToolbarMode;
        mMapToolbarMode = mode;
        switch (mode)
        {
        case MODE_DEFAULT:
            mSearchBtn.setVisibility(View.VISIBLE);
            mTitle.setVisibility(View.GONE);
            mSearchEdit.setVisibility(View.GONE);
            mClear.setVisibility(View.GONE);
            mPlace.setVisibility(View.GONE);
            mAddress.setVisibility(View.GONE);
            break;
        case MODE_TITLE:
            mSearchBtn.setVisibility(View.VISIBLE);
            mTitle.setVisibility(View.VISIBLE);
            mSearchEdit.setVisibility(View.GONE);
            mClear.setVisibility(View.GONE);
            mPlace.setVisibility(View.GONE);
            mAddress.setVisibility(View.GONE);
            hideSearchInputView();
            break;
        case MODE_SEARCH:
            mSearchBtn.setVisibility(View.GONE);
            mTitle.setVisibility(View.GONE);
            mSearchEdit.setVisibility(View.VISIBLE);
            mPlace.setVisibility(View.GONE);
            mAddress.setVisibility(View.GONE);
            // Uses the raw, untrimmed length, so text made only of spaces still shows the clear
            // button at this point.
            if (mSearchEdit.getText().length() < 1)
            {
                mClear.setVisibility(View.GONE);
            }
            else
            {
                mClear.setVisibility(View.VISIBLE);
            }
            // Search mode focuses the field and raises the keyboard; title and address modes hide
            // the keyboard.
            showSearchInputView();
            break;
        case MODE_ADDRESS:
            mPlace.setVisibility(View.VISIBLE);
            mAddress.setVisibility(View.VISIBLE);
            mSearchBtn.setVisibility(View.VISIBLE);
            mTitle.setVisibility(View.GONE);
            mSearchEdit.setVisibility(View.GONE);
            mClear.setVisibility(View.GONE);
            hideSearchInputView();

            break;
        default:
            break;
        }
    }

    public void BackPreviousMode()
    {
        // Restores only one step. After TITLE then SEARCH, the first call returns to TITLE and
        // records SEARCH as the previous mode, so a second call goes back to SEARCH.
        setToolbarMode(mMapToolbarOldMode);
    }

    private void hideSearchInputView()
    {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);
    }

    public void showSearchInputView()
    {
        // Switches the keyboard action to search, replacing the DONE action set in initEvent.
        mSearchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        InputMethodManager manager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The field takes focus first so that the keyboard requests target it.
        mSearchEdit.requestFocus();
        manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        manager.showSoftInput(mSearchEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    private void resetViews()
    {
        mSearchEdit.setText("");
        mSearchEdit.requestFocus();
        mSearchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        setToolbarMode(MODE_TITLE);
    }

    private void collapseSoftInputMethod()
    {
        view.setVisibility(View.GONE);
        mSearchEdit.clearFocus();
        mSearchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);
    }

    public void setSearchListener(SearchListener searchListener)
    {
        mSearchListener = searchListener;
    }

    private class SearchClickListener implements OnClickListener
    {

        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
            case R.id.map_toolbar_back:
                if (mSearchListener != null)
                {
                    mSearchListener.onSearchBackPressed();
                }
                break;
            case R.id.map_toolbar_search_button:
                // From address mode the search field is filled in with the place name; from any
                // other mode it opens empty.
                if (getToolbarMode() == MODE_ADDRESS)
                {
                    setSearch(mPlace.getText().toString());
                }
                else
                {
                    setSearch("");
                }
                break;
            case R.id.map_toolbar_clear:
                // Emptying the text lets the watcher hide the clear button and notify the
                // listener.
                mSearchEdit.setText("");
                break;
            default:
                break;
            }
        }
    }

    /**
     * Callbacks for the host: back button presses and each trimmed change of the search text.
     */
    public interface SearchListener
    {
        void onSearchBackPressed();

        void onTextSearchChanged(String content);
    }
}
