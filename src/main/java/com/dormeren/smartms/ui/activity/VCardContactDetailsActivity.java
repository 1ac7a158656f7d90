/*
 * Shows a contact card in one of two modes, read from the "mode" extra. In display mode it renders
 * a received VCardAttachment, and its button saves that card to the system contacts. In edit mode
 * it renders a ContactItem, and its button returns the chosen fields to the caller as result
 * extras. onCreate runs four steps in order: initResolver sets mMode and the source object,
 * initView binds the preview widgets, initData fills them for the mode, and initEvent attaches the
 * listeners. Fields hidden in the previews are returned as empty values, and mobile numbers travel
 * as a JSON array string.
 */
package com.dormeren.smartms.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.VCardAttachment;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.SMImageLoader;
import com.dormeren.smartms.data.provider.SystemDataProvider;
import com.dormeren.smartms.ui.view.ContactVcardTopBar;
import com.dormeren.smartms.ui.view.vcard.VCardItemContentPreview;
import com.dormeren.smartms.ui.view.vcard.VCardItemPhonePreview;
import com.dormeren.smartms.ui.view.vcard.VCardItemPicturePreview;
import com.dormeren.smartms.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class VCardContactDetailsActivity extends BaseActivity implements ContactVcardTopBar.TopBarOnClickListener, View.OnClickListener {

	/**
	 * Mode values for the "mode" extra; when the extra is absent, display mode is used.
	 */
	public static int MODE_DISPLAY = 0;
	public static int MODE_EDIT = 1;
	private ContactVcardTopBar mTopBar;

	private VCardAttachment mVCardAttachment;
	private VCardItemPicturePreview mPictureVCardPreview;
	private VCardItemPhonePreview mPhoneVCardPreview;
	private VCardItemContentPreview mJobTitleVCardItemPreview;
	private VCardItemContentPreview mCompanyVCardItemPreview;
	private VCardItemContentPreview mWebSiteVCardItemPreview;
	private VCardItemContentPreview mEmailVCardItemPreview;
	private ContactItem mContact;
	private Button mVCardActionButton;
	/**
	 * Decides which source object is set: mVCardAttachment in display mode, mContact otherwise.
	 */
	private int mMode;
	/**
	 * Loaded only in edit mode; sendVCard compresses it into the returned photo bytes.
	 */
	private Bitmap contactImageBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vcard_share_contact);

		initResolver();
		initView();
		initData();
		initEvent();

	}

	/**
	 * Only the titles are set here; the field contents come later from initData, once the mode is
	 * known.
	 */
	private void initView() {
		mTopBar = (ContactVcardTopBar) findViewById(R.id.contact_vcard_top_bar);

		mJobTitleVCardItemPreview = (VCardItemContentPreview) findViewById(R.id.vcard_item_job_title_preview);
		mEmailVCardItemPreview = (VCardItemContentPreview) findViewById(R.id.vcard_item_email_preview);
		mWebSiteVCardItemPreview = (VCardItemContentPreview) findViewById(R.id.vcard_item_website_preview);
		mCompanyVCardItemPreview = (VCardItemContentPreview) findViewById(R.id.vcard_item_company_preview);
		mPictureVCardPreview = (VCardItemPicturePreview) findViewById(R.id.contact_vcard_picture);
		mPhoneVCardPreview = (VCardItemPhonePreview) findViewById(R.id.vcard_item_phone_preview);

		mJobTitleVCardItemPreview.setVCardTitle(getString(R.string.contact_vcard_job_title));
		mEmailVCardItemPreview.setVCardTitle(getString(R.string.contact_vcard_email));
		mWebSiteVCardItemPreview.setVCardTitle(getString(R.string.contact_vcard_website));
		mCompanyVCardItemPreview.setVCardTitle(getString(R.string.contact_vcard_company));
		mPhoneVCardPreview.setVCardTitle(getString(R.string.contact_vcard_mobile));

		mVCardActionButton = (Button) findViewById(R.id.vcard_contact_action_btn);
	}

	private void initData() {
		// Any value other than MODE_DISPLAY takes the edit path.
		if (mMode == MODE_DISPLAY) {
			initDisplayModeData();
		} else {
			initEditModeData();
		}
	}

	private void initEditModeData() {
		// For contacts pushed from the server, the company name is replaced by the stored
		// "OrganizationLabel" preference, or "" when it is unset, before it is displayed and later
		// returned.
		if(mContact.isPushedFromServer()){
			String contactCompany = SmartMsPreference.getInstance(this).getString("OrganizationLabel", "");
			mContact._setCompanyName(contactCompany);
		}
		mJobTitleVCardItemPreview.setVCardContent(mContact.getPosition());
		mCompanyVCardItemPreview.setVCardContent(mContact.getCompanyName());
		mWebSiteVCardItemPreview.setVCardContent(mContact.getWebSite());
		mEmailVCardItemPreview.setVCardContent(mContact.getEmail());
		mPictureVCardPreview.setVCardDisplayName(mContact.getContactName());
		mPictureVCardPreview.setPictureBitmap(mContact);
		mVCardActionButton = (Button) findViewById(R.id.vcard_contact_action_btn);
		// Kept in a field so sendVCard can compress the same image it returns.
		contactImageBitmap = SMImageLoader.getInstance().fetchSingleContactBitmap(this, mContact);

		// In edit mode the phone list comes from the phone data provider rather than from the item
		// itself.
		final List<PhoneItem> phoneList = PhoneDataProvider.getInstance(getApplicationContext()).getContactPhones(mContact);
		mPhoneVCardPreview.updatePhoneList(phoneList);

		mVCardActionButton.setText(getString(R.string.contact_vcard_top_bar_send));
	}

	private void initDisplayModeData() {

		mVCardActionButton.setText(getString(R.string.contact_vcard_top_bar_save));

		// BitmapFactory.decodeFile returns null when the path cannot be decoded.
		final Bitmap bitmap = BitmapFactory.decodeFile(mVCardAttachment.getContactPhotoUri());
		mPictureVCardPreview.setPictureBitmap(bitmap);

		mJobTitleVCardItemPreview.setVCardContent(mVCardAttachment.getContactJobTitle());
		mCompanyVCardItemPreview.setVCardContent(mVCardAttachment.getContactCompany());
		mWebSiteVCardItemPreview.setVCardContent(mVCardAttachment.getContactWebsite());
		mEmailVCardItemPreview.setVCardContent(mVCardAttachment.getContactEmail());
		mPictureVCardPreview.setVCardDisplayName(mVCardAttachment.getContactName());

		final List<String> phoneList = mVCardAttachment.getContactMobileNumberList();
		mPhoneVCardPreview.updatePhoneNumberList(phoneList);

		// Each of the six previews gets setHiddenMode, and only in display mode.
		mJobTitleVCardItemPreview.setHiddenMode();
		mCompanyVCardItemPreview.setHiddenMode();
		mWebSiteVCardItemPreview.setHiddenMode();
		mEmailVCardItemPreview.setHiddenMode();
		mPhoneVCardPreview.setHiddenMode();
		mPictureVCardPreview.setHiddenMode();

	}

	private void initEvent() {
		mTopBar.setOnTopBarClickListener(this);
		mVCardActionButton.setOnClickListener(this);

	}

	private void initResolver() {
		// One key, "contact_vcard", carries either a VCardAttachment or a ContactItem, depending
		// on the mode.
		mMode = getIntent().getIntExtra("mode", MODE_DISPLAY);
		if (MODE_DISPLAY == mMode) {
			mVCardAttachment = getIntent().getParcelableExtra("contact_vcard");
		} else {
			mContact = getIntent().getParcelableExtra("contact_vcard");
		}
	}

    @Override 
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.vcard_contact_action_btn:
			// The single action button was labelled Send or Save in initData to match this choice.
			if (mMode == MODE_EDIT) {
				sendVCard();
			} else {
				saveVCard();
			}
			break;

		default:
			break;
		}
	}

	private void saveVCard() {
		// The toast appears only when the insert succeeds; the activity closes either way.
		final boolean isSaved = SystemDataProvider.getInstance(this).insertContact(mVCardAttachment);
		if (isSaved)
			Toast.makeText(getApplicationContext(), R.string.contact_vcard_saved, Toast.LENGTH_SHORT).show();
		finish();
	}

	@SuppressLint("NewApi")
	private void sendVCard() {

		final Intent intent = new Intent();
        byte[] bs = null;
		final ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
		try {
            // With no photo URI the bytes stay null; otherwise the bitmap is compressed as JPEG at
            // quality 100, and any exception is swallowed, which also leaves the bytes null.
            if (StringUtil.isEmpty(mContact.getPhotoUri()))
                bs = null;
            else
            {
                contactImageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayBitmapStream);
                bs = byteArrayBitmapStream.toByteArray();
            }
		} catch (final Exception e) {
		}

		final boolean isContactImageHidden = mPictureVCardPreview.isHidden();
		final boolean isContactJobTitleHidden = mJobTitleVCardItemPreview.isHidden();
		final boolean isContactCompanyHidden = mCompanyVCardItemPreview.isHidden();
		final boolean isContactEmailHidden = mEmailVCardItemPreview.isHidden();
		final boolean isContactWebsiteHidden = mWebSiteVCardItemPreview.isHidden();

		intent.putExtra("first_name", mContact.getFirstName());
		intent.putExtra("last_name", mContact.getLastName());
        intent.putExtra("system_contact_id", mContact.getSystemContactId());

        // A photo hidden by the user is sent as an empty array and an empty URI, which is not the
        // same as the null bytes sent when there is no photo.
        intent.putExtra("photo_bytes", isContactImageHidden ? new byte[0] : bs);
		intent.putExtra("photo_uri", isContactImageHidden ? "" : mContact.getPhotoUri());
		intent.putExtra("contact_name", mContact.getContactName());
		intent.putExtra("contact_job_title", isContactJobTitleHidden ? "" : mContact.getPosition());
		intent.putExtra("contact_company", isContactCompanyHidden ? "" : mContact.getCompanyName());

		// Only the phones still visible in the preview are returned; for example, the list "0601",
		// "0602" becomes the string ["0601","0602"], and an empty list becomes "[]".
		final List<String> mobileNumberList = mPhoneVCardPreview.getVisiblePhoneList();
		final Gson gson = new Gson();
		final String mobileNumbers = gson.toJson(mobileNumberList);
		intent.putExtra("contact_mobile_number", mobileNumbers);
		intent.putExtra("contact_email", isContactEmailHidden ? "" : mContact.getEmail());
		intent.putExtra("contact_website", isContactWebsiteHidden ? "" : mContact.getWebSite());
        // The caller gets RESULT_OK together with all the extras built above.
        setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	public void onBackClick() {
        // Leaves without calling setResult, so the caller gets the default RESULT_CANCELED.
        finish();
	}
}
