/*
 * Builds an incoming chat message from two maps: a header map of strings and a body map of
 * JSON-decoded values. The constructor reads every field in one pass and then derives the rest. It
 * splits the sender header into an international number and a domain part, and throws
 * InvalidMessageException when StringUtil.isEmpty flags the number and client id. It then turns
 * the W3C reception time into epoch milliseconds, normalizes the sender number, and fills defaults
 * for the address flag and link content. After construction the object is a plain holder, and its
 * setters change single fields without re-running any of these steps.
 */
package com.dormeren.smartms.network.sip.parser;

import android.content.Context;
import android.util.Pair;

import com.google.gson.internal.StringMap;
import com.dormeren.smartms.exception.InvalidMessageException;
import com.dormeren.smartms.util.DateUtil;
import com.dormeren.smartms.util.PhoneNumberUtil;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.Date;
import java.util.Map;

public class MessageReceiveModel {

	/**
	 * Keys looked up in the header map or the body map by the constructor; letter case matters,
	 * since both are ordinary map lookups.
	 */
	public static final String MESSAGE_CLIENT_ID = "messageclientid";
	public static final String MEDIA_TYPE = "mediatype";
	public static final String CONTENT = "Content";
	public static final String DATE = "Date";
	public static final String TITLE = "Title";
	public static final String LOCATION_LAT = "LocationLat";
	public static final String LOCATION_LON = "LocationLon";
	public static final String LOCATION_ADDRESS = "LocationAddress";
	public static final String IS_ADDRESS_TYPE = "isAddressType";
	public static final String EXTRA = "extra";
	public static final String IMAGE = "image";
	public static final String VIDEO = "video";
	public static final String AUDIO = "audio";
	public static final String CONTACT = "contact";
	public static final String LOCATION = "location";
	public static final String FILE = "file";
	public static final String EVENT = "event";
	public static final String GROUP_ID = "GroupId";
	public static final String GROUP_NAME = "GroupName";
	public static final String GROUP_NAMES = "GroupNames";
	public static final String GROUP_MESSAGE = "groupmessage";
	public static final String SW_FROM = "swfrom";
	public static final String SW_TO = "swto";
	public static final String WAS_MESSAGE_READ = "wasmessageread";
	public static final String ATTACHMENT_ID = "attachmentid";
	public static final String ATTACHMENT_SIZE = "attachmentsize";
	public static final String MESSAGE_RECEPTION_TIME = "messagereceptiontime";
	public static final String FALLBACKUUID = "Fallbackuuid";
	public static final String EVENT_TITLE = "EventTitle";
	public static final String EVENT_DATE = "EventDate";
	public static final String GROUP_USERS_LIST = "GroupUsersList";
	public static final String GROUP_ADDED_USERS = "GroupAddedUsers";
	public static final String AUDIO_TITLE = "STitle";
	public static final String AUDIO_ARTIST = "SArtist";
	public static final String MIME_TYPE = "MimeType";
	public static final String FILE_NAME = "FileName";
	public static final String FOR_CALL_TYPE = "ForCallType";
	public static final String CALL_SESSION_ID = "CallSessionId";
	public static final String DUPLICATE = "duplicate";
	public static final String TRUE = "true";
    public static final String IS_HIDDEN = "IsHidden";
    public static final String THREAD_ID = "ThreadId";

    public static final String ISO_8859_1 = "ISO-8859-1";

    private String messageClientId;
	private String mediaType;
	private String content;
	private String title;
	private String lat;
	private String lon;
	private String address;
	private Boolean isAddressType;
	private String extra;
	private String groupId;
	private String groupName;
	/**
	 * Nested JSON object from the body, kept as the Gson StringMap reference the body map holds.
	 */
	private StringMap<String> groupNames;
	private String groupMessage;
	private String swTo;
	private boolean wasMessageRead;
	private String attachmentServerId;
	private String attachmentSize;
	private String messageReceptionTime;
	private String fallbackUUID;
	private String groupUsersList;
	private String groupAddedUser;
	private String internationalNumberFrom;
	private String audioTitle;
	private String audioArtist;
	private String mimeType;
	private String fileName;
	private String date;
	private String eventTitle;
	private String eventDate;
	private String threadUUID;
    /**
     * Taken from the body's IsHidden entry and false when that key is absent; there is no setter,
     * so only the constructor decides it.
     */
    private boolean shouldNotDisplayMessage = false;
	private String youtubeTitle;
	private String youtubePublishedAt;
	private String youtubeURL;
	private String youtubePreviewUrl;
	private String newsTitle;
	private String newsSource;
	private String newsDate;
	private String newsDetail;
	private String newsUrl;
	private String newsPreviewUrl;
	private String linkUrl;
	private String linkTitle;
	private String linkDetail;
	private String linkPreviewUrl;
	private String fqdnFrom;

