/*
 * Chooses and builds the view for an attachment from a static table keyed by a view-kind prefix
 * ("1" receive, "2" send, "-1" preview) joined to an attachment type code. The table is filled
 * once when the class loads and is only read afterwards. The int overload derives the prefix from
 * the message box type, so it can reach only receive or send views; preview views are reached
 * through the String overload with a key the caller builds. Instances are made by reflection
 * through a public constructor that takes only a Context, and any failure, an unknown key
 * included, yields null after logging.
 */
package com.dormeren.smartms.ui.view.attachment;

import android.content.Context;
import android.util.Log;

import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.LocationAttachment;

import java.util.HashMap;
import java.util.Map;

public class AttachmentStrategyFactory {

	private static final String ATTACHMENT_RECEIVE_KEY = "1";
	private static final String ATTACHMENT_SEND_KEY = "2";
	private static final String ATTACHMENT_PREVIEW_KEY = "-1";

	// Keys are the view kind prefix followed by the attachment type code
	private static Map<String, Class<? extends BaseAttachmentView>> mAttachmentStrategyMap = new HashMap<String, Class<? extends BaseAttachmentView>>();

	static {
		// Each class added here must have a public constructor that takes just a Context, or
		// findStrategyForKey logs an error and returns null for it.
		mAttachmentStrategyMap.put(ATTACHMENT_RECEIVE_KEY + LocalDB.TableAttachment.TYPE_IMAGE, ImageAttachmentReceiveView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_SEND_KEY + LocalDB.TableAttachment.TYPE_IMAGE, ImageAttachmentSendView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_PREVIEW_KEY + LocalDB.TableAttachment.TYPE_IMAGE, ImageAttachmentPreView.class);

		mAttachmentStrategyMap.put(ATTACHMENT_RECEIVE_KEY + LocalDB.TableAttachment.TYPE_AUDIO, AudioAttachmentReceiveView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_SEND_KEY + LocalDB.TableAttachment.TYPE_AUDIO, AudioAttachmentSendView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_PREVIEW_KEY + LocalDB.TableAttachment.TYPE_AUDIO, AudioAttachmentPreView.class);

		mAttachmentStrategyMap.put(ATTACHMENT_RECEIVE_KEY + LocalDB.TableAttachment.TYPE_LOCATION, LocationAttachmentReceiveView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_SEND_KEY + LocalDB.TableAttachment.TYPE_LOCATION, LocationAttachmentSendView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_PREVIEW_KEY + LocalDB.TableAttachment.TYPE_LOCATION, LocationAttachmentPreView.class);

		mAttachmentStrategyMap.put(ATTACHMENT_RECEIVE_KEY + LocalDB.TableAttachment.TYPE_FILE, FileAttachmentReceiveView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_SEND_KEY + LocalDB.TableAttachment.TYPE_FILE, FileAttachmentSendView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_PREVIEW_KEY + LocalDB.TableAttachment.TYPE_FILE, FileAttachmentPreView.class);

		// The address type code comes from LocationAttachment rather than the table constants. It
		// must differ from every other type code here, or the later put silently replaces the
		// earlier entry for that key.
		mAttachmentStrategyMap.put(ATTACHMENT_RECEIVE_KEY + LocationAttachment.TYPE_LOCATION_ADDRESS, AddressAttachmentReceiveView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_SEND_KEY + LocationAttachment.TYPE_LOCATION_ADDRESS, AddressAttachmentSendView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_PREVIEW_KEY + LocationAttachment.TYPE_LOCATION_ADDRESS, AddressAttachmentPreview.class);

		mAttachmentStrategyMap.put(ATTACHMENT_RECEIVE_KEY + LocalDB.TableAttachment.TYPE_VIDEO, VideoAttachmentReceiveView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_SEND_KEY + LocalDB.TableAttachment.TYPE_VIDEO, VideoAttachmentSendView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_PREVIEW_KEY + LocalDB.TableAttachment.TYPE_VIDEO, VideoAttachmentPreView.class);

		mAttachmentStrategyMap.put(ATTACHMENT_RECEIVE_KEY + LocalDB.TableAttachment.TYPE_CALENDAR, CalendarAttachmentReceiveView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_SEND_KEY + LocalDB.TableAttachment.TYPE_CALENDAR, CalendarAttachmentSendView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_PREVIEW_KEY + LocalDB.TableAttachment.TYPE_CALENDAR, CalendarAttachmentPreView.class);

		mAttachmentStrategyMap.put(ATTACHMENT_RECEIVE_KEY + LocalDB.TableAttachment.TYPE_CONTACT, VCardAttachmentReceiveView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_SEND_KEY + LocalDB.TableAttachment.TYPE_CONTACT, VCardAttachmentSendView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_PREVIEW_KEY + LocalDB.TableAttachment.TYPE_CONTACT, VCardAttachmentPreView.class);

		// Link has only receive and send entries, so a preview key for it finds no class and the
		// lookup returns null.
		mAttachmentStrategyMap.put(ATTACHMENT_RECEIVE_KEY + LocalDB.TableAttachment.TYPE_LINK, LinkAttachmentReceiveView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_SEND_KEY + LocalDB.TableAttachment.TYPE_LINK, LinkAttachmentSendView.class);

		mAttachmentStrategyMap.put(ATTACHMENT_RECEIVE_KEY + LocalDB.TableAttachment.TYPE_GIF, GifAttachmentReceiveView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_SEND_KEY + LocalDB.TableAttachment.TYPE_GIF, GifAttachmentSendView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_PREVIEW_KEY + LocalDB.TableAttachment.TYPE_GIF, GifAttachmentPreView.class);

		mAttachmentStrategyMap.put(ATTACHMENT_RECEIVE_KEY + LocalDB.TableAttachment.TYPE_NEWS, NewsAttachmentReceiveView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_SEND_KEY + LocalDB.TableAttachment.TYPE_NEWS, NewsAttachmentSendView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_PREVIEW_KEY + LocalDB.TableAttachment.TYPE_NEWS, NewsAttachmentPreView.class);

		mAttachmentStrategyMap.put(ATTACHMENT_RECEIVE_KEY + LocalDB.TableAttachment.TYPE_YOUTUBE, YoutubeAttachmentReceiveView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_SEND_KEY + LocalDB.TableAttachment.TYPE_YOUTUBE, YoutubeAttachmentSendView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_PREVIEW_KEY + LocalDB.TableAttachment.TYPE_YOUTUBE, YoutubeAttachmentPreView.class);

	}

