/*
 * Builds an outgoing SIP MESSAGE request for one MgmMessage, addressed to phone recipients, group
 * contacts or both. fillHeaderParam and fillBodyParam each reload the message's attachment from
 * AttachmentDataProvider by id, then derive the header values (recipients, media type, group flag,
 * attachment server id and size) and the JSON body fields, which depend on the attachment type.
 * For GIF, image and video attachments, getContentType and getBody replace the base content with a
 * multipart/mixed body made of the JSON part plus thumbnail bytes. That multipart object is built
 * once and cached, so the boundary in the header matches the body whichever of the two is called
 * first. The request round-trips through a Parcel as a Bundle holding the message and the two
 * recipient lists.
 */
package com.dormeren.smartms.network.sip.request.outgoing;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.AudioAttachment;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.CalendarAttachment;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.FileAttachment;
import com.dormeren.smartms.data.item.GifAttachment;
import com.dormeren.smartms.data.item.ImageAttachment;
import com.dormeren.smartms.data.item.LinkAttachment;
import com.dormeren.smartms.data.item.LocationAttachment;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.item.NewsAttachment;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.item.VCardAttachment;
import com.dormeren.smartms.data.item.VideoAttachment;
import com.dormeren.smartms.data.item.YoutubeAttachment;
import com.dormeren.smartms.data.provider.AttachmentDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.ThreadDataProvider;
import com.dormeren.smartms.network.sip.multipart.MultipartContent;
import com.dormeren.smartms.network.sip.multipart.MultipartInvalidContentException;
import com.dormeren.smartms.network.sip.multipart.MultipartPart;
import com.dormeren.smartms.network.voip.VoipStackManager;
import com.dormeren.smartms.util.ContactUtil;
import com.dormeren.smartms.util.DateUtil;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.StringUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import gov.nist.javax.sip.header.ContentType;
import javax.sip.header.ContentTypeHeader;

public class MessageRequest extends BaseRequest implements Parcelable {

	/**
	 * Values sent in the MediaType header, chosen by getMediaType from the attachment type; the
	 * youtube, link and news values are public.
	 */
	private static final String TEXT = "text";
	private static final String VIDEO = "video";
	private static final String IMAGE = "image";
	private static final String AUDIO = "audio";
	private static final String LOCATION = "location";
	private static final String FILE = "file";
	private static final String CONTACT = "contact";
	private static final String EVENT = "event";
	public static final String YOUTUBE = "youtube";
	public static final String LINK = "link";
	public static final String NEWS = "news";

	/**
	 * Header and JSON body keys. Link, YouTube and news keys share string values such as "Url" and
	 * "Title", but a message carries one attachment, so only one set is written per body.
	 */
	private static final String MESSAGE_CLIENT_ID = "MessageClientId";
	private static final String AUDIO_TITLE = "STitle";
	private static final String AUDIO_ARTIST = "SArtist";
	private static final String DATE = "Date";
	private static final String IS_ADDRESS_TYPE = "isAddressType";
	private static final String LOCATION_ADDRESS = "LocationAddress";
	private static final String LOCATION_LAT = "LocationLat";
	private static final String LOCATION_LON = "LocationLon";
	private static final String FILE_NAME = "FileName";
	private static final String FALLBACKUUID = "Fallbackuuid";

	/* Group */
	private static final String SW_TO = "SWTo";
	private static final String THREAD_ID = "ThreadId";
	private static final String GROUP_ID = "GroupId";
	private static final String GROUP_NAME = "GroupName";
	private static final String GROUP_NAMES = "GroupNames";
	private static final String GROUP_ADDED_USERS = "GroupAddedUsers";
	private static final String GROUP_USERS_LIST = "GroupUsersList";
	private static final String GROUP_MESSAGE = "GroupMessage";

	public static final String LINK_URL = "Url";
	public static final String LINK_TITLE = "Title";
	public static final String LINK_DETAIL = "Detail";
	public static final String LINK_PREVIEW_URL = "PreviewUrl";

	public static final String YOUTUBE_URL = "Url";
	public static final String YOUTUBE_TITLE = "Title";
	public static final String YOUTUBE_PREVIEW_URL = "PreviewUrl";
	public static final String YOUTUBE_PUBLISHED_AT = "PublishingDate";

