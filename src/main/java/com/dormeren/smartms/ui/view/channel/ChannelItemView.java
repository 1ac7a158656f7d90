/*
 * Row view for one voice channel in a list, showing the group's icon, name and last activation
 * time, plus a toggle that connects to or disconnects from the channel. setChannelItem resolves
 * the group contact from the channel's session id and fills the views. It also reconciles the
 * stored active flag with the live state of the call stack, writing an inactive record when the
 * two disagree. Toggle changes go to the call handler with the stored item's session id, so they
 * rely on setChannelItem having stored an item.
 */
package com.dormeren.smartms.ui.view.channel;

import android.content.ContentValues;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.VoipChannelItem;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.SMImageLoader;
import com.dormeren.smartms.data.provider.VoipChannelDataProvider;
import com.dormeren.smartms.network.voip.VoipStackManager;
import com.dormeren.smartms.service.VoipCallHandler;
import com.dormeren.smartms.ui.view.BezelImageView;
import com.dormeren.smartms.ui.view.SwToggleButton;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.DateUtil;
import com.dormeren.smartms.util.FontUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.util.Date;

public class ChannelItemView extends RelativeLayout {

	private static final String TAG = Logger.getTagForClass(ChannelItemView.class);
	
	private BezelImageView mChannelIcon;
	private TextView mGroupCountIcon;
	private CustomFontTextView mNameChannelTextView;
	private CustomFontTextView mDateChannelTextView;
	private SwToggleButton mCheckedChannelToggleBtn;

	private VoipChannelItem mVoipChannelItem;

	public ChannelItemView(Context context) {
		// Delegates with null attributes, so both constructors inflate and wire the view exactly
		// once.
		this(context, null);
	}

	public ChannelItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
		initEvent();
	}

	private void initView() {
		View view = inflate(getContext(), R.layout.channel_item, this);
		FontUtil.initializeCustomFonts(getContext(), view);
		mChannelIcon = (BezelImageView) findViewById(R.id.channel_item_icon);
		mGroupCountIcon = (TextView) findViewById(R.id.channel_item_group_count);
		mNameChannelTextView = (CustomFontTextView) findViewById(R.id.channel_item_name);
		mDateChannelTextView = (CustomFontTextView) findViewById(R.id.channel_item_date);
		mCheckedChannelToggleBtn = (SwToggleButton) findViewById(R.id.channel_item_toggle_btn);

	}

	private void initEvent() {
		// The listener field is already set here, because instance field initializers run before
		// the constructor body that calls initEvent.
		mCheckedChannelToggleBtn.setOnCheckedChangeListener(mOnCheckedChangeListener);

	}

	private SwToggleButton.OnToggleChangeStateListener mOnCheckedChangeListener = new SwToggleButton.OnToggleChangeStateListener() {
		@Override
		public void onChecked(boolean isChecked, SwToggleButton.ToggleCallBack callBack) {
			// The requested state and the toggle's callBack are handed to the call handler
			// together with the channel's session id.
			VoipCallHandler.getInstance(getContext()).handleConnectToChannel(mVoipChannelItem.getChannelSessionId(),
					isChecked, callBack);
		}

	};

	/**
	 * Method called to init the channel view
	 * 
	 * @param voipChannelItem
	 *            : the channel item to display
	 */
	public void setChannelItem(VoipChannelItem voipChannelItem) {
		// Hidden before any early return, so the group count stays hidden whatever the outcome.
		mGroupCountIcon.setVisibility(View.GONE);
		if(voipChannelItem == null){
			Logger.e(TAG, "setChannelItem : voipChannelItem is null!");
			// On a null item, the previous item and the view contents are kept.
			return;
		}

		mVoipChannelItem = voipChannelItem;

		final ContactItem contactItem = ContactDataProvider.getInstance(getContext()).getContactByGroupId(
                mVoipChannelItem.getChannelSessionId());

		if (contactItem == null) {
			Logger.e(TAG, "setChannelItem : contactItem (retrived by ChannelSessionId) is null!");
			return;
		} else if (!contactItem.isGroup()) {
			// Only group contacts are shown; for a non-group contact the icon, name, date and
			// toggle are left untouched.
			Logger.e(TAG, "setChannelItem : contactItem (retrived by ChannelSessionId) is not a group contact!");
			return;
		}

		// Sets the icon
		SMImageLoader.getInstance().display(mChannelIcon, contactItem.getSystemContactId(),
				R.drawable.contact_generic_man_4);
		// Sets the group name
		if (!StringUtil.isEmpty(contactItem.getGroupName())) {
			mNameChannelTextView.setText(contactItem.getGroupName());
		} else {
			mNameChannelTextView.setText("");
		}

		// Sets the last connection time displayable string
		if (!StringUtil.isEmpty(mVoipChannelItem.getLastActivationStartDate())
				&& StringUtil.isNumeric(mVoipChannelItem.getLastActivationStartDate())) {
			// The start date is kept as a string of epoch milliseconds. Text such as "abc" fails
			// the numeric test and clears the date label instead of reaching parseLong.
			String date = DateUtil.getMgmDayStyle(SmartMsApplication.getContext(),
					new Date(Long.parseLong(mVoipChannelItem.getLastActivationStartDate())));
			mDateChannelTextView.setText(date);
		} else {
			mDateChannelTextView.setText("");
		}

		// Initialize the toggle button
		if (mVoipChannelItem.getActiveChannel() == VoipChannelItem.CHANNEL_ACTIVE) {

			// Error handling if the channel is registered whereas the device is
			// not connected to it
			VoipStackManager voipStackManager = VoipStackManager.getInstance(getContext());

			// A channel stored as active is kept as active only if the call stack is not idle and
			// is in a channel session. An idle stack or a non-channel session means the stored
			// flag is stale.
			if (voipStackManager.getCallStatus() == VoipStackManager.STATUS_IDLE || !voipStackManager.isChannelSession()) {

				ContentValues contentValue = new ContentValues();
				// Closes the activation at the current time, marks the channel inactive in the
				// database, then clears the preference holding the last active channel's session
				// id.
				contentValue.put("last_activation_end_date", String.valueOf(System.currentTimeMillis()));
				contentValue.put("active_channel", Integer.valueOf(LocalDB.TableVoipChannel.CHANNEL_INACTIVE));
				VoipChannelDataProvider.getInstance(getContext()).updateVoipChannel(voipChannelItem, contentValue);
				SmartMsPreference.getInstance(getContext()).putString(
                        "setting_last_active_channel_session_id", "");

				mCheckedChannelToggleBtn.setChecked(false);

			} else {
				mCheckedChannelToggleBtn.setChecked(true);
			}
		} else {
			// Every non-active state, not just the inactive constant, shows the toggle off.
			mCheckedChannelToggleBtn.setChecked(false);
		}
	}

	/**
	 * Method to retrieve the channel item
	 * 
	 * @return the channel item
	 */
	public VoipChannelItem getVoipChannelItem() {
		return mVoipChannelItem;
	}

}
