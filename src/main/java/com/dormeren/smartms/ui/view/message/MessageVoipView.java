/*
 * Renders one VoIP call message. It chooses the title, icon and backgrounds from the box type and
 * call count. It then shows the single call's duration or end status, or a counter for several
 * calls, and hands the message's sessions to the detail view below it. setMessageItem stores the
 * message, recipients and handle in inherited fields, then runs setMessageVoipContent, which calls
 * three steps in a fixed order. The title must come first because the end-status step appends to
 * the text already set. Session data come from VoipSessionDataProvider, looked up by the message
 * id.
 */
package com.dormeren.smartms.ui.view.message;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.VoipMessage;
import com.dormeren.smartms.data.item.VoipSessionItem;
import com.dormeren.smartms.data.provider.VoipSessionDataProvider;
import com.dormeren.smartms.ui.activity.MessageActivity;
import com.dormeren.smartms.ui.view.BezelImageView;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.StringUtil;

import java.util.List;

public class MessageVoipView extends MessageView
{

	/**
	 * Shows how many calls the message groups; visible only when the count is not 1.
	 */
	protected CustomFontTextView mCallCountTextView;
	/**
	 * Shows the single call's duration in brackets; hidden for missed calls, for several calls and
	 * when no duration is available.
	 */
	protected CustomFontTextView mCallDurationTextView;
	private LinearLayout mVoipMessageContainer;

	public MessageVoipView(Context context)
	{
		super(context);
	}

	@Override
	protected void initView()
	{
		View.inflate(getContext(), R.layout.message_voip, this);
		mMessageContentLayout = (LinearLayout) findViewById(R.id.message_voip_container_layout);
		mAttachmentContainerLayout = (LinearLayout) findViewById(R.id.message_voip_attachment_container_layout);
		// The view at this id is later cast to MessageVoipSessionView in setVoipSessions, so the
		// layout must hold that type here.
		mMessageInfoDetailView = (MessageInfoDetailView) findViewById(R.id.message_voip_session);
		mContactIconImageView = (BezelImageView) findViewById(R.id.message_voip_replyer_icon);
		mNameTextView = (TextView) findViewById(R.id.message_voip_replyer_name);
		mVoipMessageContainer = (LinearLayout) findViewById(R.id.message_voip_container);
		mContentTextView = (TextView) findViewById(R.id.message_voip_text_content);
		mCallDurationTextView = (CustomFontTextView) findViewById(R.id.message_voip_duration);
		mCallCountTextView = (CustomFontTextView) findViewById(R.id.message_voip_count);
		// A null typeface keeps the view's current font family and applies only the italic style.
		mNameTextView.setTypeface(null, Typeface.ITALIC);
	}

	@Override
	public void setMessageItem(BaseMessage message, boolean isBodyChecked, boolean isAttachmentChecked,
			List<PhoneItem> recipients, MessageActivity.InstanceHandle handle, int mode,
			MessageView.IMessageSelection messageSelection)
	{
		// The selection flags, mode and selection callback are not used by this override.
		mBaseMessage = message;
		mRecipientList = recipients;
		mHandler = handle;
		mContentTextView.setVisibility(VISIBLE);
		setMessageVoipContent();
	}

	/**
	 * setting the Voip Message Item data
	 */
	private void setMessageVoipContent()
	{
		mContentTextView.setVisibility(VISIBLE);
		// The cast requires the message to be a VoipMessage; any other BaseMessage throws
		// ClassCastException here.
		VoipMessage voipMessage = (VoipMessage) mBaseMessage;
		// Order matters: the end-status step reads mContentTextView's text and appends to it, so
		// the title has to be set first.
		setVoipMessageContent(voipMessage);
		setVoipMessageDurationOrCounter(voipMessage);
		setVoipSessions(voipMessage);
	}