	public static final String NEWS_URL = "Url";
	public static final String NEWS_TITLE = "Title";
	public static final String NEWS_DETAIL = "Detail";
	public static final String NEWS_PREVIEW_URL = "PreviewUrl";
	public static final String NEWS_SOURCE = "Source";
	public static final String NEWS_DATE = "PublishingDate";

	private static final String TRUE = "true";
	private static final String FALSE = "false";
	private static final String TITLE = "Title";

	/**
	 * Content-Type values for the multipart parts: JSON for the first part, and GIF or JPEG for
	 * the thumbnail part.
	 */
	private static final String APPLICATION_JSON = "application/json";
	private static final String IMAGE_JPG = "image/jpg";
	private static final String IMAGE_GIF = "image/gif";

	private static final String MEDIA_TYPE = "MediaType";
	private static final String DISPLAY = "DISPLAY";
	private static final String ATTACHMENTID = "AttachmentId";

	private static final String MESSAGE_TYPE = "MessageType";
	private static final String ATTACHMENT_SIZE = "AttachmentSize";
	private static final String CONTENT = "Content";
	private static final String MIME_TYPE = "MimeType";
	/* Content Type */
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String BOUNDARY = "boundary";

	/**
	 * Message being sent; every header, body and content-type decision reads its attachment.
	 */
	private MgmMessage mMessage;
	/**
	 * Individual recipients, turned into a comma-separated list of numbers with FQDN for SWTo and
	 * GroupUsersList.
	 */
	private List<PhoneItem> mPhones;
	/**
	 * Group recipients; their business ids are put in front of the phone recipients, and their ids
	 * and names feed GroupNames.
	 */
	private List<ContactItem> mGroupsContactsList;
	/**
	 * Multipart body cached by whichever of getContentType or getBody runs first, so both use the
	 * same boundary.
	 */
	private MultipartContent mMultipartContent;
	private final String TAG = Logger.getTagForClass(MessageRequest.class);

	/**
	 * The loop over phones only logs recipients that are not MGM type with TOTR installed; no
	 * phone is filtered out, and all the given lists are kept as passed.
	 */
	public MessageRequest(Context c, MgmMessage message, List<PhoneItem> phones, List<ContactItem> listGroupsContacts) {
		super(c);
		/* Phone number */
		if (phones != null && phones.size() > 0) {
			for (PhoneItem p : phones) {
				int mgmType = p.getMgmType();
				boolean isTOTRInstalled = p.isTotrInstalled();
				if (LocalDB.TablePhones.MGM_TYPE_MGM == mgmType && isTOTRInstalled) {
					// do nothing
				} else {
					Logger.d(TAG, "receiver has no phone mgm");
				}
			}
		}
		mMessage = message;
		mPhones = phones;
		mGroupsContactsList = listGroupsContacts;
	}

	/**
	 * Rebuilds the request from the Bundle written by writeToParcel; the keys must match. No
	 * Context is parcelled, so null is passed to the base class.
	 */
	private MessageRequest(Parcel in) {
		super(null);
		Bundle b = in.readBundle(MessageRequest.class.getClassLoader());
		mMessage = b.getParcelable("message");
		mPhones = b.getParcelableArrayList("phones");
		mGroupsContactsList = b.getParcelableArrayList("groups");
	}

	/**
	 * Replaces the in-memory attachment with the stored copy when the message has an attachment id
	 * and the provider finds it; otherwise the current attachment stays.
	 */
	private void retreiveAttachment() {
		String attachmentId = mMessage.getAttachmentId();
		if (!StringUtil.isEmpty(attachmentId)) {
			BaseAttachment savedAttachment = AttachmentDataProvider.getInstance(mContext).getAttachmentById(attachmentId);
			if (savedAttachment != null) {
				mMessage._setAttachment(savedAttachment);
			}
		}
	}

	@Override
	public String getMethodName() {
		return "MESSAGE";
	}