	/**
	 * Header values are read first and body values second, then derived fields are computed. A
	 * body value read by a String or Boolean cast must have that type, or the cast throws
	 * ClassCastException.
	 */
	public MessageReceiveModel(Map<String, String> headerMap, Map<String, Object> bodyMap, Context context) throws InvalidMessageException {

		messageClientId = headerMap.get(MESSAGE_CLIENT_ID);
		// An absent or empty header leaves the primitive default false. Boolean.valueOf is true
		// only for "true" in any letter case, so "yes" or "1" also give false.
		if (!StringUtil.isEmpty(headerMap.get(WAS_MESSAGE_READ)))
			wasMessageRead = Boolean.valueOf(headerMap.get(WAS_MESSAGE_READ));
		swTo = headerMap.get(SW_TO);
		mediaType = headerMap.get(MEDIA_TYPE);
		attachmentServerId = headerMap.get(ATTACHMENT_ID);
		groupMessage = headerMap.get(GROUP_MESSAGE);
		attachmentSize = headerMap.get(ATTACHMENT_SIZE);
		// Kept local until the sender check has passed, then converted to a millisecond string
		// further down.
		String messageReceptionW3CTime = headerMap.get(MESSAGE_RECEPTION_TIME);

		// Raw sender value; it is split into number and domain further down rather than stored as
		// is.
		String mgmFrom = headerMap.get(SW_FROM);

		content = (String) bodyMap.get(CONTENT);
		threadUUID = (String) bodyMap.get(THREAD_ID);
		setFileName((String) bodyMap.get(FILE_NAME));
		title = (String) bodyMap.get(TITLE);
		lat = (String) bodyMap.get(LOCATION_LAT);
		lon = (String) bodyMap.get(LOCATION_LON);
		address = (String) bodyMap.get(LOCATION_ADDRESS);
		isAddressType = (Boolean) bodyMap.get(IS_ADDRESS_TYPE);
		fallbackUUID = (String) bodyMap.get(FALLBACKUUID);
		extra = (String) bodyMap.get(EXTRA);
		groupId = (String) bodyMap.get(GROUP_ID);
		groupName = (String) bodyMap.get(GROUP_NAME);
		// Unchecked cast; the body map must carry a StringMap under GroupNames or null, which
		// matches how raw Gson parsing decodes nested objects.
		groupNames  = (StringMap<String>) bodyMap.get(GROUP_NAMES);
		groupUsersList = (String) bodyMap.get(GROUP_USERS_LIST);
		groupAddedUser = (String) bodyMap.get(GROUP_ADDED_USERS);
		// The YouTube, news and link fields read the same body keys (Title, Url, PreviewUrl,
		// Detail, PublishingDate), so their getters return identical values for those keys
		// whatever the media type.
		youtubeTitle = (String) bodyMap.get(TITLE);
		youtubePublishedAt = (String) bodyMap.get("PublishingDate");
		youtubeURL = (String) bodyMap.get("Url");
		youtubePreviewUrl = (String) bodyMap.get("PreviewUrl");
		newsTitle = (String) bodyMap.get(TITLE);
		newsSource = (String) bodyMap.get("Source");
		newsDate = (String) bodyMap.get("PublishingDate");
		newsDetail = (String) bodyMap.get("Detail");
		newsUrl = (String) bodyMap.get("Url");
		newsPreviewUrl = (String) bodyMap.get("PreviewUrl");
		linkUrl = (String) bodyMap.get("Url");
		linkTitle = (String) bodyMap.get(TITLE);
		linkDetail = (String) bodyMap.get("Detail");
		linkPreviewUrl = (String) bodyMap.get("PreviewUrl");
		date = (String) bodyMap.get("Date");
		mimeType = (String) bodyMap.get(MIME_TYPE);
		audioTitle = (String) bodyMap.get(AUDIO_TITLE);
		audioArtist = (String) bodyMap.get(AUDIO_ARTIST);
        // containsKey separates a missing key, which gives false, from a present one, whose value
        // is unboxed from Boolean.
        if(bodyMap.containsKey(IS_HIDDEN)){
            shouldNotDisplayMessage = (Boolean)bodyMap.get(IS_HIDDEN);
        }else{
            shouldNotDisplayMessage = false;
        }
        // split the sender into international number and fqdn
		Pair<String,String> internationalNumberFqdnPair = RecipientUtil.getInternationalNumberAndFqdnFromRecipient(mgmFrom);
		internationalNumberFrom = internationalNumberFqdnPair.first;
		fqdnFrom = internationalNumberFqdnPair.second;
		// The check runs on the number as split from the header, before PhoneNumberUtil rewrites
		// it, so a sender that yields no number part stops construction here.
		if(StringUtil.isEmpty(internationalNumberFrom, messageClientId)) {
			throw  new InvalidMessageException();
		}
		// Only reached after validation, so an invalid message never has its date parsed.
		Date messageReceptionDate = DateUtil.getW3CDate(messageReceptionW3CTime);

		// Stored as milliseconds since the epoch in text form; for example, a date one second
		// after the epoch gives "1000".
		messageReceptionTime = String.valueOf(messageReceptionDate.getTime());
		// Replaces the split number with the form PhoneNumberUtil derives using the context, so
		// getInternationalNumber returns this converted value.
		internationalNumberFrom = PhoneNumberUtil.getInternationalNumberFromServer(context, internationalNumberFrom);


		// Defaulting here lets isAddressType() unbox the field to a primitive boolean when the
		// body had no isAddressType entry.
		if (isAddressType == null) {
			isAddressType = false;
		}

		// A link message with empty Content shows its body Url as content. The media type compare
		// ignores case, so "LINK" matches too.
		if (StringUtil.isEmpty(content)) {
			if ("link".equalsIgnoreCase(mediaType)) {
				content = linkUrl;
			}
		}

	}

