/*
 * Shows the recipient header of a message thread: a single-recipient panel for one-to-one threads,
 * or one text line listing several recipients or a group name. setData stores the phones and
 * contacts and picks the layout from the thread mode. The call button, walkie-talkie button and
 * business-details tap read those stored lists later. One image button has two roles, group-name
 * editing or starting a walkie-talkie call, and showGroupNameEditable switches between them using
 * the thread id given through handleWalkieTalkieButtonVisibility. Clicks are passed out through
 * listener interfaces that the host sets.
 */
package com.dormeren.smartms.ui.view.message;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.SystemDataProvider;
import com.dormeren.smartms.data.provider.ThreadDataProvider;
import com.dormeren.smartms.ui.resolver.IntentUtil;
import com.dormeren.smartms.ui.view.listener.RecipientEditListViewListenerUtil;
import com.dormeren.smartms.util.ContactUtil;
import com.dormeren.smartms.util.DialogUtil;
import com.dormeren.smartms.util.FontUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.StringUtil;
import com.dormeren.smartms.util.VoipRecipientUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Message view to manage recipient's names figured on the message view
 */
public class MessageRecipientNamesView extends FrameLayout {

	private static final String TAG = Logger.getTagForClass(MessageRecipientNamesView.class);

	private Context mContext;
	private LinearLayout mMoreRecipientsContainer;
	private TextView mMoreRecipients;
	private LinearLayout mOneRecipientContainer;

	private LinearLayout mNoNameContainer;
	private TextView mNoShowNumber;
	private LinearLayout mHadNameContainer;
	private TextView mHadShowName;
	private TextView mHadShowNumber;
	private ImageButton mRecipientCall;
	private LinearLayout mAddToContacts;
	/**
	 * One button with two roles. Its icon and click listener are swapped by showGroupNameEditable,
	 * so which action a tap runs depends on the last call to that method.
	 */
	private ImageButton mGroupNameEditOrStartWalkieTalkieButton;

	private OnClickEditGroupNameListener mClickEditGroupNameListener;
	/**
	 * Built once in initEvent and reattached whenever the shared button changes role.
	 */
	private View.OnClickListener mEditGroupNameOnClickListener;
	private View.OnClickListener mWalkieTalkieOnClickListener;

	/**
	 * Set only by setData and null until then, which is why the click handlers check it before
	 * reading index 0.
	 */
	private ArrayList<PhoneItem> mPhones;
	private ArrayList<ContactItem> mContactItems;
	/**
	 * Holds a ThreadItem thread-type constant. getGroupName returns text only when it equals
	 * THREAD_TYPE_GROUP.
	 */
	private int mMode;

	private RecipientEditListViewListenerUtil.OnClickVoipListener mOnClickVoipListener;
	/**
	 * Set by handleWalkieTalkieButtonVisibility. While it is empty, showGroupNameEditable(false)
	 * always hides the shared button.
	 */
	private String mCurrentThreadId;

	public MessageRecipientNamesView(Context context) {
		this(context, null);
	}

