/*
 * Top bar view that inflates a layout with a back image button and a title label into itself, then
 * passes back-button taps to one registered listener. Each constructor ends in the three-argument
 * one, which inflates before wiring the click handler because the handler needs the button found
 * by inflation. Callers choose one of two back icons and set the title; the listener can be set at
 * any time, and taps made while none is set are ignored.
 */
package com.dormeren.smartms.ui.view.actionbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.dormeren.smartms.R;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;

public class AlfrescoTopActionBarView extends LinearLayout {
	private ImageButton mBackImageButton;
	private ActionTopBarListener mTopActionBarListener;
	private CustomFontTextView mTitleTopActionBar ;

	public AlfrescoTopActionBarView(Context context) {
		this(context, null);
	}

	public AlfrescoTopActionBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		initView(context);
		initEvent();
	}

	public AlfrescoTopActionBarView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void initEvent() {
		mBackImageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTopActionBarListener != null) {
					mTopActionBarListener.onClickBack();
				}
			}
		});
	}

	protected void initView(Context context) {
		View.inflate(context, R.layout.alfresco_top_action_bar, this);
		mBackImageButton = (ImageButton) findViewById(R.id.ab_alfresco_back_button);
		mTitleTopActionBar = (CustomFontTextView)findViewById(R.id.title_top_action_bar_text_view);

	}
	
	/**
	 * Swaps only the icon drawable; the click handling stays the same for both icon choices.
	 */
	public void setFolderBackButton(){
		mBackImageButton.setImageResource(R.drawable.ic_alfresco_back_folder);
	}
	public void setMainBackButton(){
		mBackImageButton.setImageResource(R.drawable.ic_back_about);		
	}
	
	public void setTitleActionBar(String title){
		mTitleTopActionBar.setText(title);
	}

	public void setBaseTopActionBarListener(ActionTopBarListener topActionBarListener) {
		this.mTopActionBarListener = topActionBarListener;
	}

	public interface ActionTopBarListener {
		void onClickBack();
	}
	
	/**
	 * Writes to the same label as setTitleActionBar, so either method can be used.
	 */
	public void setTitleTopActionBar(String titleActionBar){
		mTitleTopActionBar.setText(titleActionBar);
	}

}
