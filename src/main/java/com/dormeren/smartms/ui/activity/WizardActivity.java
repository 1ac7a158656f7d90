/*
 * Decides at launch whether to show a one-screen setup wizard. When no "subscribe_name" preference
 * is stored, it shows a welcome text built from the user's contact name and organization label,
 * plus the organization logo. Otherwise it goes straight to MainActivity. Next stores the device
 * owner's profile name under "subscribe_name", so later launches skip the wizard. The activity
 * finishes whenever it is paused.
 */
package com.dormeren.smartms.ui.activity;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.FontUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

public class WizardActivity extends BaseActivity {

	private static final String TAG = Logger
			.getTagForClass(WizardActivity.class);

	@SuppressWarnings("unused")
	private final String MAX_NAME_LENGTH = "/25";

	private ImageView companyIcon;

	private TextView mWelcomeText;

	private String mSubscribeName;

	private Button mNextButton;
	private Button mBackButton;

	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (needWizard()) {
			setContentView(R.layout.activity_wizard);
			initView();
			initEvent();
			initData();
			bindService(null);
		} else {
			Logger.i(TAG, "No need to wizard");
			startMainActivity();
		}
	}

	/**
	 * A missing or empty stored name means the wizard still has to run.
	 */
	private boolean needWizard() {
		String name = SmartMsPreference.getInstance(this).getString(
				"subscribe_name", "");
		return TextUtils.isEmpty(name);
	}

	private void initView() {
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.wizard_layout);
		FontUtil.initializeCustomFonts(this, mainLayout);
		companyIcon = (ImageView) findViewById(R.id.company_icon);
		mWelcomeText = (TextView) findViewById(R.id.congrats_wizard_id);
		mNextButton = (Button) findViewById(R.id.wizard_next_btn);
		mBackButton = (Button) findViewById(R.id.wizard_back_btn);
	}

	/**
	 * On API 14 and later, reads the device profile's raw contact display name. Any error is only
	 * logged, and mSubscribeName stays null. The welcome text uses the contact found through the
	 * stored user number; with no contact or an empty first name, both name slots are filled with
	 * empty strings. The logo is decoded only when its file exists, and a null bitmap leaves the
	 * icon empty.
	 */
	@SuppressLint("NewApi")
	private void initData() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ContentResolver cr = this.getContentResolver();
			Cursor cursor = null;
			try {
				String[] PROJECTION = new String[] { "display_name" };
				cursor = cr.query(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI, PROJECTION,
						null, null, null);
				// With several profile rows, the last one with a non-empty name is used.
				if (cursor != null && cursor.moveToLast()) {
					int ind = cursor.getColumnIndex("display_name");
					if (!cursor.isNull(ind)) {
						String name = cursor.getString(ind);
						if (!TextUtils.isEmpty(name))
							mSubscribeName = name;
					}
				}
			} catch (Exception e) {
				Logger.e(TAG, "getMyselfContactName error", e);
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		String userNumber = SmartMsPreference.getInstance(this).getString(
				"user_name", "");
		PhoneItem myselfPhone = PhoneDataProvider.getInstance(this)
				.getOrCreatePhoneWithRecipientByNumber(userNumber);
		ContactItem myselfContact = ContactDataProvider.getInstance(this)
				.getContactBySystemContactId(
						myselfPhone.getSystemContactId());
		String organization = SmartMsPreference.getInstance(this).getString(
				"OrganizationLabel", "");
		String welcomeText;
		if (myselfContact == null
				|| StringUtil.isEmpty(myselfContact.getFirstName())) {
			welcomeText = getString(R.string.congrats_wizard, "", "", organization);
		} else {
			welcomeText = getString(R.string.congrats_wizard,
					myselfContact.getFirstName(), myselfContact.getLastName(),
					organization);
		}
		// The string resource is rendered as HTML, so markup in it or in the inserted names is
		// interpreted.
		mWelcomeText.setText(Html.fromHtml(welcomeText));

		String logo = SmartMsPreference.getInstance(this).getString(
				"OrganizationLogoPath", "");
		Bitmap logoBitmap = null;
		if (FileUtil.isExist(logo))
			logoBitmap = BitmapFactory.decodeFile(logo);
		companyIcon.setImageBitmap(logoBitmap);

	}

	private void initEvent() {
		mNextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The profile name, once stored, tells needWizard that the wizard is done.
				SmartMsPreference.getInstance(WizardActivity.this).putString(
						"subscribe_name", mSubscribeName);
				startMainActivity();
			}
		});
		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
	}

	/**
	 * finish removes the wizard from the back stack, so Back from MainActivity does not return
	 * here.
	 */
	private void startMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Finishing on every pause means that leaving the screen ends it. The next launch runs
	 * needWizard again.
	 */
	@Override
	protected void onPause() {
		finish();
		super.onPause();
	}
}