	public boolean getWasMessageRead() {
		return wasMessageRead;
	}

	public void setWasMessageRead(boolean wasMessageRead) {
		this.wasMessageRead = wasMessageRead;
	}

	public String getSwTo() {
		return swTo;
	}

	public void setSwTo(String swTo) {
		this.swTo = swTo;
	}

	public String getThreadUUID() {
		return threadUUID;
	}

	public void setThreadUUID(String threadUUID) {
		this.threadUUID = threadUUID;
	}

	public String getMessageClientId() {
		return messageClientId;
	}

	public void setMessageClientId(String messageClientId) {
		this.messageClientId = messageClientId;
	}

	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	public String getAttachmentServerId() {
		return attachmentServerId;
	}

	public void setAttachmentServerId(String attachmentId) {
		this.attachmentServerId = attachmentId;
	}

	/**
	 * Returns the raw header text; it is not parsed to a boolean.
	 */
	public String getGroupMessage() {
		return groupMessage;
	}

	public StringMap<String> getGroupNames() {
		return groupNames;
	}

	public void setGroupNames(StringMap<String> groupNames) {
		this.groupNames = groupNames;
	}

	public void setGroupMessage(String groupMessage) {
		this.groupMessage = groupMessage;
	}

	public String getAttachmentSize() {
		return attachmentSize;
	}

	public void setAttachmentSize(String attachmentSize) {
		this.attachmentSize = attachmentSize;
	}

	/**
	 * For link messages with empty body content, this holds the link Url set by the constructor.
	 */
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Epoch milliseconds as a string, produced from the W3C header time.
	 */
	public String getMessageReceptionTime() {
		return messageReceptionTime;
	}

