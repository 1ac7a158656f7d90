/*
 * Shows the account settings screen: the user's name, email and position from the contact record
 * matched to this phone, the company id and logo from preferences, and the profile picture.
 * Tapping the picture, when online and allowed, opens options through AttachmentUtil. A gallery or
 * camera result goes to a circular crop activity that writes to a temporary file; the crop result
 * is shown dimmed and uploaded through SettingActivity, whose callbacks restore or redraw the
 * picture. An upload transaction uuid read from preferences lets displayProfilePicture keep the
 * dimmed temporary picture on screen while that upload is still in progress. The host must be a
 * SettingActivity, because several paths cast getActivity() to it.
 */
package com.dormeren.smartms.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.SMImageLoader;
import com.dormeren.smartms.network.NetworkManager;
import com.dormeren.smartms.network.http.HttpManager;
import com.dormeren.smartms.network.http.request.BaseTransaction;
import com.dormeren.smartms.network.http.request.UploadContactPictureHttpTransaction;
import com.dormeren.smartms.service.SmartMSSettingsManager;
import com.dormeren.smartms.ui.activity.SettingActivity;
import com.dormeren.smartms.ui.view.BezelImageView;
import com.dormeren.smartms.ui.view.crop.CropImageIntentBuilder;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.AttachmentUtil;
import com.dormeren.smartms.util.BitmapUtil;
import com.dormeren.smartms.util.DialogUtil;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;
import com.dormeren.smartms.util.ViewUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SettingAccountFragment extends SettingFragment implements
		View.OnClickListener {

	private static final String TAG = Logger
			.getTagForClass(SettingAccountFragment.class);

	/**
	 * Name of the temporary file in FileUtil's storage location. The camera rotation step, the
	 * crop output, the upload and the in-progress display all use this same file.
	 */
	public static final String TEMP_IMAGE_FILE_NAME = "temp_profile_picture.jpg";
	/**
	 * Request code for the crop activity. onActivityResult tells it apart from AttachmentUtil's
	 * gallery and camera codes.
	 */
	private static int REQUEST_CROP_PICTURE = 10;

	private BezelImageView mContactPicture;
	private ImageView mCompanyImage;
	private CustomFontTextView mCompanyIconLabel;
	private CustomFontTextView mCompanyId;
	private CustomFontTextView mUserEmail;
	private CustomFontTextView mUserPostion;
	private CustomFontTextView mUserName;
	private Button mLoginButtonSupport;
	private Button mLogOutButton;

	@Override
	public int getTitleResourceId() {
		return R.string.setting_account;
	}

	/**
	 * Needs the views bound by initView first. When isContactNameChanged is true, only the text
	 * fields are refreshed and neither picture is redrawn. It returns early when the fragment is
	 * detached, because getActivity() would then be null.
	 */
	public void initData(boolean isContactNameChanged) {
		if (!isAdded()) {
			Logger.w(TAG, "initData : setting account fragment is not yet attached to the activity");
			return;
		}

		PhoneItem me = PhoneDataProvider.getInstance(getActivity()).getMyPhone();
		String compagnyId = SmartMsPreference.getInstance(getActivity()).getString("companyId", "");
		// Finds the user's own contact by the phone's system contact id. A null result hides the
		// three user text views instead of filling them.
		ContactItem meItem = ContactDataProvider.getInstance(getActivity()).getContactBySystemContactId(me.getSystemContactId());

		if(meItem == null) {
			mUserEmail.setVisibility(View.INVISIBLE);
			mUserPostion.setVisibility(View.INVISIBLE);
			mUserName.setVisibility(View.INVISIBLE);
		}

		// initialise user informations
		else {
			mUserEmail.setText(meItem.getEmail());
			mUserPostion.setText(meItem.getPosition());
			// For example, first name "Ann" and last name "Lee" display as "Ann Lee".
			mUserName.setText(meItem.getFirstName() + " " + meItem.getLastName());

			if(!isContactNameChanged) displayProfilePicture(meItem);
		}

		// initialise company informations
		mCompanyId.setText(compagnyId);
		if(!isContactNameChanged) displayCompanyLogo();
	}

	/**
	 * Redraws both pictures unconditionally. Unlike initData it has no isAdded guard, so the
	 * caller must call it only while the fragment is attached.
	 */
	public void refreshAccountPictures() {
		PhoneItem me = PhoneDataProvider.getInstance(getActivity()).getMyPhone();
		ContactItem meItem = ContactDataProvider.getInstance(getActivity()).getContactBySystemContactId(me.getSystemContactId());
		if(meItem != null) displayProfilePicture(meItem);
		displayCompanyLogo();
	}

	/**
	 * Decodes the whole logo file at full size. If the stored path is missing (default ""), it
	 * clears the image and shows the text label in its place.
	 */
	private void displayCompanyLogo() {
		String path = SmartMsPreference.getInstance(getActivity()).getString("OrganizationLogoPath", "");

		if (FileUtil.isExist(path)) {
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			mCompanyImage.setImageBitmap(bitmap);
			mCompanyIconLabel.setVisibility(View.GONE);
		} else {
			mCompanyImage.setImageBitmap(null);
			mCompanyIconLabel.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Chooses between the temporary upload picture and the contact's stored photo. Full opacity
	 * means a settled picture; half opacity means an upload is pending.
	 */
	private void displayProfilePicture(ContactItem meItem) {
		SmartMsPreference prefs = SmartMsPreference.getInstance(getActivity());
		String uuid = prefs.getString("upload_picture_transaction_uuid", "");

		// show resized picture in case of uploading
		if(!StringUtil.isEmpty(uuid)) {
			// The cast assumes that any transaction stored under this uuid is an upload
			// transaction. A null transaction falls through to the stored photo.
			BaseTransaction baseTransaction = HttpManager.getInstance(getActivity()).getTransaction(uuid);
			if (baseTransaction != null) {
				UploadContactPictureHttpTransaction uploadContactPictureHttpTransaction = (UploadContactPictureHttpTransaction) baseTransaction;
				int transactionState = uploadContactPictureHttpTransaction.getState().getValue();
				Logger.d(TAG, "displayProfilePicture : tranctionState = " + transactionState);
				// State values up to 2 keep the temporary file shown at half opacity and return
				// early. Any higher state falls through to the stored photo.
				if (transactionState <= 2) {
					String filePath = FileUtil.getStorageLocation() + File.separator + TEMP_IMAGE_FILE_NAME;
					mContactPicture.setImageBitmap(BitmapFactory.decodeFile(filePath));
					ViewUtil.setViewAlpha(mContactPicture, 0.5f);
					return;
				}
			}
		}

		// Restores full opacity, because an earlier upload or delete may have dimmed the view.
		ViewUtil.setViewAlpha(mContactPicture, 1);

		// show profile picture
		String picture = meItem.getPhotoUri();
		if (StringUtil.isEmpty(picture)) {
			Logger.d(TAG, "set default pic ");
			mContactPicture.setImageResource(R.drawable.contact_account_default_picture);
		} else {
			Logger.d(TAG, "load pic ");
			if (picture.contains("content://"))mContactPicture.setImageResource(R.drawable.contact_account_default_picture);
			else SMImageLoader.getInstance().display(mContactPicture, meItem, R.drawable.contact_account_default_picture);
		}
	}

	/**
	 * Must run after initView, since it registers listeners on the bound views.
	 */
	public void initEvent() {
		mLoginButtonSupport.setOnClickListener(this);
		mLogOutButton.setOnClickListener(this);
		mContactPicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Logger.d(TAG, "FromTime");
				// Modification defaults to allowed when the preference is absent.
				boolean isProfileModificationAllowed = SmartMsPreference.getInstance(getActivity()).getBoolean("AllowUserModificationsFromClient", true);
				// Connectivity is checked first, so an offline user sees the network toast even
				// when modification is also disallowed.
				if(!NetworkManager.getInstance(getActivity()).isConnected())
					Toast.makeText(getActivity(), R.string.network_dialog_no_connect, Toast.LENGTH_LONG).show();
				else if(!isProfileModificationAllowed)
					Toast.makeText(getActivity(), R.string.setting_account_upload_picture_not_allowed, Toast.LENGTH_LONG).show();
				else AttachmentUtil.showProfilePictureOptions(getActivity(), mProfilePictureCallback);
			}
		});
	}

	/**
	 * A null view leaves every view field null.
	 */
	public void initView(View mSettingAccountFragmentView) {
		if (mSettingAccountFragmentView != null) {
			mCompanyImage = (ImageView) mSettingAccountFragmentView.findViewById(R.id.fragment_setting_account_company_icon);
			mCompanyIconLabel = (CustomFontTextView) mSettingAccountFragmentView.findViewById(R.id.fragment_setting_account_company_icon_label);
			mCompanyId = (CustomFontTextView) mSettingAccountFragmentView.findViewById(R.id.fragment_setting_account_company_id_value);

			mUserName = (CustomFontTextView) mSettingAccountFragmentView.findViewById(R.id.fragment_setting_account_user_name);
			mUserEmail = (CustomFontTextView) mSettingAccountFragmentView.findViewById(R.id.fragment_setting_account_user_mail);
			mUserPostion = (CustomFontTextView) mSettingAccountFragmentView.findViewById(R.id.fragment_setting_account_user_position);

			mLoginButtonSupport = (Button) mSettingAccountFragmentView.findViewById(R.id.fragment_setting_account_login_support_btn);
			mLogOutButton = (Button) mSettingAccountFragmentView
					.findViewById(R.id.fragment_setting_account_logout);
			mContactPicture = (BezelImageView) mSettingAccountFragmentView
					.findViewById(R.id.fragment_setting_account_contact_photo);
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Both buttons open a confirmation dialog built by DialogUtil. Any other view id is ignored.
	 */
	@Override
	public void onClick(View v) {
		AlertDialog standardDialog;
		switch (v.getId()) {
			case R.id.fragment_setting_account_login_support_btn:
				standardDialog = DialogUtil.getStandardDialog(getActivity(), R.string.setting_dialog_redirect,
						R.string.setting_dialog_redirect_details,
						R.string.setting_dialog_redirect_positive, R.string.setting_dialog_redirect_negative,
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, int id) {
								// The dialog can outlive the fragment's attachment, so each button
								// press checks isAdded before doing anything.
								if(!isAdded()) Logger.e(TAG, "onClick : fragment not yet attached to the activity");
								else switch (id) {
									case DialogUtil.DIALOG_OK: {
										break;
									}
									case DialogUtil.DIALOG_CANCEL: {
										dialog.dismiss();
										break;
									}
								}
							}
						});
				standardDialog.show();
				break;
			case R.id.fragment_setting_account_logout:
				standardDialog = DialogUtil.getStandardDialog(getActivity(), R.string.setting_logout,
						R.string.logout_message,
						R.string.global_yes, R.string.global_no,
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, int id) {
								if(!isAdded()) Logger.e(TAG, "onClick : fragment not yet attached to the activity");
								else switch (id) {
									case DialogUtil.DIALOG_OK: {
										((SettingActivity) getActivity()).logOut();
										dialog.dismiss();
										break;
									}
									case DialogUtil.DIALOG_CANCEL: {
										dialog.dismiss();
										break;
									}
								}
							}
						});
				standardDialog.show();
				break;
			default:
				break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates with no parent, so the container's layout params are not applied to the root
		// view.
		View settingFragmentView = View.inflate(getActivity(), R.layout.fragment_setting_account, null);
		// This order matters: initData and initEvent use the fields that initView assigns.
		initView(settingFragmentView);
		initData(false);
		initEvent();
		return settingFragmentView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This same path is the camera rotation output, the crop destination and the file decoded
		// once the crop finishes.
		String filePath = FileUtil.getStorageLocation() + File.separator + TEMP_IMAGE_FILE_NAME;
		File tmpFile = new File(filePath);

		// 1 and 2 are the picker request codes; 2 is the camera
		if ((requestCode == AttachmentUtil.REQUESTCODE_GALLERY ||
				requestCode == AttachmentUtil.REQUESTCODE_CAMERA) && resultCode == Activity.RESULT_OK) {

			// Specify file and size
			Uri outputUri = Uri.fromFile(tmpFile);
			// The crop output is 200 by 200 and is written to tmpFile.
			CropImageIntentBuilder cropImage = new CropImageIntentBuilder(200, 200, outputUri);
			cropImage.setOutlineColor(0xFF03A9F4);

			Uri dataUri;
			if(requestCode == AttachmentUtil.REQUESTCODE_CAMERA) {
				// If AttachmentUtil has no camera file, a toast is shown and no crop is started.
				File photoFile = AttachmentUtil.getCameraFile();
				if(photoFile == null) {
					Logger.w(TAG, "onActivityResult (picking a picture) : failed to create a file to save image");
					Toast.makeText(getActivity(), R.string.attachment_error_file_corrupt, Toast.LENGTH_SHORT).show();
					return;
				}
				dataUri = Uri.fromFile(photoFile);
				try {
					// The camera photo is read, rotated if needed and saved to tmpFile, which then
					// becomes the crop source. If either step throws, dataUri still points at the
					// camera file.
					Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), dataUri);
					BitmapUtil.saveBitmap(BitmapUtil.rotateBitmapIfRequired(getActivity(), dataUri, bitmap), tmpFile);
					dataUri = Uri.fromFile(tmpFile);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else dataUri = data.getData();
			cropImage.setSourceImage(dataUri);
			cropImage.setCircleCrop(true);

			// Start cropping activity
			startActivityForResult(cropImage.getIntent(getActivity()), REQUEST_CROP_PICTURE);
		}
		else if (requestCode == REQUEST_CROP_PICTURE && resultCode == Activity.RESULT_OK) {
			mContactPicture.setImageBitmap(BitmapFactory.decodeFile(tmpFile.getAbsolutePath()));
			uploadPicture(tmpFile);
		}
	}

	/**
	 * Dims the picture and hands the file to SettingActivity. On success, opacity is restored. On
	 * fail or error, the picture is redrawn through displayProfilePicture, which picks the
	 * temporary or stored photo by transaction state, and a toast is shown.
	 */
	private void uploadPicture(File file) {
		Logger.d(TAG, "uploadPicture: start uploading...");
		ViewUtil.setViewAlpha(mContactPicture, 0.5f);
		((SettingActivity) getActivity()).sendUploadProfilePictureHttpRequest(new SmartMSSettingsManager.ChangeProfilePictureCallback() {
			@Override
			public void onSuccess() {
				Logger.d(TAG, "uploadPicture: success");
				if(!isAdded()) Logger.w(TAG, "on callback upload picture, setting account fragment is not yet attached to the activity");
				else ViewUtil.setViewAlpha(mContactPicture, 1);
			}

			@Override
			public void onFail() {
				Logger.d(TAG, "uploadPicture: fail");
				if(!isAdded()) Logger.w(TAG, "on callback upload picture, setting account fragment is not yet attached to the activity");
				else {
					PhoneItem me = PhoneDataProvider.getInstance(getActivity()).getMyPhone();
					ContactItem meItem = ContactDataProvider.getInstance(getActivity()).getContactBySystemContactId(me.getSystemContactId());
					// With no contact record, only the opacity is reset and the cropped picture
					// stays on screen.
					if(meItem != null) displayProfilePicture(meItem);
					else ViewUtil.setViewAlpha(mContactPicture, 1);
					Toast.makeText(getActivity(), getString(R.string.setting_account_upload_picture_error), Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onError() {
				Logger.d(TAG, "uploadPicture: error");
				if(!isAdded()) Logger.w(TAG, "on callback upload picture, setting account fragment is not yet attached to the activity");
				else {
					PhoneItem me = PhoneDataProvider.getInstance(getActivity()).getMyPhone();
					ContactItem meItem = ContactDataProvider.getInstance(getActivity()).getContactBySystemContactId(me.getSystemContactId());
					if(meItem != null) displayProfilePicture(meItem);
					else ViewUtil.setViewAlpha(mContactPicture, 1);
					Toast.makeText(getActivity(), getString(R.string.setting_account_upload_picture_error), Toast.LENGTH_LONG).show();
				}
			}
		}, file);
	}

	/**
	 * Builds a chooser for any image type through ACTION_GET_CONTENT, titled "Select picture".
	 */
	public Intent getPickImageIntent(Context context) {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		return Intent.createChooser(intent, "Select picture");
	}

	/**
	 * Passed to AttachmentUtil.showProfilePictureOptions. Pickers are started through this
	 * fragment's startActivityForResult so their results reach this fragment's onActivityResult.
	 * Delete dims the picture and asks SettingActivity to remove it.
	 */
	AttachmentUtil.ProfilePictureCallback mProfilePictureCallback = new AttachmentUtil.ProfilePictureCallback() {
		@Override
		public void startAttachmentActivityForResult(Intent intent, int requestCode) {
			startActivityForResult(intent, requestCode);
		}

		@Override
		public void deletePicture() {
			ViewUtil.setViewAlpha(mContactPicture, 0.5f);
			((SettingActivity) getActivity()).sendDeleteProfilePicture(mDeleteProfilePictureCallback);
		}
	};

	/**
	 * Receives the outcome of sendDeleteProfilePicture. Every path checks isAdded before touching
	 * views.
	 */
	SmartMSSettingsManager.ChangeProfilePictureCallback mDeleteProfilePictureCallback = new SmartMSSettingsManager.ChangeProfilePictureCallback() {
		@Override
		public void onSuccess() {
			Logger.d(TAG, "DeleteProfilePicture: success");
			if(!isAdded()) Logger.w(TAG, "on callback delete picture, setting account fragment is not yet attached to the activity");
			else {
				PhoneItem myPhone = PhoneDataProvider.getInstance(getActivity()).getMyPhone();
				ContactItem meItem = ContactDataProvider.getInstance(getActivity()).getContactBySystemContactId(myPhone.getSystemContactId());

				// The cached file name is the international number without its plus sign:
				// "+15550100" becomes "15550100.jpg" in the hidden attachments folder.
				String imageName = myPhone.getInternationalNumber().replace("+", "");
				File file = new File(FileUtil.getAttachmentsHideFromSystemFolderPath() + File.separator + imageName + ".jpg");
				// The boolean result is ignored, so a file that is already missing causes no
				// error.
				file.delete();
				Logger.d(TAG, "DeleteProfilePicture: picture deleted from local storage");

				ViewUtil.setViewAlpha(mContactPicture, 1);
				if (meItem == null) mContactPicture.setImageResource(R.drawable.contact_account_default_picture);
				else {
					// Clears the loader's cache entry for the photo uri first, so display does not
					// reuse the deleted bitmap.
					SMImageLoader.getInstance().invalidateCache(meItem.getPhotoUri());
					SMImageLoader.getInstance().display(mContactPicture, meItem, R.drawable.contact_account_default_picture);
				}
			}
		}

		@Override
		public void onFail() {
			Logger.d(TAG, "DeleteProfilePicture: fail");
			if(!isAdded()) Logger.w(TAG, "on callback delete picture, setting account fragment is not yet attached to the activity");
			else {
				// On fail or error, the current picture is kept; only opacity is restored and an
				// error toast is shown.
				ViewUtil.setViewAlpha(mContactPicture, 1);
				Toast.makeText(getActivity(), getString(R.string.setting_account_delete_picture_error), Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onError() {
			Logger.d(TAG, "DeleteProfilePicture: error");
			if(!isAdded()) Logger.w(TAG, "on callback delete picture, setting account fragment is not yet attached to the activity");
			else {
				ViewUtil.setViewAlpha(mContactPicture, 1);
				Toast.makeText(getActivity(), getString(R.string.setting_account_delete_picture_error), Toast.LENGTH_LONG).show();
			}
		}
	};
}