	/**
	 * Any box type other than BaseMessage.BOX_TYPE_INBOX counts as sent. For a type code of 3, an
	 * inbox message gives the key "13" and any other box gives "23".
	 */
	private static String constructKey(int messageBoxType, int attachmentType) {
		return (messageBoxType == BaseMessage.BOX_TYPE_INBOX ? ATTACHMENT_RECEIVE_KEY : ATTACHMENT_SEND_KEY) + "" + attachmentType;
	}

	public static BaseAttachmentView findStrategyForKey(Context context, int messageBoxType, int attachmentType) {
		BaseAttachmentView baseAttachmentView = null;
		String attachmentViewType = constructKey(messageBoxType, attachmentType);
		Class<? extends BaseAttachmentView> baseAttachmentViewClass = mAttachmentStrategyMap.get(attachmentViewType);
		try {
			// For an unknown key the class is null, so this call throws a NullPointerException.
			// The catch below turns that into a logged null result, as it does when the
			// constructor is missing or fails.
			baseAttachmentView = baseAttachmentViewClass.getConstructor(Context.class).newInstance(context);
		} catch (Exception e) {
			Log.e("AttachmentStrategyFactory", "Cannot create attachment view for key " + attachmentViewType, e);
		}
		// Callers must handle null, which is returned whenever the view could not be built.
		return baseAttachmentView;
	}

	/**
	 * Takes a ready-made key, so the caller builds it as prefix plus type code, for example "-1"
	 * followed by the type code for a preview view.
	 */
	public static BaseAttachmentView findStrategyForKey(Context context, String key) {
		BaseAttachmentView baseAttachmentView = null;
		Class<? extends BaseAttachmentView> baseAttachmentViewClass = mAttachmentStrategyMap.get(key);
		try {
			baseAttachmentView = baseAttachmentViewClass.getConstructor(Context.class).newInstance(context);
		} catch (Exception e) {
			Log.e("AttachmentStrategyFactory", "Cannot create attachment view for key " + key, e);
		}
		return baseAttachmentView;
	}
	
	// Audio, contact, file, image, video, calendar and gif attachments are downloadable
	public static boolean isDownloadableAttachment(BaseAttachment baseAttachment ){
		// Location, address, link, news and YouTube types return false; a null attachment throws a
		// NullPointerException.
		return baseAttachment.getAttachmentType() == LocalDB.TableAttachment.TYPE_AUDIO ||
			   baseAttachment.getAttachmentType() == LocalDB.TableAttachment.TYPE_CONTACT || 
			   baseAttachment.getAttachmentType() == LocalDB.TableAttachment.TYPE_FILE || 
	  		   baseAttachment.getAttachmentType() == LocalDB.TableAttachment.TYPE_IMAGE ||
	  		   baseAttachment.getAttachmentType() == LocalDB.TableAttachment.TYPE_VIDEO || 
	  		   baseAttachment.getAttachmentType() == LocalDB.TableAttachment.TYPE_CALENDAR || 
	  		   baseAttachment.getAttachmentType() == LocalDB.TableAttachment.TYPE_GIF;

	}


}
