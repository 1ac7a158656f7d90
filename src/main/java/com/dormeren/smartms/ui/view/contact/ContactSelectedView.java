/*
 * Builds a top bar that shows how many contacts are selected and has a done button. It hides
 * itself completely when the count is zero. A tap on done publishes CONTACTS_DONE through the
 * inherited mActionObservable.
 */
package com.dormeren.smartms.ui.view.contact;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.ui.view.BaseTopBar;
import com.dormeren.smartms.util.FontUtil;
import com.dormeren.smartms.util.Logger;

public class ContactSelectedView extends BaseTopBar {

	private static final String TAG = Logger.getTagForClass
			(ContactSelectedView.class);

	private TextView mSelectedCount;
	private ImageButton mSelectedDone;
	
	public ContactSelectedView(Context context) {
		this(context, null);
	}

	public ContactSelectedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		FontUtil.initializeCustomFonts(context, this);
		// The done button is found in initView, so initView must have run before this line.
		initEvent();
	}
	
	private void initEvent() {
		mSelectedDone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 7: done action
				mActionObservable.notifyChanged(Action.CONTACTS_DONE, null);
			}
		});
	}

	@Override
	protected void initView(Context context) {
		View view = inflate(context, R.layout.contact_selected, ContactSelectedView.this);
		FontUtil.initializeCustomFonts(getContext(), view);
		mSelectedCount = (TextView)findViewById(R.id.contact_selected_count);
		mSelectedDone = (ImageButton)findViewById(R.id.contact_selected_done);
		// Starts at 0, so the bar begins GONE until a positive count arrives.
		setSelectedCount(0);
	}
	
	/**
	 * Only exactly 0 hides the bar; any other value, including a negative one, shows it. The count
	 * is inserted into the contact_selected_count format string; for example, 2 is formatted into
	 * that string and the result is shown as the label.
	 */
	public void setSelectedCount(int count){
		Logger.d(TAG,"selected count : "+count);
		if(count == 0) 
			setVisibility(GONE);
		else {
			setVisibility(VISIBLE);
			String s = getContext().getString(R.string.contact_selected_count);
			s = String.format(s, count);
			mSelectedCount.setText(s);
		}
	}

}