	/**
	 * retrieve and set the correct content of the voip message
	 * 
	 * @param voipMessage
	 */
	private void setVoipMessageContent(VoipMessage voipMessage)
	{
		// If the box type matches none of the six cases, the title stays null and the icon stays
		// 0. The check at the end then leaves the text view unchanged.
		String messageTitle = null;
		int messageIconId = 0;
		switch (voipMessage.getVoipBoxType())
		{
		case BaseMessage.INCOMING_LIVE_AUDIO:
		case BaseMessage.INCOMING_POC_AUDIO:
			mVoipMessageContainer.setBackgroundResource(R.drawable.voip_message_incoming_call_bg);
			mMessageInfoDetailView.setBackgroundResource(R.drawable.voip_message_incoming_call_bottom_bg);
			// Only a count of exactly 1 uses the singular string; any other value, including 0,
			// uses the plural one.
			if (voipMessage.getCallCount() == 1)
			{
				if (voipMessage.getVoipBoxType() == BaseMessage.INCOMING_LIVE_AUDIO)
				{
					messageTitle = getResources().getString(R.string.voip_message_one_incoming_call);
				}
				else
				{
					messageTitle = getResources().getString(R.string.voip_message_one_incoming_walkie_talkie);
				}
			}
			else
			{
				if (voipMessage.getVoipBoxType() == BaseMessage.INCOMING_LIVE_AUDIO)
				{
					messageTitle = getResources().getString(R.string.voip_message_multiple_incoming_call);
				}
				else
				{
					messageTitle = getResources().getString(R.string.voip_message_multiple_incoming_walkie_talkie);
				}
			}
			// The live-audio type gets the call icon, and the other type in this case pair gets
			// the walkie-talkie icon; the same pattern repeats for outgoing and missed.
			messageIconId = (voipMessage.getVoipBoxType() == BaseMessage.INCOMING_LIVE_AUDIO) ? R.drawable.ic_incoming_call
					: R.drawable.ic_incoming_walkie_talkie;
			break;
		case BaseMessage.OUTGOING_LIVE_AUDIO:
		case BaseMessage.OUTGOING_POC_AUDIO:
			mVoipMessageContainer.setBackgroundResource(R.drawable.voip_message_outgoing_call_bg);
			mMessageInfoDetailView.setBackgroundResource(R.drawable.voip_message_outgoing_call_bottom_bg);
			if (voipMessage.getCallCount() == 1)
			{
				if (voipMessage.getVoipBoxType() == BaseMessage.OUTGOING_LIVE_AUDIO)
				{
					messageTitle = getResources().getString(R.string.voip_message_one_outgoing_call);
				}
				else
				{
					messageTitle = getResources().getString(R.string.voip_message_one_outgoing_walkie_talkie);
				}
			}
			else
			{
				if (voipMessage.getVoipBoxType() == BaseMessage.OUTGOING_LIVE_AUDIO)
				{
					messageTitle = getResources().getString(R.string.voip_message_multiple_outgoing_call);
				}
				else
				{
					messageTitle = getResources().getString(R.string.voip_message_multiple_outgoing_walkie_talkie);
				}
			}
			messageIconId = (voipMessage.getVoipBoxType() == BaseMessage.OUTGOING_LIVE_AUDIO) ? R.drawable.ic_outgoing_call
					: R.drawable.ic_outgoing_walkie_talkie;
			break;
		case BaseMessage.MISSED_CALL_LIVE_AUDIO:
		case BaseMessage.MISSED_CALL_POC_AUDIO:
			mVoipMessageContainer.setBackgroundResource(R.drawable.voip_message_missed_call_bg);
			mMessageInfoDetailView.setBackgroundResource(R.drawable.voip_message_missed_call_bottom_bg);
			if (voipMessage.getCallCount() == 1)
			{
				if (voipMessage.getVoipBoxType() == BaseMessage.MISSED_CALL_LIVE_AUDIO)
				{
					messageTitle = getResources().getString(R.string.voip_message_one_missed_call);
				}
				else
				{
					messageTitle = getResources().getString(R.string.voip_message_one_missed_walkie_talkie);
				}
			}
			else
			{
				if (voipMessage.getVoipBoxType() == BaseMessage.MISSED_CALL_LIVE_AUDIO)
				{
					messageTitle = getResources().getString(R.string.voip_message_multiple_missed_call);
				}
				else
				{
					messageTitle = getResources().getString(R.string.voip_message_multiple_missed_walkie_talkie);
				}
			}
			messageIconId = (voipMessage.getVoipBoxType() == BaseMessage.MISSED_CALL_LIVE_AUDIO) ? R.drawable.ic_missed_call
					: R.drawable.ic_missed_walkie_talkie;
			break;
		}
		// This is reached with a title only when one of the switch cases matched.
		if (!StringUtil.isEmpty(messageTitle))
		{
			mContentTextView.setText(messageTitle);
			// The drawable goes on the left side, before the text.
			mContentTextView.setCompoundDrawablesWithIntrinsicBounds(messageIconId, 0, 0, 0);
			// Padding is given in pixels, so the gap does not scale with screen density.
			mContentTextView.setCompoundDrawablePadding(5);
		}
	}

