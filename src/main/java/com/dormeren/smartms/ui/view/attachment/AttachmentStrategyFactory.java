package com.dormeren.smartms.ui.view.attachment;

import android.content.Context;
import android.util.Log;

import com.dormeren.smartms.data.item.BaseAttachment;

import java.util.HashMap;
import java.util.Map;

/**
 * Picks the view class for a message box kind and an attachment type code, then creates it through
 * reflection.
 */
public class AttachmentStrategyFactory {

	private static final String ATTACHMENT_RECEIVE_KEY = "1";
	private static final String ATTACHMENT_SEND_KEY = "2";
	/**
	 * Keys are string concatenations. Receive with type 12 gives "112", and preview with type -1
	 * gives "-1-1". No two entries below collide.
	 */
	private static final String ATTACHMENT_PREVIEW_KEY = "-1";

	// Keys are the view kind prefix followed by the attachment type code
	private static Map<String, Class<? extends BaseAttachmentView>> mAttachmentStrategyMap = new HashMap<String, Class<? extends BaseAttachmentView>>();

	static {
		// String plus int concatenates, so this key is "11", not 2.
		mAttachmentStrategyMap.put(ATTACHMENT_RECEIVE_KEY + 1, ImageAttachmentReceiveView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_SEND_KEY + 1, ImageAttachmentSendView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_PREVIEW_KEY + 1, ImageAttachmentPreView.class);

		mAttachmentStrategyMap.put(ATTACHMENT_RECEIVE_KEY + 3, AudioAttachmentReceiveView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_SEND_KEY + 3, AudioAttachmentSendView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_PREVIEW_KEY + 3, AudioAttachmentPreView.class);

		mAttachmentStrategyMap.put(ATTACHMENT_RECEIVE_KEY + 4, LocationAttachmentReceiveView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_SEND_KEY + 4, LocationAttachmentSendView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_PREVIEW_KEY + 4, LocationAttachmentPreView.class);

		mAttachmentStrategyMap.put(ATTACHMENT_RECEIVE_KEY + 9, FileAttachmentReceiveView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_SEND_KEY + 9, FileAttachmentSendView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_PREVIEW_KEY + 9, FileAttachmentPreView.class);

		mAttachmentStrategyMap.put(ATTACHMENT_RECEIVE_KEY + -1, AddressAttachmentReceiveView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_SEND_KEY + -1, AddressAttachmentSendView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_PREVIEW_KEY + -1, AddressAttachmentPreview.class);

		mAttachmentStrategyMap.put(ATTACHMENT_RECEIVE_KEY + 2, VideoAttachmentReceiveView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_SEND_KEY + 2, VideoAttachmentSendView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_PREVIEW_KEY + 2, VideoAttachmentPreView.class);

		mAttachmentStrategyMap.put(ATTACHMENT_RECEIVE_KEY + 7, CalendarAttachmentReceiveView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_SEND_KEY + 7, CalendarAttachmentSendView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_PREVIEW_KEY + 7, CalendarAttachmentPreView.class);

		mAttachmentStrategyMap.put(ATTACHMENT_RECEIVE_KEY + 5, VCardAttachmentReceiveView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_SEND_KEY + 5, VCardAttachmentSendView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_PREVIEW_KEY + 5, VCardAttachmentPreView.class);

		// Type 12 has no preview entry, so a preview lookup for it returns null.
		mAttachmentStrategyMap.put(ATTACHMENT_RECEIVE_KEY + 12, LinkAttachmentReceiveView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_SEND_KEY + 12, LinkAttachmentSendView.class);

		mAttachmentStrategyMap.put(ATTACHMENT_RECEIVE_KEY + 10, GifAttachmentReceiveView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_SEND_KEY + 10, GifAttachmentSendView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_PREVIEW_KEY + 10, GifAttachmentPreView.class);

		mAttachmentStrategyMap.put(ATTACHMENT_RECEIVE_KEY + 13, NewsAttachmentReceiveView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_SEND_KEY + 13, NewsAttachmentSendView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_PREVIEW_KEY + 13, NewsAttachmentPreView.class);

		mAttachmentStrategyMap.put(ATTACHMENT_RECEIVE_KEY + 11, YoutubeAttachmentReceiveView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_SEND_KEY + 11, YoutubeAttachmentSendView.class);
		mAttachmentStrategyMap.put(ATTACHMENT_PREVIEW_KEY + 11, YoutubeAttachmentPreView.class);

	}

	private static String constructKey(int messageBoxType, int attachmentType) {
		// messageBoxType 1 selects receive and every other value selects send. This overload never
		// builds a preview key.
		String attachmentViewType = (messageBoxType == 1 ? ATTACHMENT_RECEIVE_KEY : ATTACHMENT_SEND_KEY) + "" + attachmentType;
		return attachmentViewType;
	}

	public static BaseAttachmentView findStrategyForKey(Context context, int messageBoxType, int attachmentType) {
		BaseAttachmentView baseAttachmentView = null;
		String attachmentViewType = constructKey(messageBoxType, attachmentType);
		// An unknown key gives a null class. The resulting NullPointerException and any reflection
		// failure are caught, so callers must handle a null view.
		Class<? extends BaseAttachmentView> baseAttachmentViewClass = mAttachmentStrategyMap.get(attachmentViewType);
		try {
			// Every mapped class needs a public constructor that takes only a Context, because
			// getConstructor finds public constructors only.
			baseAttachmentView = baseAttachmentViewClass.getConstructor(Context.class).newInstance(context);
		} catch (Exception e) {
			Log.e("AttachmentStrategyFactory", "Cannot create attachment view for key " + attachmentViewType, e);
		}
		return baseAttachmentView;
	}

	/**
	 * Takes a full key, for example "-19" for a file preview.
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
		// Types 4, -1, 11, 12 and 13 return false. A null attachment throws.
		return baseAttachment.getAttachmentType() == 3 ||
			   baseAttachment.getAttachmentType() == 5 || 
			   baseAttachment.getAttachmentType() == 9 || 
	  		   baseAttachment.getAttachmentType() == 1 ||
	  		   baseAttachment.getAttachmentType() == 2 || 
	  		   baseAttachment.getAttachmentType() == 7 || 
	  		   baseAttachment.getAttachmentType() == 10;

	}


}
