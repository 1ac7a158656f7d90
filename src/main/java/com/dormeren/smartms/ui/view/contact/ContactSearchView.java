/*
 * Builds the search top bar for contact pages. It turns typing and button taps into actions sent
 * through mActionObservable, which is inherited from BaseTopBar. Each text change publishes the
 * trimmed query as CONTACTS_SEARCH_CONTENT. The back button publishes CONTACTS_CANCEL_SEARCH. The
 * clear button resets the field. show() and hidden() wrap the base behaviour: show() refills and
 * focuses the field with the keyboard open, and hidden() closes the keyboard first.
 */
package com.dormeren.smartms.ui.view.contact;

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
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.ui.view.BaseTopBar;
import com.dormeren.smartms.util.FontUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

/**
 * Search bar view used on contact pages
 */
public class ContactSearchView extends BaseTopBar {

	private static final String TAG = Logger
			.getTagForClass(ContactSearchView.class);

	private View view;
	private ImageButton mBack;
	private AutoCompleteTextView mSearchContent;
	private ImageButton mClear;
	private ContactSearchClickListener mContactSearchClickListener = new ContactSearchClickListener();
	private TextView mSelectedCount;
	/**
	 * Last trimmed query; written only by the text watcher.
	 */
	private String content;
	/**
	 * Kept so the InputMethodManager can be looked up later.
	 */
	private Context mContext;

	public ContactSearchView(Context context) {
		this(context, null);
	}

	public ContactSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		FontUtil.initializeCustomFonts(context, this);
		// initEvent dereferences mSearchContent, mClear and mBack, so initView must already have
		// set them by this point.
		initEvent();
	}

	@Override
	protected void initView(Context context) {
		view = View
				.inflate(context, R.layout.contact_search, ContactSearchView.this);
		FontUtil.initializeCustomFonts(getContext(), view);
		mBack = (ImageButton) findViewById(R.id.contact_search_back);
		mSearchContent = (AutoCompleteTextView) findViewById(R.id.contact_search_content);
		mClear = (ImageButton) findViewById(R.id.contact_search_clear);
		mSelectedCount = (TextView) findViewById(R.id.contact_search_selected_count);
		mSelectedCount.setText("0");
	}

	/**
	 * A count of 0 or less makes the badge INVISIBLE, so it keeps its layout space; the text is
	 * still set. For example, 3 shows "3", and 0 hides the badge while its text becomes "0".
	 */
	public void setSelectedCount(int count) {
		Logger.d(TAG, "selected count : " + count);
		if (count > 0)
			mSelectedCount.setVisibility(View.VISIBLE);
		else
			mSelectedCount.setVisibility(View.INVISIBLE);
		mSelectedCount.setText("" + count);
	}

	/**
	 * An empty hint is ignored, so the previous hint stays.
	 */
	public void setHintLabel(String hintLabel) {
		if (!StringUtil.isEmpty(hintLabel))
			mSearchContent.setHint(hintLabel);
	}

	private void initEvent() {

		mSearchContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// Trims the whole field rather than using s, so a query of only spaces counts as
				// empty.
				content = mSearchContent.getText().toString().trim();
				// An empty query hides the clear button but still falls through to the notify call
				// with an empty string, so listeners also see the query being cleared.
				if (StringUtil.isEmpty(content)) {
					mClear.setVisibility(View.GONE);
					if (content == null)
						return;
				} else {
					// The button is only shown and raised when it is currently GONE, which avoids
					// repeating the work on every keystroke.
					if (mClear.getVisibility() == View.GONE) {
						mClear.setVisibility(View.VISIBLE);
						mClear.bringToFront();
					}
				}
				// 6: search action
				mActionObservable.notifyChanged(Action.CONTACTS_SEARCH_CONTENT, new String[]{content});
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mClear.setOnClickListener(mContactSearchClickListener);
		mBack.setOnClickListener(mContactSearchClickListener);
	}

	@Override
	public void show() {
		// Runs before super.show() so the bar appears with an empty, focused field.
		resetViews();
		super.show();
	}

	@Override
	public void hidden() {
		// Closes the keyboard before the base class hides the bar.
		collapseSoftInputMethod();
		super.hidden();
	}

	/**
	 * view initialization when display
	 */
	private void resetViews() {
		// Setting empty text fires onTextChanged, which publishes an empty
		// CONTACTS_SEARCH_CONTENT. The clear button therefore resets any search in progress.
		mSearchContent.setText("");
		mSearchContent.requestFocus();
		mSearchContent.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		InputMethodManager imm = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mSearchContent, 0);
		mClear.setVisibility(View.GONE);
	}

	/**
	 * Used to close the soft keyboard
	 */
	public void collapseSoftInputMethod() {
		// view is the root passed to inflate, so this hides the whole bar, not just the keyboard.
		view.setVisibility(View.GONE);
		mSearchContent.clearFocus();
		mSearchContent.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		InputMethodManager imm = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Needs the field's window token, which is only present while the field is attached to a
		// window.
		imm.hideSoftInputFromWindow(mSearchContent.getWindowToken(), 0);
	}

	/**
	 * Handles the back and clear buttons
	 * 
	 */
	private class ContactSearchClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// The same listener serves both buttons, so it dispatches on the view id.
			switch (v.getId()) {
			case R.id.contact_search_back:
				// 5: cancel action
				mActionObservable.notifyChanged(Action.CONTACTS_CANCEL_SEARCH, null);
				break;
			case R.id.contact_search_clear:
				resetViews();
				break;
			}
		}

	}
}