	/**
	 * set the voip message duration in case of having one call or the counter of calls in case of multiple calls
	 * 
	 * @param voipMessage
	 */
	private void setVoipMessageDurationOrCounter(VoipMessage voipMessage)
	{
		// Every count other than 1 falls to the counter branch below.
		if (voipMessage.getCallCount() == 1)
		{
			mCallCountTextView.setVisibility(GONE);
			// The last session is read only for a single call, where it supplies the end status
			// and duration.
			VoipSessionItem voipItem = VoipSessionDataProvider.getInstance(getContext())
					.getLastVoipSessionByMessageId(voipMessage.getId());
			// Missed single calls show neither a duration nor an end-status suffix.
			if (voipMessage.getVoipBoxType() == BaseMessage.MISSED_CALL_LIVE_AUDIO
					|| voipMessage.getVoipBoxType() == BaseMessage.MISSED_CALL_POC_AUDIO)
			{
				mCallDurationTextView.setVisibility(GONE);
			}
			else if (voipMessage.getVoipBoxType() == BaseMessage.OUTGOING_LIVE_AUDIO
					|| voipMessage.getVoipBoxType() == BaseMessage.INCOMING_LIVE_AUDIO)
			{
				// end call status: 2 unanswered, 3 declined, 4 busy
				switch (voipItem.getEndCallStatus())
				{
				// The suffix is joined to the title with " : ", for example the one-outgoing-call
				// title followed by " : " and the busy string.
				case VoipSessionItem.UNANSWERING:
					mContentTextView.setText(mContentTextView.getText() + " : "
							+ getResources().getString(R.string.voip_outgoing_end_status_call_unanswering));
					mCallDurationTextView.setVisibility(GONE);
					break;
				case VoipSessionItem.DECLINED:
					mContentTextView.setText(mContentTextView.getText() + " : "
							+ getResources().getString(R.string.voip_outgoing_end_status_call_declined));
					mCallDurationTextView.setVisibility(GONE);
					break;
				case VoipSessionItem.BUSY:
					mContentTextView.setText(mContentTextView.getText() + " : "
							+ getResources().getString(R.string.voip_outgoing_end_status_call_busy));
					mCallDurationTextView.setVisibility(GONE);
					break;
				default:
					// Any other end status falls here, and the duration string is taken from the
					// session item; an empty string hides the duration view.
					String outgoingCallDuration = voipItem.getCallDuration(voipItem);
					if (!StringUtil.isEmpty(outgoingCallDuration))
					{
						mCallDurationTextView.setVisibility(VISIBLE);
						mCallDurationTextView.setText("(" + outgoingCallDuration + ")");
					}
					else
					{
						mCallDurationTextView.setVisibility(GONE);
					}
					break;
				}
			}
			else
			{
				// Single walkie-talkie calls, incoming or outgoing, reach this branch and show a
				// duration with no end-status check.
				String incomingCallDuration = voipItem.getCallDuration(voipItem);
				if (!StringUtil.isEmpty(incomingCallDuration))
				{
					mCallDurationTextView.setVisibility(VISIBLE);
					mCallDurationTextView.setText("(" + incomingCallDuration + ")");
				}
				else
				{
					mCallDurationTextView.setVisibility(GONE);
				}

			}
		}
		else
		{
			// For several calls the counter replaces the duration.
			mCallCountTextView.setVisibility(VISIBLE);
			mCallDurationTextView.setVisibility(GONE);
			// Appending an empty string turns the int into text, so a count of 3 shows as "3".
			mCallCountTextView.setText(voipMessage.getCallCount() + "");
			// The counter background follows the call direction; a box type outside these cases
			// keeps whatever background the view had before.
			switch (voipMessage.getVoipBoxType())
			{
			case BaseMessage.INCOMING_LIVE_AUDIO:
			case BaseMessage.INCOMING_POC_AUDIO:
				mCallCountTextView.setBackgroundResource(R.drawable.voip_incoming_call_counter_bg);
				break;
			case BaseMessage.OUTGOING_LIVE_AUDIO:
			case BaseMessage.OUTGOING_POC_AUDIO:
				mCallCountTextView.setBackgroundResource(R.drawable.voip_outgoing_call_counter_bg);
				break;
			case BaseMessage.MISSED_CALL_LIVE_AUDIO:
			case BaseMessage.MISSED_CALL_POC_AUDIO:
				mCallCountTextView.setBackgroundResource(R.drawable.voip_missed_call_counter_bg);
				break;
			}
		}

	}

	/**
	 * get the Voip Sessions of the VoipMessage Item and pass them to the session view
	 * 
	 * @param voipMessage
	 */
	private void setVoipSessions(VoipMessage voipMessage)
	{
		List<VoipSessionItem> voipSessionItems = VoipSessionDataProvider.getInstance(getContext())
				.getVoipSessionByVoipMessageId(voipMessage.getId());
		// Two provider queries use the same message id, one for the full list and one for the last
		// session; both go to the detail view together.
		VoipSessionItem lastVoipItemSession = VoipSessionDataProvider.getInstance(getContext())
				.getLastVoipSessionByMessageId(voipMessage.getId());
		((MessageVoipSessionView) mMessageInfoDetailView).setSessionList(voipSessionItems, lastVoipItemSession);
	}
}
