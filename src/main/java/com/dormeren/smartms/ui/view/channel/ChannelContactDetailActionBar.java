/*
 * Action bar shown above a channel contact's detail, with a back area, the group icon and name,
 * and a toggle that reflects whether the group's voice channel is active. Each constructor
 * inflates the layout and then attaches handlers, which forward back clicks and toggle changes to
 * one registered listener. Events that arrive with no listener set are dropped. setGroupContact
 * fills the icon and title from the contact and reads the channel's active state from the channel
 * store, keyed by the group id.
 */
package com.dormeren.smartms.ui.view.channel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.VoipChannelItem;
import com.dormeren.smartms.data.provider.SMImageLoader;
import com.dormeren.smartms.data.provider.VoipChannelDataProvider;
import com.dormeren.smartms.ui.view.BezelImageView;
import com.dormeren.smartms.ui.view.SwToggleButton;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;

/**
 * View of the action bar for a channel contact
 */
@SuppressLint("NewApi")
public class ChannelContactDetailActionBar extends LinearLayout {

	/**
	 * Listener triggered on interaction with the channel contact detail action bar
	 */
	public interface ChannelContactDetailActionBarListener {
		public void onClickBack();

		/**
		 * The toggle's callBack is passed through unchanged for the listener to use.
		 */
		public void onToogleStateChanged(boolean isChecked, SwToggleButton.ToggleCallBack callBack);

	}

	private LinearLayout mBack;
	private BezelImageView mIcon;
	private CustomFontTextView mTitle;
	private SwToggleButton mToggleButton;

	private ContactItem mGroupContact;

    private TextView mIconGroupCount;

	private ChannelContactDetailActionBarListener mChannelContactDetailActionBarListener;

	/**
	 * Constructor
	 *
	 * @param context
	 */
	public ChannelContactDetailActionBar(Context context) {
		super(context);
		// initView must run before initEvent, because initEvent attaches handlers to the views
		// that initView looks up.
		initView(context);
		initEvent();
	}

	/**
	 * Constructor
     *
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public ChannelContactDetailActionBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
		initEvent();
	}

	/**
	 * Constructor
	 *
	 * @param context
	 * @param attrs
	 */
	public ChannelContactDetailActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
		initEvent();
	}

	/**
	 * Method to initialise display
	 * 
	 * @param context
	 */
	protected void initView(Context context) {
		inflate(context, R.layout.channel_contact_detail_action_bar, this);
		mBack = (LinearLayout) findViewById(R.id.channel_contact_detail_action_bar_back_container);
		mIcon = (BezelImageView) findViewById(R.id.channel_contact_detail_action_bar_icon);
		mTitle = (CustomFontTextView) findViewById(R.id.channel_contact_detail_action_bar_title);
		mToggleButton = (SwToggleButton) findViewById(R.id.channel_contact_detail_action_bar_toggle_btn);
        mIconGroupCount = (TextView) findViewById(R.id.channel_contact_detail_action_bar_icon_group_count);

	}

	private void initEvent() {
		mToggleButton.setOnCheckedChangeListener(new SwToggleButton.OnToggleChangeStateListener() {
			@Override
			public void onChecked(boolean isChecked, SwToggleButton.ToggleCallBack callBack) {
				if (mChannelContactDetailActionBarListener != null) {
					// The listener is read at event time, so it may be registered after
					// construction.
					mChannelContactDetailActionBarListener.onToogleStateChanged(isChecked, callBack);
				}
			}
		});
		mBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mChannelContactDetailActionBarListener != null) {
					mChannelContactDetailActionBarListener.onClickBack();
				}
			}
		});
	}

	/**
	 * Method to register the channel contact detail listener
	 *
	 * @param channelContactDetailActionBarListener
	 */
    public void setChannelContactDetailActionBarListener
            (ChannelContactDetailActionBarListener channelContactDetailActionBarListener) {
		// Passing null stops forwarding; the handlers stay attached and simply skip the call.
		mChannelContactDetailActionBarListener = channelContactDetailActionBarListener;
	}

	private void setTitle(String title) {
		mTitle.setText(title);
	}

	private void setToggleChecked(int state) {
		// Any state other than the two known constants leaves the toggle as it was.
		switch (state) {
		case VoipChannelItem.CHANNEL_INACTIVE:
			mToggleButton.setChecked(false);
			// The toggle's gravity and padding move with the checked state: left with 17 px of
			// left padding when off, right with 20 px of right padding when on. setPadding takes
			// raw pixels, so these values are not scaled by screen density.
			mToggleButton.setGravity(Gravity.LEFT);
			mToggleButton.setPadding(17, 0, 0, 0);
			break;
		case VoipChannelItem.CHANNEL_ACTIVE:
			mToggleButton.setChecked(true);
			mToggleButton.setGravity(Gravity.RIGHT);
			mToggleButton.setPadding(0, 0, 20, 0);
			break;

		default:
			break;
		}
	}

	private void setGroupIcon(ContactItem groupContact) {
		// Loads the icon by the contact's system id, with the generic contact drawable as the
		// fallback resource.
		SMImageLoader.getInstance().display(mIcon, groupContact.getSystemContactId(),
				R.drawable.contact_generic_man_4);
	}

	/**
	 * Method called to initialise the action bar contact
	 *
	 * @param groupContact
     *         The group contact to display
	 */
	public void setGroupContact(ContactItem groupContact) {
		// groupContact must be non-null, since its fields are read right away.
		this.mGroupContact = groupContact;
		setGroupIcon(groupContact);
		setTitle(groupContact.getGroupName());
		// The channel session id is the group id as a string, so group id 42 looks up session
		// "42".
		VoipChannelItem voipChannelItem = VoipChannelDataProvider.getInstance(getContext()).getVoipChannelBySessionId(
				String.valueOf(groupContact.getGroupId()));
		setToggleChecked(voipChannelItem.getActiveChannel());
	}
}