	/**
	 * Reloads the attachment first, so the media type, server id and size come from the stored
	 * copy.
	 */
	@Override
	public void fillHeaderParam(Map<String, String> headerMap) {
		retreiveAttachment();

		String mediaType = getMediaType(mMessage);

		// The recipient list is the phone list (numbers with FQDN), with group business ids put in
		// front. For example, phones "a@f,b@f" and group id "12" give "12,a@f,b@f"; with no phones
		// it is just "12".
		String groupIdTo = ContactUtil.getGroupBusinessIds(mGroupsContactsList, ",");

		String swTo = RecipientUtil.getPhoneNumberWithFQDNSeparated(mContext, mPhones, ",");
		if (StringUtil.isEmpty(swTo)) {
			swTo = groupIdTo;
		} else if (mGroupsContactsList != null && mGroupsContactsList.size() > 0
				&& !StringUtil.isEmpty(groupIdTo)) {
			swTo = groupIdTo + "," + swTo;
		}
		String messageClientId = mMessage.getUuid();

		String threadId = mMessage.getThreadId();
		ThreadItem receiver = ThreadDataProvider.getInstance(mContext).getThreadById(threadId);

		// GroupMessage stays "false" when the thread is not found; it becomes "true" only when the
		// thread has a group id.
		String groupMessage = FALSE;
		if (receiver != null) {
			if (receiver.getGroupId() == null) {
				groupMessage = FALSE;
			} else {
				groupMessage = TRUE;
			}
		}

		// The attachment id header carries the server id of the stored attachment, not the local
		// id; it and the size are null when there is no attachment.
		String attachmentId = getNetId(mMessage);
		String attachementSize = getAttachementSize();

		headerMap.put(MESSAGE_TYPE, DISPLAY);
		headerMap.put(SW_TO, swTo);
		headerMap.put(MESSAGE_CLIENT_ID, messageClientId);
		headerMap.put(MEDIA_TYPE, mediaType);
		headerMap.put(GROUP_MESSAGE, groupMessage);
		headerMap.put(ATTACHMENTID, attachmentId);
		headerMap.put(ATTACHMENT_SIZE, attachementSize);

	}