	public MessageRecipientNamesView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MessageRecipientNamesView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		// initView must run first, because initEvent attaches listeners to the views that initView
		// looks up.
		initView();
		initEvent();
	}

	private void initView() {
		// Passing this as the root attaches the inflated children to this FrameLayout, so the
		// findViewById calls below search them.
		View v = View.inflate(mContext, R.layout.message_recipient_names, this);
		FontUtil.initializeCustomFonts(getContext(), v);
		mMoreRecipientsContainer = (LinearLayout) findViewById(R.id.recipient_names_more_recipients_container);
		mMoreRecipients = (TextView) findViewById(R.id.recipient_names);
		mGroupNameEditOrStartWalkieTalkieButton = (ImageButton) findViewById(R.id.recipient_names_group_name_edit_or_start_walkie_talkie_button);
		// No thread id is known yet, so this only hides the shared button.
		showGroupNameEditable(false);

		mOneRecipientContainer = (LinearLayout) findViewById(R.id.recipient_names_one_recipient_container);
		mHadNameContainer = (LinearLayout) findViewById(R.id.recipient_names_had_name_container);
		mHadShowName = (TextView) findViewById(R.id.recipient_names_had_show_name);
		mHadShowNumber = (TextView) findViewById(R.id.recipient_names_had_show_number);
		mNoNameContainer = (LinearLayout) findViewById(R.id.recipient_names_no_name_container);
		mNoShowNumber = (TextView) findViewById(R.id.recipient_names_no_show_number);
		mRecipientCall = (ImageButton) findViewById(R.id.recipient_names_call);
		mAddToContacts = (LinearLayout) findViewById(R.id.recipient_names_add_to_contacts);
	}

	private void initEvent() {

		mRecipientCall.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the first stored phone is called, the same entry the one-to-one layout
				// displays.
				if (mPhones == null || mPhones.size() == 0) {
					return;
				}

				PhoneItem phoneItem = mPhones.get(0);
				if (phoneItem == null) {
					return;
				}
				openCall(phoneItem);
			}
		});

		mEditGroupNameOnClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mClickEditGroupNameListener != null) {
					mClickEditGroupNameListener.onClickEditGroupNameListener();
				}
			}
		};

		mWalkieTalkieOnClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.d(TAG, "start walkie_talkie");
				if (mOnClickVoipListener != null) {
					// Sends the whole stored recipient set with the "PoC" tag, the same tag the
					// walkie-talkie call option uses for a single phone.
					mOnClickVoipListener.onClickVoipCall(mPhones, mContactItems, "PoC", false);
				}
			}
		};

		// The button starts in its walkie-talkie role; showGroupNameEditable replaces this
		// listener when the role changes.
		mGroupNameEditOrStartWalkieTalkieButton.setOnClickListener(mWalkieTalkieOnClickListener);

		mHadNameContainer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mIBusinessContactDetailsClickListener == null
						|| mPhones == null || mPhones.size() == 0) {
					return;
				}

				PhoneItem phone = mPhones.get(0);
				if (phone == null) {
					return;
				}

				PhoneDataProvider phoneDataProvider = PhoneDataProvider.getInstance(mContext);
				PhoneItem myPhone = phoneDataProvider.getMyPhone();
				// Business details open only when the phone is not the user's own and is marked as
				// pushed from the server; any other tap does nothing.
				if (!phone.equals(myPhone) && phone.isPushedFromServer()) {
					// Display Business Contact Details
					mIBusinessContactDetailsClickListener.onClickBusinessContactDetailsListener(phone);
				}
			}
		});
	}

	/**
	 * Display dialog to choose a call option, or handle it directly when there is only one
	 */
	private void openCall(PhoneItem phoneItem) {
		String[] callOptions = ContactUtil.getListCallOption(mContext, phoneItem);
		if ((callOptions == null) || (callOptions.length == 0)) {
			return;
		}

		Resources resources = mContext.getResources();
		// With exactly one option the choice is handled at once as index 0 and no dialog is shown.
		if (callOptions.length == 1) {
			handleSelectedCallOptions(phoneItem, callOptions, 0);
		} else {

			DialogUtil.getListDialog(mContext,
					resources.getString(R.string.call_options),
					callOptions,
					0,
					0,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The dialog is dismissed before the option is handled, so it is
							// closed before the next action begins.
							dialog.dismiss();
							handleSelectedCallOptions(phoneItem, callOptions, which);

						}
					},
					null)
					.show();
		}
	}

	private void handleSelectedCallOptions(PhoneItem phoneItem, String[] callOptions, int which) {
		// The option is matched by its displayed label against localized strings. A label equal to
		// none of the three strings does nothing.
		if (callOptions[which].equals(mContext.getString(R.string.contact_voip_call))) {
			ArrayList<PhoneItem> phoneList = new ArrayList<>();
			phoneList.add(phoneItem);
			if (mOnClickVoipListener != null) {
				// The "live" tag marks a voice call and "PoC" a walkie-talkie call. Contacts are
				// passed as null because a single phone is being called.
				mOnClickVoipListener.onClickVoipCall(phoneList, null, "live", false);
			}
		} else if (callOptions[which].equals(mContext.getString(R.string.contact_walkie_talkie_call))) {
			ArrayList<PhoneItem> phoneList = new ArrayList<>();
			phoneList.add(phoneItem);
			if (mOnClickVoipListener != null) {
				mOnClickVoipListener.onClickVoipCall(phoneList, null, "PoC", false);
			}
		} else if (callOptions[which].equals(mContext.getString(R.string.contact_call))) {
			IntentUtil.startCallActivity(mContext, phoneItem);
		}
	}

	public void cancelMultipNamesClickListener() {
		mMoreRecipientsContainer.setOnClickListener(null);
	}

	/**
	 * Resets only the texts; visibility, listeners and the stored phones and contacts stay as they
	 * were.
	 */
	public void clear() {
		mHadShowName.setText("");
		mHadShowNumber.setText("");
		mNoShowNumber.setText("");
		mMoreRecipients.setText("");

	}

	/**
	 * Builds a comma-separated label with group names first, then one entry per phone: its contact
	 * display name, or its display number when it has no contact id or the lookup gives null.
	 * Example: groups [A] and phones [p1 whose contact is named Bob, p2 with no contact id and
	 * number N] give "A, Bob, N". Returns null when both lists are null or empty.
	 */
	private String getShowRecipient(List<ContactItem> listContactGroup, List<PhoneItem> phones) {
		if ((listContactGroup != null && listContactGroup.size() != 0) ||
				(phones != null && phones.size() != 0)) {
		} else {
			Logger.d(TAG, "getShowRecipient : phones and contactItems are empty");
			return null;
		}

		StringBuffer sb = new StringBuffer();

		int size;
		int i;

		if (listContactGroup != null && listContactGroup.size() != 0) {
			size = listContactGroup.size();

			for (i = 0; i < size; i++) {
				ContactItem contactItem = listContactGroup.get(i);
				sb.append(contactItem.getGroupName());
				if (i != size - 1) {
					sb.append(", ");
				}
			}
		}

		if (phones != null && phones.size() != 0) {

			// Adds the separator between the group part and the phone part only when the group
			// part produced text.
			if (!StringUtil.isEmpty(sb.toString())) {
				sb.append(", ");
			}
			size = phones.size();

			for (i = 0; i < size; i++) {
				PhoneItem phoneItem = phones.get(i);
				String sysContactId = phoneItem.getSystemContactId();
				String number;
				if (!StringUtil.isEmpty(sysContactId)) {
					String displayName = ContactDataProvider.getInstance(mContext).getDisplayName(sysContactId);
					if (displayName == null) {
						displayName = phoneItem.getDisplayNumber();
					}
					number = displayName;
					sb.append(number);
				} else {
					number = phoneItem.getDisplayNumber();
					sb.append(number);
				}

				if (i != size - 1) {
					sb.append(", ");
				}
			}
		}

		return sb.toString();
	}

	public void setData(int mode, ArrayList<ContactItem> listContactGroup, ArrayList<PhoneItem> phones, String groupName) {

		// Returns before touching any state, so the previous recipients and layout stay on screen.
		if ((phones == null || phones.size() == 0) && (listContactGroup == null || listContactGroup.size() == 0)) {
			Logger.d(TAG, "setData : phones and list contact Group are empty");
			return;
		}

		mPhones = phones;
		mContactItems = listContactGroup;

		mMode = mode;

		setShowMode(mMode, phones, listContactGroup, groupName);
		// Re-evaluates the shared button after every data change. It becomes visible only when the
		// stored thread id qualifies for walkie-talkie.
		showGroupNameEditable(false);
	}

	private void setShowMode(int mode, List<PhoneItem> phones, List<ContactItem> listContactGroup, String groupName) {
		switch (mode) {
			case ThreadItem.THREAD_TYPE_ONE_TO_ONE: // one to one

				Logger.d(TAG, "THREAD_TYPE_ONE_TO_ONE");
				mOneRecipientContainer.setVisibility(View.VISIBLE);
				mMoreRecipientsContainer.setVisibility(View.GONE);

				// The one-to-one layout shows only the first phone. A null entry is shown as the
				// anonymous label, with the call and add-to-contacts controls hidden.
				PhoneItem phoneItem = phones.get(0);
				if (phoneItem == null) {
					mNoNameContainer.setVisibility(View.VISIBLE);
					mHadNameContainer.setVisibility(View.GONE);
					mAddToContacts.setVisibility(View.GONE);
					mRecipientCall.setVisibility(View.GONE);
					mNoShowNumber.setText(getContext().getResources().getString(R.string.thread_recipient_anonymous));
					cancelRecipientAddToContactListener();
					return;
				}

				String sysContactId = phoneItem.getSystemContactId();
				Logger.d(TAG, "sysContactId : " + sysContactId);

            /* hide call button for admin */
				if (!phoneItem.isAdminType()) {
					mRecipientCall.setVisibility(View.VISIBLE);
				} else {
					mRecipientCall.setVisibility(View.INVISIBLE);
				}


				if (!StringUtil.isEmpty(sysContactId)) {
					Logger.d(TAG, "had name");
					mHadNameContainer.setVisibility(View.VISIBLE);
					mNoNameContainer.setVisibility(View.GONE);
					// A phone linked to a saved contact needs no add-to-contacts action, so the
					// tap handler on the no-name panel is removed.
					cancelRecipientAddToContactListener();
					ContactDataProvider contactDataProvider = ContactDataProvider.getInstance(mContext);
					String name = contactDataProvider.getDisplayName(sysContactId);
					String number = phoneItem.getDisplayNumber();
					if (name == null) {
						name = number;
					}
					mHadShowName.setText(name);
					if (!phoneItem.isAdminType()) {
						mHadShowNumber.setText(number);
					}

				} else {
					Logger.d(TAG, "no name");
					mHadNameContainer.setVisibility(View.GONE);
					mNoNameContainer.setVisibility(View.VISIBLE);


					final String phoneNumber = phoneItem.getDisplayNumber();
					// Add-to-contacts is offered only when the international number passes
					// isNumericRecipientNumbers. Otherwise the button is hidden and the tap
					// handler removed.
					if (RecipientUtil.isNumericRecipientNumbers(phoneItem.getInternationalNumber())) {
						mAddToContacts.setVisibility(View.VISIBLE);
						mNoNameContainer.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Resources resources = mContext.getResources();
								String[] strlist = {resources.getString(R.string.message_contact_create),
										resources.getString(R.string.message_contact_add_existing)};

								// Ties dialog positions to actions in the order of strlist.
								// Position 0 creates a new contact (flag 1) and position 1 adds to
								// an existing contact (flag 0).
								final HashMap<String, Integer> indexes = new HashMap<String, Integer>();
								indexes.put("create", 0);
								indexes.put("add", 1);

								DialogUtil.getListDialog(mContext,
										resources.getString(R.string.thread_conversation_options),
										strlist,
										0,
										0,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												if (which == indexes.get("create")) {
													SystemDataProvider.addContactToAdressBook(phoneNumber, mContext, 1);
												} else if (which == indexes.get("add")) {
													SystemDataProvider.addContactToAdressBook(phoneNumber, mContext, 0);
												}
											}
										},
										null).show();

							}
						});
					} else {
						mAddToContacts.setVisibility(View.GONE);
						cancelRecipientAddToContactListener();
					}

					mNoShowNumber.setText(phoneNumber);
				}
				break;
			case ThreadItem.THREAD_TYPE_ONE_TO_MANY: // multiple recipients
				mOneRecipientContainer.setVisibility(View.GONE);
				mMoreRecipientsContainer.setVisibility(View.VISIBLE);
				cancelRecipientAddToContactListener();
				// The multi-recipient line is built from both lists; no per-recipient tap actions
				// are offered here.
				String recipientNames = getShowRecipient(listContactGroup, phones);
				mMoreRecipients.setText(recipientNames);
				break;
			case ThreadItem.THREAD_TYPE_GROUP: // group
				mOneRecipientContainer.setVisibility(View.GONE);
				mMoreRecipientsContainer.setVisibility(View.VISIBLE);
				cancelRecipientAddToContactListener();

				// An empty group name leaves whatever text the line already had.
				if (!StringUtil.isEmpty(groupName)) {
					mMoreRecipients.setText(groupName);
				}
				break;

			default:
				break;
		}

	}

	/**
	 * Only stores the mode and does not redraw; it affects later getGroupName calls.
	 */
	public void updateMode(int mode) {
		mMode = mode;
	}

	public String getGroupName() {
		if (ThreadItem.THREAD_TYPE_GROUP == mMode) {
			// The name is read back from the displayed text and trimmed, so it reflects
			// setGroupName and setNfcTagGroupName as well as setData.
			return mMoreRecipients.getText().toString().trim();
		}
		return null;
	}

	public void setGroupName(String groupName) {
		if (StringUtil.isEmpty(groupName)) {
			Logger.w(TAG, "setGroupName : groupName is empty");
			return;
		}
		mMoreRecipients.setText(groupName);

	}

	public void setClickEditGroupNameListener(OnClickEditGroupNameListener clickEditGroupNameListener) {
		this.mClickEditGroupNameListener = clickEditGroupNameListener;
	}

	private IBusinessContactDetailsClickListener mIBusinessContactDetailsClickListener;

	public void setIBusinessContactDetailsClickListener(IBusinessContactDetailsClickListener iBusinessContactDetailsClickListener) {
		mIBusinessContactDetailsClickListener = iBusinessContactDetailsClickListener;
	}

	/**
	 * True switches the shared button to edit mode with the edit icon. False shows it as a
	 * walkie-talkie button only for the stored thread, and hides it otherwise.
	 */
	public void showGroupNameEditable(boolean editable) {
		if (editable) {
			mGroupNameEditOrStartWalkieTalkieButton.setVisibility(View.VISIBLE);
			mGroupNameEditOrStartWalkieTalkieButton.setImageResource(R.drawable.action_bar_edit);
			mGroupNameEditOrStartWalkieTalkieButton.setOnClickListener(mEditGroupNameOnClickListener);
		} else {
			if (!StringUtil.isEmpty(mCurrentThreadId)) {
				ThreadItem threadItem = ThreadDataProvider.getInstance(getContext()).getThreadById(mCurrentThreadId);
				// The stored thread must exist, be an active group of type THREAD_TYPE_GROUP and
				// be authorized for walkie-talkie calls by VoipRecipientUtil.
				if (threadItem != null && threadItem.isActiveGroup()
						&& threadItem.getThreadType() == ThreadItem.THREAD_TYPE_GROUP
						&& VoipRecipientUtil.isWalkieTalkieCallAthorizedForThreadTypeGroup(getContext(), threadItem)) {
					mGroupNameEditOrStartWalkieTalkieButton.setVisibility(VISIBLE);
					mGroupNameEditOrStartWalkieTalkieButton.setImageResource(R.drawable.ic_action_bar_walkie_talkie);
					mGroupNameEditOrStartWalkieTalkieButton.setOnClickListener(mWalkieTalkieOnClickListener);
					// Returning here keeps the button visible; every other non-editable path falls
					// through and hides it.
					return;
				}
			}
			mGroupNameEditOrStartWalkieTalkieButton.setVisibility(View.GONE);
		}
	}

	public interface OnClickEditGroupNameListener {
		void onClickEditGroupNameListener();
	}

	public interface IBusinessContactDetailsClickListener {
		void onClickBusinessContactDetailsListener(PhoneItem phoneItem);
	}

	/**
	 * Removes the add-to-contacts dialog handler so that a tap can no longer offer to save a
	 * number this view showed earlier.
	 */
	private void cancelRecipientAddToContactListener() {
		mNoNameContainer.setOnClickListener(null);
	}

	public void setOnClickVoipListener(RecipientEditListViewListenerUtil.OnClickVoipListener onClickVoipListener) {
		this.mOnClickVoipListener = onClickVoipListener;
	}

	/**
	 * The parameter shadows the field of the same name. The id is stored first, because the
	 * re-evaluation that follows reads it.
	 */
	public void handleWalkieTalkieButtonVisibility(String mCurrentThreadId) {
		this.mCurrentThreadId = mCurrentThreadId;
		showGroupNameEditable(false);
	}

    /**
     * Replaces the recipient line text without changing the mode or which panel is visible. An
     * empty or null result leaves the current text.
     */
    public void setNfcTagGroupName(List<ContactItem> listContactGroup, List<PhoneItem> phones){
        String recipientNames = getShowRecipient(listContactGroup, phones);
        if (StringUtil.isEmpty(recipientNames)) {
            Logger.w(TAG, "setGroupName : groupName is empty");
            return;
        }
        mMoreRecipients.setText(recipientNames);
    }

	public void setSelectModeView(){
		// Hides the action buttons for select mode. A later setData, showGroupNameEditable or
		// setShowMode call can make them visible again.
		mGroupNameEditOrStartWalkieTalkieButton.setVisibility(GONE);
		mRecipientCall.setVisibility(GONE);
		mAddToContacts.setVisibility(GONE);
	}

}
