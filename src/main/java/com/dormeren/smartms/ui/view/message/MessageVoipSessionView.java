/*
 * Shows the date of a message's last VoIP session and, when the message has two or more sessions,
 * lets a tap on that date expand a list with one row per session and collapse it again.
 * setSessionList stores the list and the last session, then calls updateUI, which puts the view in
 * its collapsed state. The click listener from initEvent then toggles between the two states. The
 * container's visibility is the shared state that records whether the view is expanded. Its child
 * rows are built each time it opens and removed each time it closes, so the views found in
 * initView must exist before either path runs.
 */
package com.dormeren.smartms.ui.view.message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.VoipSessionItem;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.ui.view.voip.VoipSessionView;
import com.dormeren.smartms.util.DateUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.util.Date;
import java.util.List;

public class MessageVoipSessionView extends MessageInfoDetailView
{

	private static final String TAG = Logger.getTagForClass(MessageVoipSessionView.class);

	private CustomFontTextView mLastSessionDate;
	private LinearLayout mSessionsContainer;
	/**
	 * Sessions of the current message; expanding is possible only when this holds more than one
	 * item.
	 */
	private List<VoipSessionItem> mVoipSessionList;
	/**
	 * Session whose date is shown while collapsed; its id also picks out its own row in the
	 * expanded list.
	 */
	private VoipSessionItem mLastSession;

	public MessageVoipSessionView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public MessageVoipSessionView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MessageVoipSessionView(Context context)
	{
		super(context);
	}

	@Override
	protected void initView()
	{
		// Inflating with this as parent makes the layout's views children of this view, so the
		// findViewById calls below resolve against them.
		View.inflate(getContext(), R.layout.message_voip_session, this);
		mSessionsContainer = (LinearLayout) findViewById(R.id.message_voip_sessions_container);
		mLastSessionDate = (CustomFontTextView) findViewById(R.id.message_voip_last_session_date);
	}

	@Override
	protected void initEvent()
	{
		mLastSessionDate.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// A null or single-item list makes the tap do nothing, which matches updateUI
				// showing no arrow icon in that case.
				if (mVoipSessionList != null && mVoipSessionList.size() > 1)
				{
					if (mSessionsContainer.getVisibility() == View.GONE)
					{
						// Rows are added before the container is shown. Because collapsing removes
						// all of them, each expand starts from an empty container and no row
						// appears twice.
						addSessionsListViews();
						mSessionsContainer.setVisibility(VISIBLE);
						// While expanded, the date text is blank and only the close icon is shown.
						mLastSessionDate.setText("");
						mLastSessionDate.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								R.drawable.ic_close_voip_message_details, 0);
					}
					else
					{
						mSessionsContainer.setVisibility(GONE);
						// Clearing the children here is what keeps the next expand from stacking a
						// second copy of every row.
						mSessionsContainer.removeAllViews();
						// The receive time is stored as text holding epoch milliseconds; an empty
						// one shows a blank date.
						String lastSessionFormattedDate = StringUtil.isEmpty(mLastSession.getReceiveCallTime())
								? "" : DateUtil.getMgmDayStyle(getContext(),
								new Date(Long.parseLong(mLastSession.getReceiveCallTime())));
						mLastSessionDate.setText(lastSessionFormattedDate);
						mLastSessionDate.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								R.drawable.ic_open_voip_message_details, 0);
					}
				}
			}
		});
	}

	/**
	 * add voip sessions list views dynamically to the session container
	 */
	private void addSessionsListViews()
	{
		VoipSessionView mVoipSessionView;
		for (VoipSessionItem voipSessionItem : mVoipSessionList)
		{
			mVoipSessionView = new VoipSessionView(getContext());
			// Ids are compared with equals, so every row whose id matches the last session gets
			// false and all other rows get true.
			if (voipSessionItem.getId().equals(mLastSession.getId()))
			{
				mVoipSessionView.setVoipSession(voipSessionItem, false);
			}
			else
			{
				mVoipSessionView.setVoipSession(voipSessionItem, true);
			}
			mSessionsContainer.addView(mVoipSessionView);
		}
	}

	/**
	 * set the list of sessions
	 * 
	 * @param voipSessionItemList
	 */
	public void setSessionList(List<VoipSessionItem> voipSessionItemList, VoipSessionItem voipSessionItem)
	{
		mVoipSessionList = voipSessionItemList;
		mLastSession = voipSessionItem;
		// The new list is applied at once, whether or not the view was expanded before.
		updateUI();
	}

	/**
	 * update the UI in case of session expanded or not
	 */
	private void updateUI()
	{
		// When a new list arrives while expanded, the view collapses and drops the old rows, so
		// rows from the previous list do not stay on screen.
		if (mSessionsContainer.getVisibility() == View.VISIBLE)
		{
			mSessionsContainer.setVisibility(GONE);
			mSessionsContainer.removeAllViews();
			String lastSessionFormattedDate = StringUtil.isEmpty(mLastSession.getReceiveCallTime())
					? "" : DateUtil.getMgmDayStyle(getContext(),
					new Date(Long.parseLong(mLastSession.getReceiveCallTime())));
			mLastSessionDate.setText(lastSessionFormattedDate);
			// A resource id of 0 means no drawable: with 3 sessions the open arrow shows, with 1
			// session nothing shows on the right.
			mLastSessionDate.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					mVoipSessionList != null && mVoipSessionList.size() > 1
							? R.drawable.ic_open_voip_message_details : 0, 0);
		}
		else
		{
			if (mVoipSessionList != null && mVoipSessionList.size() > 1)
			{
				mLastSessionDate.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.ic_open_voip_message_details, 0);
			}
			else
			{
				mLastSessionDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
			// An empty receive time clears the text, so a reused view does not keep a date from an
			// earlier message.
			if (!StringUtil.isEmpty(mLastSession.getReceiveCallTime()))
			{
				String lastSessionFormattedDate = DateUtil.getMgmDayStyle(getContext(),
						new Date(Long.parseLong(mLastSession.getReceiveCallTime())));
				mLastSessionDate.setText(lastSessionFormattedDate);
			}
			else
			{
				mLastSessionDate.setText("");
			}

		}
	}
}