	public void setMessageReceptionTime(String messageReceptionTime) {
		this.messageReceptionTime = messageReceptionTime;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLon() {
		return lon;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Unboxes the Boolean field, which the constructor never leaves null.
	 */
	public boolean isAddressType() {
		return isAddressType;
	}

	public void setAddressType(boolean isAddressType) {
		this.isAddressType = isAddressType;
	}

	public String getFallbackUUID() {
		return fallbackUUID;
	}

	public void setFallbackUUID(String fallbackUUID) {
		this.fallbackUUID = fallbackUUID;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupUsersList() {
		return groupUsersList;
	}

	public void setGroupUsersList(String groupUsersList) {
		this.groupUsersList = groupUsersList;
	}

	public String getGroupAddedUser() {
		return groupAddedUser;
	}

	public void setGroupAddedUser(String groupAddedUser) {
		this.groupAddedUser = groupAddedUser;
	}

	/**
	 * Returns the number after PhoneNumberUtil conversion, not the raw split from the sender
	 * header.
	 */
	public String getInternationalNumber() {
		return internationalNumberFrom;
	}

	public void setInternationalNumber(String internationalNumber) {
		this.internationalNumberFrom = internationalNumber;
	}

	public String getFqdn() {
		return fqdnFrom;
	}

	public void setFqdn(String fqdn) {
		this.fqdnFrom = fqdn;
	}

	public String getAudioTitle() {
		return audioTitle;
	}

	public void setAudioTitle(String audioTitle) {
		this.audioTitle = audioTitle;
	}

	public String getAudioArtist() {
		return audioArtist;
	}

	public void setAudioArtist(String audioArtist) {
		this.audioArtist = audioArtist;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getYoutubeTitle() {
		return youtubeTitle;
	}

	public void setYoutubeTitle(String youtubeTitle) {
		this.youtubeTitle = youtubeTitle;
	}

	public String getYoutubePublishedAt() {
		return youtubePublishedAt;
	}

	public void setYoutubePublishedAt(String youtubePublishedAt) {
		this.youtubePublishedAt = youtubePublishedAt;
	}

	public String getYoutubeURL() {
		return youtubeURL;
	}

	public void setYoutubeURL(String youtubeURL) {
		this.youtubeURL = youtubeURL;
	}

	public String getYoutubePreviewUrl() {
		return youtubePreviewUrl;
	}

	public void setYoutubePreviewUrl(String youtubePreviewUrl) {
		this.youtubePreviewUrl = youtubePreviewUrl;
	}

	public String getNewsTitle() {
		return newsTitle;
	}

	public void setNewsTitle(String newsTitle) {
		this.newsTitle = newsTitle;
	}

	public String getNewsSource() {
		return newsSource;
	}

	public void setNewsSource(String newsSource) {
		this.newsSource = newsSource;
	}

	public String getNewsDate() {
		return newsDate;
	}

	public void setNewsDate(String newsDate) {
		this.newsDate = newsDate;
	}

	public String getNewsDetail() {
		return newsDetail;
	}

	public void setNewsDetail(String newsDetail) {
		this.newsDetail = newsDetail;
	}

	public String getNewsUrl() {
		return newsUrl;
	}

	public void setNewsUrl(String newsUrl) {
		this.newsUrl = newsUrl;
	}

	public String getNewsPreviewUrl() {
		return newsPreviewUrl;
	}

	public void setNewsPreviewUrl(String newsPreviewUrl) {
		this.newsPreviewUrl = newsPreviewUrl;
	}

	public String getLinkTitle() {
		return linkTitle;
	}

	public void setLinkTitle(String linkTitle) {
		this.linkTitle = linkTitle;
	}

	public String getLinkDetail() {
		return linkDetail;
	}

	public void setLinkDetail(String linkDetail) {
		this.linkDetail = linkDetail;
	}

	public String getLinkPreviewUrl() {
		return linkPreviewUrl;
	}

	public void setLinkPreviewUrl(String linkPreviewUrl) {
		this.linkPreviewUrl = linkPreviewUrl;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

    /**
     * Reflects the body's IsHidden flag, or false when the body did not carry it.
     */
    public boolean shouldNotDisplayMessage() {
        return shouldNotDisplayMessage;
    }
}
