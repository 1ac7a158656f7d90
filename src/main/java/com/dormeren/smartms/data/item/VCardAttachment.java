/*
 * Holds a shared contact as an attachment and converts it to and from a .vcf file. The fields are
 * plain getters and setters, carried across processes in a Bundle: readFromBundle and
 * writeBundleToParcel use the same keys, and the Parcel constructor and CREATOR rebuild an
 * instance from that Bundle. insertVCardAttachmentIntoVcfFile composes the fields into vCard 3.0
 * text and writes it to a given path. getVCardAttachmentPropertiesFromVCF reads the file at the
 * attachment path, parses it, and returns the last contact found as a JSON string keyed by the
 * public CONTACT_* constants.
 */
package com.dormeren.smartms.data.item;

import a_vcard.android.syncml.pim.PropertyNode;
import a_vcard.android.syncml.pim.VDataBuilder;
import a_vcard.android.syncml.pim.VNode;
import a_vcard.android.syncml.pim.vcard.ContactStruct;
import a_vcard.android.syncml.pim.vcard.VCardException;
import a_vcard.android.syncml.pim.vcard.VCardParser;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.google.gson.Gson;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.ui.tools.VCardComposer;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class VCardAttachment extends BaseAttachment {

	/**
	 * Key strings for contact fields. getVCardAttachmentPropertiesFromVCF writes its JSON under
	 * the name, first and last name, photo URI, job title, company, mobile number and email keys.
	 */
	public static String CONTACT_SYSTEM_CONTACT_ID = "system_contact_id";
	public static String CONTACT_NAME = "contactName";
	public static String CONTACT_FIRST_NAME = "contactFirstName";
	public static String CONTACT_LAST_NAME = "contactLastName";
	public static String CONTACT_PHOTO_URI = "contactPhotoUri";
	public static String CONTACT_JOB_TITLE = "contactJobTitle";
	public static String CONTACT_COMPANY = "contactCompany";
	public static String CONTACT_MOBILE_NUMBER = "contactMobileNumber";
	public static String CONTACT_EMAIL = "contactEmail";
	public static String CONTACT_WEBSITE = "contactWebsite";

	private static final String TAG = Logger
			.getTagForClass(VCardAttachment.class);

	@Override
	public String defaultMimeType() {
		// The MIME type for a vCard file, matching the "vcf" extension below.
		return "text/x-vcard";
	}


	public static final String ISO_8859_1 = "ISO-8859-1";

	@Override
	public String defaultExtension() {
		return "vcf";
	}

	public byte[] getContactPhoto() {
		return mContactPhoto;
	}

	public void setContactPhoto(byte[] contactPhoto) {
		mContactPhoto = contactPhoto;
	}

	/**
	 * Raw image bytes. insertVCardAttachmentIntoVcfFile always labels them JPEG, whatever format
	 * they are in.
	 */
	private byte[] mContactPhoto;

	public String getContactPhotoUri() {
		return mContactPhotoUri;
	}

	public void setContactPhotoUri(String contactPhotoUri) {
		mContactPhotoUri = contactPhotoUri;
	}

	private String mContactPhotoUri;

	public String getContactName() {
		return mContactName;
	}

	public void setContactName(String contactName) {
		mContactName = contactName;
	}

	private String mFirstName;

	public String getFirstName() {
		return mFirstName;
	}

	public void setFirstName(String firstName) {
		this.mFirstName = firstName;
	}

	private String mLastName;

	public String getLastName() {
		return mLastName;
	}

	public void setLastName(String lastName) {
		this.mLastName = lastName;
	}

	/**
	 * The full display name. insertVCardAttachmentIntoVcfFile uses it as the phonetic name, and
	 * splits it into the structured name when the first or last name is empty.
	 */
	private String mContactName;

	public String getContactJobTitle() {
		return mContactJobTitle;
	}

	public void setContactJobTitle(String contactJobTitle) {
		mContactJobTitle = contactJobTitle;
	}

	private String mContactJobTitle;

	public String getContactCompany() {
		return mContactCompany;
	}

	public void setContactCompany(String contactCompany) {
		mContactCompany = contactCompany;
	}

	private String mContactCompany;

	public ArrayList<String> getContactMobileNumberList() {
		return mContactMobileNumberList;
	}

	public void setContactMobileNumberList(
			ArrayList<String> contactMobileNumberList) {
		mContactMobileNumberList = contactMobileNumberList;
	}

	/**
	 * insertVCardAttachmentIntoVcfFile reads its size without a null check, so it must be set
	 * before that call.
	 */
	private ArrayList<String> mContactMobileNumberList;

	public String getContactEmail() {
		return mContactEmail;
	}

	public void setContactEmail(String contactEmail) {
		mContactEmail = contactEmail;
	}

	private String mContactEmail;

	public String getContactWebsite() {
		return mContactWebsite;
	}

	public void setContactWebsite(String contactWebsite) {
		mContactWebsite = contactWebsite;
	}

	private String mContactWebsite;

	/**
	 * Reads the Bundle with this class's loader and passes it to readFromBundle, so the fields
	 * come back under the keys that writeBundleToParcel wrote.
	 */
	public VCardAttachment(final Parcel in) {
		readFromBundle(in.readBundle(VCardAttachment.class.getClassLoader()));
	}

	public VCardAttachment() {

	}

	@Override
	protected void readFromBundle(Bundle bundle) {
		super.readFromBundle(bundle);
		// A key missing from the Bundle leaves that field null.
		mContactPhoto = bundle.getByteArray("mContactPhoto");
		mFirstName = bundle.getString("mFirstName");
		mLastName = bundle.getString("mLastName");
		mContactPhotoUri = bundle.getString("mContactPhotoUri");
		mContactName = bundle.getString("mContactName");
		mContactJobTitle = bundle.getString("mContactJobTitle");
		mContactCompany = bundle.getString("mContactCompany");
		mContactMobileNumberList = bundle
				.getStringArrayList("mContactMobileNumberList");
		mContactEmail = bundle.getString("mContactEmail");
		mContactWebsite = bundle.getString("mContactWebsite");
	}

	@Override
	public int attachmentType() {
		return LocalDB.TableAttachment.TYPE_CONTACT;
	}

	@Override
	public BaseAttachment createCopy() {
		// The copy is given the same photo array and number list objects, not copies of them.
		// Changing the list's contents through either instance therefore shows in both.
		VCardAttachment vCardAttachment = new VCardAttachment();
		vCardAttachment.setContactPhoto(mContactPhoto);
		vCardAttachment.setContactPhotoUri(mContactPhotoUri);
		vCardAttachment.setFirstName(mFirstName);
		vCardAttachment.setLastName(mLastName);
		vCardAttachment.setContactName(mContactName);
		vCardAttachment.setContactJobTitle(mContactJobTitle);
		vCardAttachment.setContactCompany(mContactCompany);
		vCardAttachment.setContactMobileNumberList(mContactMobileNumberList);
		vCardAttachment.setContactEmail(mContactEmail);
		vCardAttachment.setContactWebsite(mContactWebsite);
		return vCardAttachment;
	}

	@Override
	public void writeBundleToParcel(final Bundle bundle) {
		// These keys must match readFromBundle exactly. Renaming a key on one side loses that
		// field on the round trip.
		bundle.putByteArray("mContactPhoto", mContactPhoto);
		bundle.putString("mFirstName", mFirstName);
		bundle.putString("mLastName", mLastName);
		bundle.putString("mContactPhotoUri", mContactPhotoUri);
		bundle.putString("mContactName", mContactName);
		bundle.putString("mContactJobTitle", mContactJobTitle);
		bundle.putString("mContactCompany", mContactCompany);
		bundle.putStringArrayList("mContactMobileNumberList",
				mContactMobileNumberList);
		bundle.putString("mContactEmail", mContactEmail);
		bundle.putString("mContactWebsite", mContactWebsite);
	}

	public static void insertVCardAttachmentIntoVcfFile(
			VCardAttachment vcardAttachment, String pathVcfFile)
			throws Exception {
		// Opening the stream creates or truncates the file before any vCard content is built. The
		// text is encoded as UTF-8.
		OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(
				pathVcfFile), "UTF-8");

		VCardComposer composer = new VCardComposer();

		ContactStruct contactStruct = new ContactStruct();
		// The display name goes into the phonetic name unchanged.
		contactStruct.phoneticName = vcardAttachment.getContactName();

		// When both parts are present, the structured name is "last;first" (family;given).
		if (!StringUtil.isEmpty(vcardAttachment.getFirstName())
				&& !StringUtil.isEmpty(vcardAttachment.getLastName())) {
			contactStruct.name = vcardAttachment.getLastName() + ";"
					+ vcardAttachment.getFirstName();
		} else {
			// Otherwise the display name is split on spaces. The first word goes after the ";"
			// (given name) and the rest before it (family name), so "John Paul Smith" gives
			// "Paul Smith;John". A single word gives "word; ".
			String[] contactNameArray = vcardAttachment.getContactName().split(
					" ");
			// Reaching this branch means the first or last name is empty, so the contact name must
			// be non-null, because it is split without a check.
			if (contactNameArray.length > 1) {
				String lastName = contactNameArray[0];
				StringBuffer firstNameBuffer = new StringBuffer();
				for (int i = 1; i < contactNameArray.length; i++) {
					firstNameBuffer.append(contactNameArray[i]);
					if (i != contactNameArray.length - 1)
						firstNameBuffer.append(" ");
				}
				String firstName = firstNameBuffer.toString();
				contactStruct.name = firstName + ";" + lastName;
			} else {
				// A single word such as "Madonna" becomes "Madonna; ".
				contactStruct.name = vcardAttachment.getContactName() + "; ";
			}
		}
		contactStruct.photoBytes = vcardAttachment.getContactPhoto();
		// The photo type is fixed and does not depend on the actual bytes.
		contactStruct.photoType = "JPEG";

		// Adds one phone entry per list item, in list order.
		for (int i = 0; i < vcardAttachment.getContactMobileNumberList().size(); i++)
			contactStruct.addPhone(2,
					vcardAttachment.getContactMobileNumberList().get(i), null,
					true);

		// The company and job title share one organization entry, and the email becomes a single
		// contact method. The website is not written to the vCard.
		contactStruct.addOrganization(4,
				vcardAttachment.getContactCompany(),
				vcardAttachment.getContactJobTitle(), false);
		contactStruct.addContactmethod(1,
				0,
				vcardAttachment.getContactEmail(), null, true);

		String vcardString = composer
				.createVCard(
						contactStruct,
				VCardComposer.VERSION_VCARD30_INT
				);
		// A single newline follows the composed card. Closing the writer flushes the UTF-8 encoder
		// to the file.
		writer.write(vcardString);
		writer.write("\n");
		writer.close();

		Logger.d("VCardParsor", "convertContactToVCard");
	}

	public String getVCardAttachmentPropertiesFromVCF() throws VCardException,
			IOException {
		VCardParser parser = new VCardParser();
		VDataBuilder builder = new VDataBuilder();

		// The whole file is read into a string and parsed as UTF-8. A false result from parse is
		// turned into a VCardException.
		String attachmentPathStr = getAttachmentPath();
		File attachmentFile = new File(attachmentPathStr);
		String vcardString = FileUtil.getContentFromFile(attachmentFile);
		boolean parsed = parser.parse(vcardString, "UTF-8", builder);
		if (!parsed) {
			Logger.e(TAG, "Could not parse vCard file:");
			throw new VCardException("Could not parse vCard file: ");
		} else {
			List<VNode> pimContacts = builder.vNodeList;

			// This is overwritten for each contact, so the return value holds only the last
			// contact in the file, or "" when the file has none.
			String contactVCardJSONObjectString = "";
			// get all contacts
			for (VNode contact : pimContacts) {
				// Each contact gets its own list, so its JSON carries only its own numbers.
				List<String> PhoneList = new ArrayList<String>();
				// Within one contact, a later FN, N, ORG, TITLE, EMAIL or PHOTO property replaces
				// an earlier one, while each TEL value is appended to the list.
				ArrayList<PropertyNode> props = contact.propList;
				String name = null;
				String email = null;
				String org1 = null;
				String firstName = null;
				String lastName = null;
				String title = null;
				byte[] photobytes = null;

				for (PropertyNode prop : props) {

					if ("FN".equals(prop.propName)) {

						name = prop.propValue;

					}
					// In the N value "a;b", the first field is the family name (lastName) and the
					// second the given name (firstName), the vCard order that
					// insertVCardAttachmentIntoVcfFile also writes. With fewer than two fields,
					// both stay null.
					if ("N".equals(prop.propName)) {
						String formatedName = prop.propValue;
						if (!StringUtil.isEmpty(formatedName)) {
							String[] formatedNameArray = formatedName
									.split(";");
							if (formatedNameArray != null
									&& formatedNameArray.length >= 2) {
								lastName = formatedNameArray[0];
								firstName = formatedNameArray[1];
							}
						}

					}

					if ("ORG".equals(prop.propName)) {
						org1 = prop.propValue;
					}

					if ("TITLE".equals(prop.propName)) {
						title = prop.propValue;
					}

					if ("TEL".equals(prop.propName)) {
						PhoneList.add(prop.propValue);
					}
					if ("EMAIL".equals(prop.propName)) {
						email = prop.propValue;
					}

					if ("PHOTO".equals(prop.propName)) {
						// The PHOTO value is treated as Base64 text and decoded with the DEFAULT
						// flags.
						photobytes = Base64.decode(prop.propValue.getBytes(), Base64.DEFAULT);
					}

				}

				// build the JSON object of each contact
				if (!StringUtil.isEmpty(org1)) {
					// Semicolons are removed, so an ORG value "Acme;Sales" becomes "AcmeSales".
					// Title and email get the same treatment.
					org1 = org1.replace(";", "");
				}
				if (!StringUtil.isEmpty(title)) {
					title = title.replace(";", "");
				}
				if (!StringUtil.isEmpty(email)) {
					email = email.replace(";", "");
				}

				JSONObject contactVCardJSONObject;
				String photoUriPath = "";
				if (photobytes != null) {
					String sdCardPath = FileUtil.getAttachmentsHideFolderPath();
					
					// The file name comes from a name-based UUID of the bytes. Identical photo
					// bytes therefore map to the same "_thumb.jpg" path and overwrite that file.
					photoUriPath = sdCardPath
							+ File.separator
							+ UUID.nameUUIDFromBytes(photobytes).toString()
							+ "_thumb.jpg";
					// A failed write is ignored, and photoUriPath still points at the intended
					// file.
					try {
						FileOutputStream ops = new FileOutputStream(
								photoUriPath);
						ops.write(photobytes);
						ops.close();
					} catch (Exception e) {
					}
				}
				contactVCardJSONObject = new JSONObject();
				// The numbers are stored as a JSON array encoded into a string. For example, the
				// list 555, 666 becomes the string value ["555","666"], which readers must parse a
				// second time.
				String jsonPhoneList = new Gson().toJson(PhoneList);
				try {
					// org.json drops a key whose value is null, so missing fields are left out of
					// the JSON. The photo URI key is always present and is "" when there is no
					// photo.
					contactVCardJSONObject.put(CONTACT_NAME, name);
					contactVCardJSONObject.put(CONTACT_FIRST_NAME, firstName);
					contactVCardJSONObject.put(CONTACT_LAST_NAME, lastName);
					contactVCardJSONObject.put(CONTACT_PHOTO_URI, photoUriPath);
					contactVCardJSONObject.put(CONTACT_JOB_TITLE, title);
					contactVCardJSONObject.put(CONTACT_COMPANY, org1);
					contactVCardJSONObject.put(CONTACT_MOBILE_NUMBER,
							jsonPhoneList);
					contactVCardJSONObject.put(CONTACT_EMAIL, email);

					contactVCardJSONObjectString = contactVCardJSONObject
							.toString();
				} catch (JSONException e) {
				}

			}
			return contactVCardJSONObjectString;
		}
	}

	@Override
	public String toString() {
		// The photo is printed byte by byte. First name, last name and the Bundle keys' own names
		// are not part of the output.
		return "VCardAttachment [mContactPhoto="
				+ Arrays.toString(mContactPhoto) + ", mContactPhotoUri="
				+ mContactPhotoUri + ", mContactName=" + mContactName
				+ ", mContactJobTitle=" + mContactJobTitle
				+ ", mContactCompany=" + mContactCompany
				+ ", mContactMobileNumberList=" + mContactMobileNumberList
				+ ", mContactEmail=" + mContactEmail + ", mContactWebsite="
				+ mContactWebsite + ", toString()=" + super.toString() + "]";
	}

	/**
	 * Rebuilds instances through the Parcel constructor, so the Bundle keys decide what survives
	 * the parcel.
	 */
	public static final Parcelable.Creator<VCardAttachment> CREATOR = new Parcelable.Creator<VCardAttachment>() {

		@Override
		public VCardAttachment[] newArray(int size) {
			return new VCardAttachment[size];
		}

		@Override
		public VCardAttachment createFromParcel(Parcel source) {
			return new VCardAttachment(source);
		}
	};

}
