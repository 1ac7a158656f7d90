/*
 * Shows a business contact, found through the "SystemContactId" extra, with a phone number, email,
 * position, photo and the groups it belongs to, laid out in wrapped rows. initView picks one phone
 * into mPhoneItem, and both the new-message action and the add-contact action use that phone.
 * Calling goes from call to an optional phone-choice dialog, then openCallOptionDialog, then
 * handleSelectedCallOptions, and dialogs are skipped wherever only one choice exists. In
 * add-contact mode the header shows an add button, and selected contacts that come back through
 * onActivityResult are returned to the caller.
 */
package com.dormeren.smartms.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.SMImageLoader;
import com.dormeren.smartms.data.provider.ThreadDataProvider;
import com.dormeren.smartms.ui.adapter.PhoneItemListAdapter;
import com.dormeren.smartms.ui.resolver.IntentUtil;
import com.dormeren.smartms.ui.resolver.MessageResolver;
import com.dormeren.smartms.ui.view.BaseTopActionBarView;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.ContactUtil;
import com.dormeren.smartms.util.DialogUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class ContactBusinessDetailActivity extends BaseActivity implements BaseTopActionBarView.ActionTopBarListener {

	private static final String TAG = Logger.getTagForClass(ContactBusinessDetailActivity.class);

	public static final int CONTACT_BUSINESS_DETAILS_REQUEST_CODE = 1001;

	private CustomFontTextView mContactDetailsUserPhoneNumber;
	private CustomFontTextView mContactDetailUserPosition;
	private CustomFontTextView mContactDetailUserEmail;

	private ImageView mCalluserIconImageView;
	private ImageView mNewMessageIconImageView;
	private ImageView mContactDetailsSendEmail;
	private ImageView mContactDetailUserImage;

	/**
	 * Stays null when the lookup fails. onCreate then finishes before initView, so every later
	 * method can use it without a null check.
	 */
	private ContactItem currentContactItem = null;

	private LinearLayout listRelatedGroup;
	// ----------------Header---------------------
	private BaseTopActionBarView mBaseTopActionBarView;

	private String mSystemContactId;

	/**
	 * From the "extra_add_contact" extra. When true, the add button shows and the message icon
	 * closes the screen instead of opening a conversation.
	 */
	private boolean mAddContact = false;

	/**
	 * The first phone that matches the rules in initView. It stays null when none matches, and
	 * then createConversation only logs a warning and onClickAddContactsListener does nothing.
	 */
	private PhoneItem mPhoneItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_business_detail);
		initResolver(getIntent());
		// The return is needed because initView and initEvent read fields of the contact.
		if (currentContactItem == null) {
			finish();
			return;
		}
		initView();
		bindService(null);
		initEvent();


	}

	private void initResolver(Intent intent) {
		Bundle extras = intent.getExtras();
		// Both extras default when absent: mAddContact becomes false and the lookup is made with a
		// null id.
		if (intent != null && extras != null) {
			mSystemContactId = extras
					.getString("SystemContactId");
			mAddContact = extras
					.getBoolean("extra_add_contact", false);
			currentContactItem = ContactDataProvider.getInstance(getApplicationContext()).getContactBySystemContactId(mSystemContactId);

		}
	}

	private void initView() {
		mContactDetailsUserPhoneNumber = (CustomFontTextView) findViewById(R.id.phone_number_contact_details);
		mContactDetailUserEmail = (CustomFontTextView) findViewById(R.id.email_adress_contact_details);
		mContactDetailUserPosition = (CustomFontTextView) findViewById(R.id.position_contact_details);
		mContactDetailUserImage = (ImageView) findViewById(R.id.contact_details_image);
		mNewMessageIconImageView = (ImageView) findViewById(R.id.contact_details_new_message);
		mCalluserIconImageView = (ImageView) findViewById(R.id.contact_details_call);
		mContactDetailsSendEmail = (ImageView) findViewById(R.id.contact_details_send_email);
		// INVISIBLE rather than GONE keeps the icon's space in the layout when there is no email.
		if (!StringUtil.isEmpty(currentContactItem.getEmail()))
			mContactDetailsSendEmail.setVisibility(View.VISIBLE);
		else
			mContactDetailsSendEmail.setVisibility(View.INVISIBLE);

		// ------------------- Header --------------------
		mBaseTopActionBarView = (BaseTopActionBarView) findViewById(R.id.base_action_bar);

		if (mAddContact)
			mBaseTopActionBarView.setAddContactButtonVisibility(View.VISIBLE);
		else
			mBaseTopActionBarView.setAddContactButtonVisibility(View.GONE);

		PhoneDataProvider mPhoneDataProvider = PhoneDataProvider.getInstance(this);
		// The user's own phone. When the shown number equals it, the message icon is hidden, so
		// users cannot message themselves.
		PhoneItem MyPhoneItem = mPhoneDataProvider.getMyPhone();

		// Server-pushed contacts show their first server-pushed phone in display format. Other
		// contacts show a number only if they are of MGM type, using the first MGM-type phone in
		// international format. All other contacts show no number.
		if (currentContactItem.isPushedFromServer()) {
			List<PhoneItem> listPhone = PhoneDataProvider.getInstance(getApplicationContext())
					.getContactPhones(currentContactItem);
			if (listPhone != null && listPhone.size() > 0) {
				for (PhoneItem phoneItem : listPhone) {
					if (phoneItem.isPushedFromServer()) {
						mPhoneItem = phoneItem;
						mContactDetailsUserPhoneNumber.setText(phoneItem.getDisplayNumber());
						// check if current user access to details his own profile
						if (MyPhoneItem.equals(phoneItem))
							mNewMessageIconImageView.setVisibility(View.INVISIBLE);
						break;
					}
				}
			}
		}
		else {
			if (currentContactItem.getType() == LocalDB.TableContacts.MGM_TYPE_MGM) {
				List<PhoneItem> listPhone = PhoneDataProvider.getInstance(getApplicationContext())
						.getContactPhones(currentContactItem);
				if (listPhone != null && listPhone.size() > 0) {
					for (PhoneItem phoneItem : listPhone) {
						if (phoneItem.getMgmType() == LocalDB.TablePhones.MGM_TYPE_MGM) {
							mPhoneItem = phoneItem;
							mContactDetailsUserPhoneNumber.setText(phoneItem
									.getInternationalNumber());
							if (MyPhoneItem.equals(phoneItem))
								mNewMessageIconImageView.setVisibility(View.INVISIBLE);
							break;
						}
					}
				}
			}
		}
		mContactDetailUserEmail.setText(currentContactItem.getEmail());
		mContactDetailUserPosition.setText(currentContactItem.getPosition());

		// Loads the contact photo, with the generic drawable used as the fallback.
		SMImageLoader.getInstance().display(mContactDetailUserImage, currentContactItem,
				R.drawable.contact_generic_man_4);

		listRelatedGroup = (LinearLayout) findViewById(R.id.group_detail_business_user_list);

	}

	private void initEvent() {
		// ------------------- Header --------------------
		mBaseTopActionBarView.setBaseTopActionBarListener(this);
		if (currentContactItem != null)
			mBaseTopActionBarView.setTitleTopActionBar(currentContactItem.getContactName());

		mContactDetailsSendEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(android.content.Intent.ACTION_VIEW);
				i.setType("message/rfc822");
				// Builds a mailto URI from the email text currently shown.
				i.setData(Uri.parse("mailto:" + mContactDetailUserEmail.getText()));
				startActivity(i);

			}
		});

		mCalluserIconImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				call(currentContactItem);
			}
		});

		mNewMessageIconImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mAddContact)
					finish();
				else

					createConversation(currentContactItem);
			}
		});

		// Builds one horizontal item per related group, an icon and then the bold group name, each
		// with a layout weight of 16, and fills the array in list order.
		List<ContactItem> listGroupContactIItem = ContactDataProvider
				.getInstance(getApplicationContext()).getRelatedGroupByContact(currentContactItem);

		if (listGroupContactIItem != null && listGroupContactIItem.size() > 0) {
			int i = 0;
			View[] view = new View[listGroupContactIItem.size()];
			for (ContactItem itelGroup : listGroupContactIItem) {

				LinearLayout linearLayoutItem = new LinearLayout(getApplicationContext());
				linearLayoutItem.setOrientation(LinearLayout.HORIZONTAL);
				linearLayoutItem.setBackgroundResource(R.drawable.details_contact_background_item_group);
				LinearLayout.LayoutParams paramsItem = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 16);
				linearLayoutItem.setLayoutParams(paramsItem);

				TextView itemGroupeName = new TextView(getApplicationContext());
				itemGroupeName.setText(itelGroup.getGroupName());
				itemGroupeName.setTextColor(Color.BLACK);
				itemGroupeName.setTypeface(null, Typeface.BOLD);
				itemGroupeName.setPadding(5, 10, 5, 10);

				ImageView iconGroup = new ImageView(getApplicationContext());
				iconGroup.setImageDrawable(getResources()
						.getDrawable(R.drawable.action_bar_group));
				iconGroup.setPadding(5, 10, 5, 10);
				linearLayoutItem.addView(iconGroup);
				linearLayoutItem.addView(itemGroupeName);
				view[i] = linearLayoutItem;
				i++;

			}
			// Runs only when at least one group exists, so populateText always gets a non-empty
			// array.
			populateText(listRelatedGroup, view, getApplicationContext());
		}

	}

	/**
	 * Wraps the given views into horizontal rows the way a flow layout does. It adds up each
	 * view's measured width and starts a new row when the running total reaches the display width
	 * minus 20 px. Example: display 720 gives a maxWidth of 700. Items 300 and 250 wide add up to
	 * 550 and stay in row one. A 200-wide item brings the total to 750, which is at least 700, so
	 * row one is committed and the third item starts row two.
	 */
	private void populateText(LinearLayout ll, View[] views, Context mContext) {

		Display display = getWindowManager().getDefaultDisplay();

		// Clears the container first, so building the rows again never duplicates them.
		ll.removeAllViews();

		int maxWidth = display.getWidth() - 20; // leave 20 px of padding
		int widthSoFar = 0; // to calculate the occupied width in a row
		LinearLayout newLL = new LinearLayout(mContext);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		newLL.setLayoutParams(params);
		newLL.setGravity(Gravity.LEFT);
		newLL.setOrientation(LinearLayout.HORIZONTAL);

		for (int i = 0; i < views.length; ++i) {

			LinearLayout itemWrapper = new LinearLayout(mContext);
			itemWrapper.setOrientation(LinearLayout.HORIZONTAL);
			itemWrapper
					.setLayoutParams(new AbsListView.LayoutParams(
							android.widget.AbsListView.LayoutParams.WRAP_CONTENT,
							android.widget.AbsListView.LayoutParams.WRAP_CONTENT));

			// Measuring with 0 specs (UNSPECIFIED) gives each view's natural size before layout.
			views[i].measure(0, 0);

			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
					views[i].getMeasuredWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
			// 10 units of distance to the right of and below each view.
			params2.setMargins(0, 0, 10, 10);
			itemWrapper.addView(views[i], params2);
			itemWrapper.measure(0, 0);

			// The running total counts the view's own width without its 10 px right margin.
			widthSoFar += views[i].getMeasuredWidth();

			if (widthSoFar >= maxWidth) {

				// The current row is committed before the item that overflowed is added, so that
				// item leads the new row. A first item that is already too wide leaves an empty
				// row ahead of it.
				ll.addView(newLL);
				newLL = new LinearLayout(mContext);
				newLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				newLL.setOrientation(LinearLayout.HORIZONTAL);
				// this is the first view so left margin=0;
				newLL.setGravity(Gravity.LEFT);
				LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(itemWrapper.getMeasuredWidth(),
						itemWrapper.getMeasuredHeight());

				newLL.addView(itemWrapper, wrapParams);
				// The new row's total starts from the wrapper's width, which includes the margin.
				widthSoFar = itemWrapper.getMeasuredWidth();

			}
			else {

				newLL.addView(itemWrapper);

			}

		}
		// Commits the last, partly filled row, which the loop never adds.
		ll.addView(newLL);
	}

	private void call(ContactItem item) {
		final List<PhoneItem> phones = PhoneDataProvider.getInstance(getApplicationContext()).getContactPhones(item);

		// With exactly one phone the picker is skipped. Any other count, including zero, shows the
		// selection dialog.
		if (phones.size() == 1) {
			openCallOptionDialog(phones.get(0));
		}
		else {
			DialogUtil.getObjectListDialog(this, item.getContactName(), new PhoneItemListAdapter(this, phones),
					0,
					0,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							PhoneItem phoneItem = phones.get(which);
							openCallOptionDialog(phoneItem);
						}
					}).show();
		}
	}

	private void openCallOptionDialog(final PhoneItem phoneItem) {
		final String[] callOptions = ContactUtil.getListCallOption(ContactBusinessDetailActivity.this, phoneItem);
		// Nothing happens when there are no options, and a single option runs at once without a
		// dialog.
		if (callOptions == null || callOptions.length == 0)
			return;

		Resources resources = getResources();

		if (callOptions.length == 1) {
			handleSelectedCallOptions(phoneItem, callOptions, 0);
		}
		else {
			DialogUtil.getListDialog(ContactBusinessDetailActivity.this, resources
					.getString(R.string.contact_options), callOptions, 0, 0,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							handleSelectedCallOptions(phoneItem, callOptions, which);
						}
					}, null).show();
		}
	}

	private void handleSelectedCallOptions(PhoneItem phoneItem, String[] callOptions, int which) {
		// Matches the chosen label against string resources. The VoIP option sends session type
		// "live", the walkie-talkie option sends "PoC", and a plain call starts the phone call
		// screen. A label that matches none of them does nothing.
		if (callOptions[which].equals(getString(R.string.contact_voip_call))) {
			ArrayList<PhoneItem> phoneList = new ArrayList<PhoneItem>();
			phoneList.add(phoneItem);
			if (mService != null)
				mService.handleOutgoingCall(phoneList, null, "live", null);
		}
		else if (callOptions[which].equals(getString(R.string.contact_walkie_talkie_call))) {
			ArrayList<PhoneItem> phoneList = new ArrayList<PhoneItem>();
			phoneList.add(phoneItem);
			if (mService != null)
				mService.handleOutgoingCall(phoneList, null, "PoC", null);
		}
		else if (callOptions[which].equals(getString(R.string.contact_call))) {
			IntentUtil.startCallActivity(this, phoneItem);
		}
	}

	private void createConversation(ContactItem currentContactItem) {

		if (mPhoneItem == null) {
			Logger.w(TAG, "createConversation : error phoneItem is null!");
		}
		else {
			String recipient = mPhoneItem.getInternationalNumber();
			// Reuses the existing non-group thread for this international number when there is
			// one. Otherwise the conversation opens with a null thread id.
			ThreadItem thread = ThreadDataProvider.getInstance(getApplicationContext())
					.getThreadByRecipientNumbers(recipient,
							ThreadItem.NO_GROUP_THREAD);
			ArrayList<PhoneItem> phoneItems = new ArrayList<PhoneItem>();
			phoneItems.add(mPhoneItem);
			if (thread != null) {
				IntentUtil.startConversation(getApplicationContext(), null, phoneItems, thread.getId());
			}
			else {
				IntentUtil.startConversation(getApplicationContext(), null, phoneItems, null);
			}
		}

	}

	/* Header implementation */
	@Override
	public void onClickIconReturnTopActionBar() {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.d(TAG, "onActivityResult : received intent with data = " + data);
		switch (requestCode) {
			case MessageResolver.SELECT_CONTACT_REQUEST_CODE:
				// Only results that carry extras are passed back with RESULT_OK, which closes this
				// screen. Other results are ignored.
				if (data != null && data.getExtras() != null) {
					setResult(Activity.RESULT_OK, data);
					finish();

				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onClickAddContactsListener() {
		// Sends the chosen phone, as a single-item list, into the contact selection flow.
		if (mPhoneItem != null) {
			ArrayList<PhoneItem> phoneItems = new ArrayList<PhoneItem>();
			phoneItems.add(mPhoneItem);
			MessageResolver.sendContactsToSelectAnother(this, null, null, phoneItems);
		}
	}

}