	/**
	 * Reloads the attachment again, since the body may be built without fillHeaderParam having run
	 * first.
	 */
	@Override
	protected void fillBodyParam(JSONObject bodyMap) {
		retreiveAttachment();
		String content = mMessage.getBody();
		Logger.d(TAG, "fillBodyParam : body : " + content);

		String groupId = null;
		String groupName = null;
		String threadId = mMessage.getThreadId();
		String threadUuid = null;
		ThreadItem threadItem = ThreadDataProvider.getInstance(mContext).getThreadById(threadId);
		// Group id, group name and thread uuid stay null when the thread is not found, which later
		// skips the group and threading fields.
		if (threadItem != null) {
			groupId = threadItem.getGroupId();
			groupName = threadItem.getGroupName();
			threadUuid = threadItem.getThreadUuid();
		}

		// Any JSONException is logged and ends the method, so the fields written up to that point
		// still go out as a partial body.
		try {

			/* Message content */
			if (!StringUtil.isEmpty(content))
				bodyMap.put(CONTENT, content);

			/* PoC information */
			if (mMessage.isHidden()) {
				bodyMap.put("ForCallType", "PoC");

				String pocSessionId = VoipStackManager.getInstance(mContext).getCurrentSessionId();
				if (!StringUtil.isEmpty(pocSessionId))
					bodyMap.put("CallSessionId", pocSessionId);
			}
			bodyMap.put("IsHidden", mMessage.isHidden());

			/* Attachment information */
			if (mMessage.getAttachment() != null) {
				int type = mMessage.getAttachment().getAttachmentType();
				if( ! StringUtil.isEmpty(mMessage.getAttachment().getMimeType())) {
					bodyMap.put( MIME_TYPE , mMessage.getAttachment().getMimeType());
				}
				switch (type) {
				case LocalDB.TableAttachment.TYPE_AUDIO:
					AudioAttachment audio = (AudioAttachment) mMessage.getAttachment();
					bodyMap.put(AUDIO_TITLE, audio.getTitle());
					bodyMap.put(AUDIO_ARTIST, audio.getArtist());
					break;
				case LocalDB.TableAttachment.TYPE_CONTACT:
					VCardAttachment vCardAttachment = (VCardAttachment) mMessage.getAttachment();
					bodyMap.put(TITLE, vCardAttachment.getContactName());
					break;
				case LocalDB.TableAttachment.TYPE_FILE:
					FileAttachment fileAttachment = (FileAttachment) mMessage.getAttachment();
					bodyMap.put(FILE_NAME, fileAttachment.getFileName());
					break;
				case LocalDB.TableAttachment.TYPE_YOUTUBE:
					/* Youtube information */
					YoutubeAttachment youtubeAttachment = (YoutubeAttachment) mMessage.getAttachment();
					bodyMap.put(TITLE, youtubeAttachment.getTitle());
					bodyMap.put(YOUTUBE_PUBLISHED_AT, youtubeAttachment.getPublishedAt());
					bodyMap.put(YOUTUBE_URL, youtubeAttachment.getUrl());
					bodyMap.put(YOUTUBE_PREVIEW_URL, youtubeAttachment.getThumbnailUrl());
					break;
				case LocalDB.TableAttachment.TYPE_LINK:
					/* Link information */
					LinkAttachment linkAttachment = (LinkAttachment) mMessage.getAttachment();
					// Link fields are sent only once the preview download is finished; before that
					// getMediaType reports the message as plain text, so the two stay consistent.
					if (linkAttachment.getStatus() == LinkAttachment.STATUS_DOWNLOAD_FINISHED) {
						bodyMap.put(LINK_URL, linkAttachment.getLink());
						// An empty description is sent as a single space rather than left out.
						if (StringUtil.isEmpty(linkAttachment.getDescription()))
							bodyMap.put(LINK_DETAIL, " ");
						else
							bodyMap.put(LINK_DETAIL, linkAttachment.getDescription());
						bodyMap.put(LINK_PREVIEW_URL, linkAttachment.getThumbnailUrl());
						bodyMap.put(LINK_TITLE, linkAttachment.getTitle());
						// A text body identical to the link URL is taken to be the bare URL and
						// dropped, so the link is not sent twice.
						if (!StringUtil.isEmpty(content) && content.equals(linkAttachment.getLink())) {
							bodyMap.remove(CONTENT);
						}
					}
					break;

				case LocalDB.TableAttachment.TYPE_NEWS:
					/* News information */
					NewsAttachment newsAttachment = (NewsAttachment) mMessage.getAttachment();
					bodyMap.put(NEWS_TITLE, newsAttachment.getTitle());
					bodyMap.put(NEWS_SOURCE, newsAttachment.getSource());
					bodyMap.put(NEWS_DATE, newsAttachment.getDate());
					bodyMap.put(NEWS_DETAIL, newsAttachment.getDescription());
					bodyMap.put(NEWS_URL, newsAttachment.getUrl());
					bodyMap.put(NEWS_PREVIEW_URL, newsAttachment.getPreviewUrl());
					break;
				// The event start is a millisecond timestamp, turned into a Date and then into an
				// ISO 8601 string for the Date field.
				case LocalDB.TableAttachment.TYPE_CALENDAR:
					CalendarAttachment calendarAttachment = (CalendarAttachment) mMessage.getAttachment();
					bodyMap.put(TITLE, calendarAttachment.getCalendarEventItem().getTitle());
					long startEventDateTimestamp = calendarAttachment.getCalendarEventItem().getStartDatetimeStamp();
					Date startEventDate = new Date(startEventDateTimestamp);
					String eventDateISO8601 = DateUtil.toISO8601(startEventDate);
					bodyMap.put(DATE, eventDateISO8601);
					break;
				}
			}

			/* Location information */
			Object[] locationInfo = getLocationInfo();
			if (locationInfo != null) {
				bodyMap.put(LOCATION_LAT, locationInfo[0]);
				bodyMap.put(LOCATION_LON, locationInfo[1]);
				bodyMap.put(LOCATION_ADDRESS, locationInfo[2]);
				bodyMap.put(IS_ADDRESS_TYPE, locationInfo[3]);
			}

			/* Group information */
			if (!StringUtil.isEmpty(groupId)) {
				bodyMap.put(GROUP_ID, groupId);
				bodyMap.put(GROUP_NAME, groupName);
				String usersList = getGroupUserList();
				bodyMap.put(GROUP_USERS_LIST, usersList);

				String addedGroupUsers = getGroupAddedUsers();
				if( ! StringUtil.isEmpty( addedGroupUsers )) {
					bodyMap.put(GROUP_ADDED_USERS, addedGroupUsers);
				}
				if (mGroupsContactsList != null && mGroupsContactsList.size() != 0) {
					JSONObject groupNames = getGroupNames();
					if (groupNames != null && groupNames.length() != 0) {
						bodyMap.put(GROUP_NAMES, groupNames);
					}
				}
			}

			/* Threading */
			if (threadItem != null) {
				// ThreadId is sent only for one-to-many threads that have a uuid; other thread
				// types do not get it.
				int threadType = threadItem.getThreadType();
				if (ThreadItem.THREAD_TYPE_ONE_TO_MANY == threadType && ! StringUtil.isEmpty(threadUuid)) {
					bodyMap.put(THREAD_ID, threadUuid);
				}
			}
			
			/* Fallback uuid */
			String fallbackUuid = mMessage.getFallbackUuid();
			if(! StringUtil.isEmpty(fallbackUuid)) {
				bodyMap.put(FALLBACKUUID, fallbackUuid);
			}

		} catch (JSONException e) {
			Logger.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * GIF, image and video attachments switch the content type to multipart/mixed, using the
	 * boundary of the cached multipart body; every other case uses the base content type.
	 */
	@Override
	public ContentTypeHeader getContentType() throws ParseException {
		ContentTypeHeader contentType;
		BaseAttachment attch = mMessage.getAttachment();
		if (attch == null) {
			contentType = super.getContentType();
		} else {
			int attachmentType = attch.getAttachmentType();
			if (attachmentType == LocalDB.TableAttachment.TYPE_GIF || attachmentType == LocalDB.TableAttachment.TYPE_IMAGE || attachmentType == LocalDB.TableAttachment.TYPE_VIDEO) {
				if (mMultipartContent == null) {
					mMultipartContent = getMultipartPart(attch);
				}
				String multipart = mMultipartContent.getBoundary();
				contentType = new ContentType();
				((ContentType) contentType).setContentType("multipart");
				((ContentType) contentType).setContentSubType("mixed");
				((ContentType) contentType).setParameter(BOUNDARY, multipart);
			} else {
				contentType = super.getContentType();
			}
		}
		return contentType;
	}

	/**
	 * Must agree with getContentType: the same three attachment types return the bytes composed
	 * from the cached multipart object, so the boundary matches the header.
	 */
	@Override
	public Object getBody() {
		Object bytes;
		BaseAttachment attch = mMessage.getAttachment();
		if (attch == null) {
			bytes = super.getBody();
		} else {
			int attachmentType = attch.getAttachmentType();
			if (attachmentType == LocalDB.TableAttachment.TYPE_GIF || attachmentType == LocalDB.TableAttachment.TYPE_IMAGE || attachmentType == LocalDB.TableAttachment.TYPE_VIDEO) {
				if (mMultipartContent == null) {
					mMultipartContent = getMultipartPart(attch);
				}
				try {
					bytes = mMultipartContent.composeBytes();
				} catch (MultipartInvalidContentException e) {
					e.printStackTrace();
					bytes = null;
				}
			} else {
				bytes = super.getBody();
			}
		}
		return bytes;
	}

	/**
	 * Any attachment makes this an attachment request, except location, link, YouTube and news,
	 * whose data travels entirely in the JSON body fields.
	 */
	@Override
	public int getRequestType() {
		int requestType = TYPE_SIP_NORMAL;

		if (mMessage.getAttachment() != null) {
			BaseAttachment attachment = mMessage.getAttachment();

			if (attachment.getAttachmentType() != LocalDB.TableAttachment.TYPE_LOCATION && attachment.getAttachmentType() != LocalDB.TableAttachment.TYPE_LINK
					&& attachment.getAttachmentType() != LocalDB.TableAttachment.TYPE_YOUTUBE && attachment.getAttachmentType() != LocalDB.TableAttachment.TYPE_NEWS)
				requestType = TYPE_SIP_ATTACHMENT;
		}
		return requestType;
	}

	/**
	 * Returns an empty string rather than null when there are no added users, so the caller can
	 * test with isEmpty.
	 */
	private String getGroupAddedUsers() {
		String groupAddedUsers = "";
		String addedUsers = mMessage.getAddedUsers();
		if( ! StringUtil.isEmpty(addedUsers)) {
			groupAddedUsers = addedUsers;
		}
		return groupAddedUsers;
	}

	/**
	 * Starts from the phone recipients and appends the local user, taken from the "user_name"
	 * preference, when that number is not already among the phones. The local user is written
	 * without "+" and followed by "@" and the current FQDN; for example, "+123" with FQDN "f"
	 * becomes "123@f".
	 */
	private String getGroupUserList() {
		String usersListStr;

		String networkNumber = SmartMsPreference.getInstance(mContext).getString("user_name", "");
		PhoneItem myPhoneItem = PhoneDataProvider.getInstance(mContext).getOrCreatePhoneWithRecipientByNumber(networkNumber);
		usersListStr = RecipientUtil.getPhoneNumberWithFQDNSeparated(mContext, mPhones, ",");
		boolean isExistPhoneItemInListPhoneItems = RecipientUtil.isExistPhoneItemInListPhoneItems(mPhones, myPhoneItem);

		if (!isExistPhoneItemInListPhoneItems) {
			String currentFQDN = SmartMsPreference.getInstance(mContext).getString("current_fqdn",
					SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_CURRENT_FQDN);
			// With group contacts, the local user is added only when not already in those groups.
			// Without them, it is added only for an existing thread with a non-empty phone list.
			if (mGroupsContactsList != null && mGroupsContactsList.size() > 0) {

				boolean userExistInListContactGroup = ContactUtil.userExistInListContactGroup(mGroupsContactsList, myPhoneItem.getInternationalNumber());

				if (!userExistInListContactGroup) {
					if (!StringUtil.isEmpty(usersListStr))
						usersListStr += ",";
					usersListStr += networkNumber.replace("+", "");
					usersListStr += "@";
					usersListStr += currentFQDN;
				}
			} else {
				String threadId = mMessage.getThreadId();
				ThreadItem oldThreadItem = ThreadDataProvider.getInstance(mContext).getThreadById(threadId);

				if (oldThreadItem != null) {
					if (mPhones != null && mPhones.size() > 0 && !StringUtil.isEmpty(usersListStr)) {
						usersListStr += ",";
						usersListStr += networkNumber.replace("+", "");
						usersListStr += "@";
						usersListStr += currentFQDN;
					}
				}
			}
		}
		
		// Group business ids go in front, the same way as for the SWTo header.
		String groupIdTo = ContactUtil.getGroupBusinessIds(mGroupsContactsList, ",");
		if (StringUtil.isEmpty(usersListStr)) {
			usersListStr = groupIdTo;
		} else if ((mGroupsContactsList != null) && (mGroupsContactsList.size() > 0) && !StringUtil.isEmpty(groupIdTo)) {
			usersListStr = groupIdTo + "," + usersListStr;
		}
		return usersListStr;
	}

	/**
	 * Maps each group id, as a string, to its group name; a later contact with the same id
	 * overwrites the name. A JSONException stops the loop and returns the entries added so far.
	 */
	private JSONObject getGroupNames() {
		JSONObject groupNames = new JSONObject();

		try {
			for (ContactItem contactItem : mGroupsContactsList) {
				groupNames.put(String.valueOf(contactItem.getGroupId()), contactItem.getGroupName());
			}
		} catch (JSONException jsonexception) {
			jsonexception.printStackTrace();
		}

		return groupNames;
	}

	/**
	 * Returns the size as a decimal string, or null when there is no attachment.
	 */
	private String getAttachementSize() {

		String attachementSize = null;

		BaseAttachment attachment = mMessage.getAttachment();

		if (attachment != null) {
			attachementSize = String.valueOf(attachment.getAttachmentSize());
		}
		return attachementSize;
	}

	/**
	 * Returns null unless the attachment is a location. The positional order of the array is
	 * relied on by fillBodyParam.
	 */
	private Object[] getLocationInfo() {
		Object[] locationInfo = null;
		BaseAttachment attach = mMessage.getAttachment();
		if (attach != null && attach.getAttachmentType() == LocalDB.TableAttachment.TYPE_LOCATION) {
			LocationAttachment locationAttachment = (LocationAttachment) attach;
			String lat = locationAttachment.getLatitude();
			String lon = locationAttachment.getLongitude();
			String adress = locationAttachment.getAddress();
			boolean isAddressType = locationAttachment.isAddressType();
			locationInfo = new Object[] { lat, lon, adress, isAddressType };
		}
		return locationInfo;
	}

	/**
	 * Builds a two-part body: first the base body text as application/json, then thumbnail bytes
	 * typed image/gif for GIF and image/jpg for every other type. Returns null when the base body
	 * is null.
	 */
	private MultipartContent getMultipartPart(BaseAttachment attachment) {
		Object body = super.getBody();
		if (body == null)
			return null;
		ArrayList<MultipartPart> parts = new ArrayList<MultipartPart>();
		Hashtable<String, String[]> hTextContentType = new Hashtable<String, String[]>();
		hTextContentType.put(CONTENT_TYPE, new String[] { APPLICATION_JSON });
		parts.add(new MultipartPart(body.toString().getBytes(), hTextContentType));
		Hashtable<String, String[]> hFileContentType = new Hashtable<String, String[]>();
		if (attachment.getAttachmentType() == LocalDB.TableAttachment.TYPE_GIF) {
			hFileContentType.put(CONTENT_TYPE, new String[] { IMAGE_GIF });
		} else {
			hFileContentType.put(CONTENT_TYPE, new String[] { IMAGE_JPG });
		}
		// If reading a thumbnail fails, the error is logged and fileBytes stays null, yet the part
		// is still added; types not listed also leave it null.
		byte[] fileBytes = null;
		switch (attachment.getAttachmentType()) {
		case LocalDB.TableAttachment.TYPE_IMAGE:
			ImageAttachment imgAttach = (ImageAttachment) attachment;
			try {
				fileBytes = FileUtil.getBytesForFile(imgAttach.getThumbnailPath());
			} catch (Exception e) {
				Logger.e(TAG, "Can't create image thumbnail : " + e.getMessage(), e);
			}
			break;
		case LocalDB.TableAttachment.TYPE_VIDEO:
			VideoAttachment vidAttach = (VideoAttachment) attachment;
			try {
				fileBytes = FileUtil.getBytesForFile(vidAttach.getThumbnailPath());
			} catch (Exception e) {
				Logger.e(TAG, "Can't create video thumbnail : " + e.getMessage(), e);
			}
			break;
		case LocalDB.TableAttachment.TYPE_FILE:
			FileAttachment fileAttach = (FileAttachment) attachment;
			try {
				fileBytes = FileUtil.getBytesForFile(fileAttach .getThumbnailPath());
			} catch (Exception e) {
				Logger.e(TAG, "Can't create file thumbnail : " + e.getMessage(), e);
			}
			break;
		case LocalDB.TableAttachment.TYPE_GIF:
			GifAttachment gifAttach = (GifAttachment) attachment;
			try {
				fileBytes = FileUtil.getBytesForFile(gifAttach.getThumbnailPath());
			} catch (Exception e) {
				Logger.e(TAG, "Can't create image thumbnail : " + e.getMessage(), e);
			}
			break;
		case LocalDB.TableAttachment.TYPE_CALENDAR:
			CalendarAttachment calendarAttach = (CalendarAttachment) attachment;
			try {
				fileBytes = FileUtil.getBytesForFile(calendarAttach.getThumbnailPath());
			} catch (Exception e) {
				Logger.e(TAG, "Can't create file thumbnail : " + e.getMessage(), e);
			}
			break;

		}
		parts.add(new MultipartPart(fileBytes, hFileContentType));
		return new MultipartContent(parts);
	}

	/**
	 * Returns null for a null message or an unknown attachment type, and "text" when there is no
	 * attachment. GIF is reported as image, and a link counts as text until its preview has
	 * finished downloading.
	 */
	private String getMediaType(MgmMessage message) {
		String mediaType = null;

		if (message == null)
			return mediaType;
		BaseAttachment attachment = message.getAttachment();
		if (attachment == null) {
			mediaType = TEXT;
			return mediaType;
		}
		int attachmtType = attachment.getAttachmentType();
		switch (attachmtType) {
		case LocalDB.TableAttachment.TYPE_GIF:
		case LocalDB.TableAttachment.TYPE_IMAGE:
			mediaType = IMAGE;
			break;
		case LocalDB.TableAttachment.TYPE_VIDEO:
			mediaType = VIDEO;
			break;
		case LocalDB.TableAttachment.TYPE_AUDIO:
			mediaType = AUDIO;
			break;
		case LocalDB.TableAttachment.TYPE_LOCATION:
			mediaType = LOCATION;
			break;
		case LocalDB.TableAttachment.TYPE_CONTACT:
			mediaType = CONTACT;
			break;
		case LocalDB.TableAttachment.TYPE_FILE:
			mediaType = FILE;
			break;
		case LocalDB.TableAttachment.TYPE_YOUTUBE:
			mediaType = YOUTUBE;
			break;
		case LocalDB.TableAttachment.TYPE_CALENDAR:
			mediaType = EVENT;
			break;
		case LocalDB.TableAttachment.TYPE_NEWS:
			mediaType = NEWS;
			break;
		case LocalDB.TableAttachment.TYPE_LINK:
			LinkAttachment linkAttachment = (LinkAttachment) attachment;
			if (linkAttachment.getStatus() == LinkAttachment.STATUS_DOWNLOAD_FINISHED) {
				mediaType = LINK;
			} else {
				mediaType = TEXT;
			}
			break;
		default:
			break;
		}
		return mediaType;
	}

	/**
	 * Looks the attachment up again by local id and returns its server id; the result is null when
	 * the message has no attachment id or nothing is stored for it.
	 */
	private String getNetId(MgmMessage message) {
		String attachmentID = message.getAttachmentId();
		String idInNet = null;

		if (null != attachmentID) {

			BaseAttachment attachment = AttachmentDataProvider.getInstance(mContext).getAttachmentById(attachmentID);
			if (null != attachment)
				idInNet = attachment.getServerId();
		}

		return idInNet;
	}

	/**
	 * Reads the in-memory attachment without reloading it, and returns null when there is no
	 * message or attachment.
	 */
	public String getAttachmentPath() {
		String path = null;
		if (mMessage != null) {
			BaseAttachment attachment = mMessage.getAttachment();
			if (attachment != null)
				path = attachment.getAttachmentPath();
		}
		return path;
	}

	/**
	 * Server id of the in-memory attachment, which may differ from the reloaded copy used in the
	 * AttachmentId header.
	 */
	public String getAttachmentNetId() {
		String netId = null;
		if (mMessage != null) {
			BaseAttachment attachment = mMessage.getAttachment();
			if (attachment != null)
				netId = attachment.getServerId();
		}
		return netId;
	}

	/**
	 * Side effect: sets the message id on the attachment before returning it, so callers get an
	 * attachment linked to its message.
	 */
	public BaseAttachment getAttachment() {
		BaseAttachment attachment = null;
		if (mMessage == null)
			return null;
		attachment = mMessage.getAttachment();
		if (attachment != null)
			attachment.setMessageId(mMessage.getId());
		return attachment;
	}

	public MgmMessage getMessage() {
		return mMessage;
	}

	public List<PhoneItem> getPhones() {
		return mPhones;
	}

	public List<ContactItem> getGroupsContactsList() {
		return mGroupsContactsList;
	}

	/**
	 * Recreates requests through the private Parcel constructor.
	 */
	public static final Parcelable.Creator<MessageRequest> CREATOR = new Parcelable.Creator<MessageRequest>() {

		@Override
		public MessageRequest createFromParcel(Parcel source) {
			return new MessageRequest(source);
		}

		@Override
		public MessageRequest[] newArray(int size) {
			return new MessageRequest[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Both lists must really be ArrayList instances, or the casts throw ClassCastException. The
	 * Bundle keys must match those read by the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Bundle b = new Bundle();
		b.putParcelable("message", mMessage);
		b.putParcelableArrayList("phones", (ArrayList<? extends Parcelable>) mPhones);
		b.putParcelableArrayList("groups", (ArrayList<? extends Parcelable>) mGroupsContactsList);
		dest.writeBundle(b);

	}

}
