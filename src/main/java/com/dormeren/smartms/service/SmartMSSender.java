/*
 * Routes outgoing messages to their transport: chat messages go to the server through the main
 * service, plain SMS is handed off through IntentUtil, and leave-group service messages go as
 * their own server request. For a chat message, the sender first stores the message and one
 * pending delivery row per recipient. It then decides whether SMS fallback applies and may fetch
 * link preview metadata before handing a RequestHolder to the service. The request callbacks
 * update the box type, delivery rows and DeliveryManager timers and notify observers. The two
 * dialogs here let the user resend as SMS or send an SMS notice instead. State is shared through
 * the singleton's service, observable and handler and through the database providers.
 */
package com.dormeren.smartms.service;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.telephony.SmsManager;
import android.util.Pair;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.db.schema.SysDB;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.LinkAttachment;
import com.dormeren.smartms.data.item.LinkMetadataModel;
import com.dormeren.smartms.data.item.MessageDelivery;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.item.MmsMessage;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ServiceMessage;
import com.dormeren.smartms.data.item.SmsMessage;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.item.VoipSessionItem;
import com.dormeren.smartms.data.notification.FallbackSmsNotification;
import com.dormeren.smartms.data.provider.AttachmentDataProvider;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.data.provider.MessageDeliveryDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.SMImageLoader;
import com.dormeren.smartms.data.provider.ThreadDataProvider;
import com.dormeren.smartms.data.provider.VoipSessionDataProvider;
import com.dormeren.smartms.network.NetworkManager;
import com.dormeren.smartms.network.http.request.EmbedlyHttpRequest;
import com.dormeren.smartms.network.http.request.HTTPResponse;
import com.dormeren.smartms.network.sip.RequestHolder;
import com.dormeren.smartms.network.sip.ResultCallBack;
import com.dormeren.smartms.network.sip.SipManager;
import com.dormeren.smartms.network.sip.parser.BaseParser;
import com.dormeren.smartms.network.sip.parser.IdemParser;
import com.dormeren.smartms.network.sip.parser.MessageParseHelper;
import com.dormeren.smartms.network.sip.parser.MessageParser;
import com.dormeren.smartms.network.sip.parser.ServiceMessageParser;
import com.dormeren.smartms.network.sip.request.outgoing.BaseRequest;
import com.dormeren.smartms.network.sip.request.outgoing.DeleteAttachmentRequest;
import com.dormeren.smartms.network.sip.request.outgoing.GetNewMessagesRequest;
import com.dormeren.smartms.network.sip.request.outgoing.LeaveGroupRequest;
import com.dormeren.smartms.network.sip.request.outgoing.MessageRequest;
import com.dormeren.smartms.network.voip.VoipStackManager;
import com.dormeren.smartms.service.receiver.SmsSentAndDeliveryReceiver;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.ui.observer.ActionObservable;
import com.dormeren.smartms.ui.resolver.IntentUtil;
import com.dormeren.smartms.ui.view.setting.NetworkSettingsHelper;
import com.dormeren.smartms.util.CommonUtil;
import com.dormeren.smartms.util.ContactUtil;
import com.dormeren.smartms.util.DialogUtil;
import com.dormeren.smartms.util.HexUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.StringUtil;
import com.dormeren.smartms.util.VoipRecipientUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * the SmartMSSender is used to send messages and other requests to server .
 */
public class SmartMSSender {
	
    // This class is implemented as a singleton
    private static final String TAG = Logger.getTagForClass(SmartMSSender.class);

	/**
	 * Single shared instance; only the arguments of the first getInstance call are ever used.
	 */
	static private SmartMSSender mInstance;

	private final TOTRMainService mService;
	private final ActionObservable mActionObservable ;
	/**
	 * Bound to the Looper of the thread that first builds the singleton, because new Handler()
	 * takes the current thread's Looper; sendMgm posts the fallback dialog through it so the
	 * dialog is built on that thread.
	 */
	private final Handler mhandler;


	private SmartMSSender(TOTRMainService service,ActionObservable actionObservable) {
		this.mService=service;
		this.mActionObservable=actionObservable;
		this.mhandler= new Handler();
    }


	/** 
	 * get the instance of the SmartMSSender  singleton 
	 *@param service the main service
	 *@param actionObservable: the ActionObservable used by activities to observe service change  
	 *@return the instance of  the SmartMSSender  singleton 
	 */
	public static SmartMSSender getInstance(TOTRMainService service, ActionObservable actionObservable) {
		// Checked once without the lock and again inside it, so concurrent first calls create one
		// instance; later calls ignore their arguments and return the existing object.
		if (mInstance == null) {
			synchronized (SmartMSSender.class) {
				if (mInstance == null) {
					mInstance = new SmartMSSender(service,actionObservable);
				}
			}
		}
	
		return mInstance;
	}


	/** 
	 * Send message:sys message ,sms , mms and smartms message
     * @param recipients list of recipients PhoneItem
     * @param contactGroupBusiness list of recipients ContactItem
     * @param message the message to be sent
     * @param isRetry : if the request is a retry
     * @param uuid : the request uuid
	 */
	public void sendMessage(List<PhoneItem> recipients,List<ContactItem> contactGroupBusiness, BaseMessage message,boolean isRetry,String uuid) {
		Logger.d(TAG, "sendMessage retry:"+isRetry+" uuid:"+uuid);
		// A send needs at least one direct phone or one business group contact; with both null or
		// empty nothing is sent and the caller gets no error.
		if ((recipients == null || recipients.isEmpty())&&(contactGroupBusiness == null || contactGroupBusiness.isEmpty())) {
			Logger.d(TAG, "sendMessage : recipients and contactGroupBusiness are null/empty");
			return;
		}
		if (message == null ) {
			Logger.d(TAG, "sendMessage : message is null");
			return;
		}
		// Dispatch is by runtime class. Service messages use both isRetry and uuid, chat messages
		// use isRetry alone, and SMS and MMS ignore both as well as the group contacts.
		if (message instanceof ServiceMessage){
			Logger.d(TAG, "sendMessage : ServiceMessage");
			sendServiceMessage(recipients,contactGroupBusiness,(ServiceMessage)message,isRetry,uuid);
		}
        else if(message instanceof SmsMessage) {
            Logger.d(TAG, "sendMessage : SmsMessage");
			sendSms(recipients,(SmsMessage)message);
        }
        else if (message instanceof MmsMessage) {
            Logger.d(TAG, "sendMessage : MmsMessage");
            sendMms(recipients,(MmsMessage)message);
        }
        else if (message instanceof MgmMessage){
            Logger.d(TAG, "sendMessage : MgmMessage");
            sendMgm(recipients,contactGroupBusiness, (MgmMessage)message, isRetry);
        }
        else{
            Logger.d(TAG, "sendMessage : unknown message type !");
        }

	}

	/** 
	 * send smartms message:from ui to netwrok sender. 
	 * @param recipients list of recipients PhoneItem
     * @param businessGroupRecipients list of recipients ContactItem
     * @param message the message to be sent
	 * @param isRetry  :if the request is a retry (resend)
	 */
	private void sendMgm(final List<PhoneItem> recipients,final List<ContactItem> businessGroupRecipients,final MgmMessage message,final boolean isRetry) {
		if (!SmartMsApplication.getInstance().isEnabled()) {
            Logger.w(TAG,"Application is not active to send SIP message!");
            mActionObservable.notifyChanged(Action.RETURN_TO_LOGIN,null);
		}

		// Built once and shared by the save, the fallback check, the timers, the dialog and the
		// network send, so all of them see the same message and recipient lists.
		final MessageRequest request = new MessageRequest(mService, message, recipients,businessGroupRecipients);
		// A retry comes from resendMessage, where the message and its delivery rows already exist;
		// it skips saving, the fallback decision and the fallback timer, and goes straight to the
		// network path.
		if (isRetry){
			sendMgmOnNetwork(request);
			return  ;
		}

		// Must run before hasFallBackSms: saving may attach a LinkAttachment for a single link in
		// the body, and that attachment then makes the message ineligible for fallback.
		saveMgmMessage(request);
		
		if (hasFallBackSms(request)){

            boolean imsending = NetworkManager.getInstance(mService).imSendingAvailable();
            boolean smssending = NetworkManager.getInstance(mService).smsSendingAvailable();
            Logger.d(TAG,"SenMessage: imSending:"+imsending+" smsSending:"+smssending);


			// The user is asked right away only when instant messaging is unavailable but SMS is
			// available. The network send is then left to the dialog's cancel button, which sends
			// because immediate is true.
			final boolean showSmsDialogOnSend = imsending == false && smssending == true;
			if (showSmsDialogOnSend){
				// Posted to the handler so the dialog is built on the handler's thread rather than
				// the caller's.
				mhandler.post(new Runnable() {

					@Override
					public void run() {
						ArrayList<MessageRequest> requests= new ArrayList<MessageRequest>();
						requests.add(request);
						showSmsFallBackDialog(requests,true);		
					}
				});
				return ;
			}
			else{
				// DeliveryManager watches the request from here, and
				// handleMgmMessageResultCallBack cancels this timer when the server answers.
				startFallBackTimer(request);
			}

		}
		else{
			Logger.d(TAG, "No sms fallback");
		}
		sendMgmOnNetwork(request);
	
	}
	
	/**
	 * start timer to check the request until get success response from server.
	 * @param request the request to be sent
	 */
	private void startFallBackTimer(MessageRequest request) {
		DeliveryManager.getInstance(mService).putSendingTimer(request);

	}
	
	/** 
	 * stop fallback timer as the request sent successfully.
	 *@param request the request to be sent
	 */
	private void stopFallBackTimer(MessageRequest request) {
		DeliveryManager.getInstance(mService).cancelSendingTimer(request);
	}

	/**
    * start timer to check the request until get a notification from server that sms are sent to recipient.
	 * @param request the request to be sent
	 */
	private void startNotificationSmsTimer(MessageRequest request) {
		DeliveryManager.getInstance(mService).putNotificationTimer(request);
	}

	/**
	 * stop notification timer as the request sent successfully.
	 *@param request the request to be sent
	 */
	private void stopNotificationSmsTimer(MessageRequest request) {
		DeliveryManager.getInstance(mService).cancelNotificationTimer(request);
	}

	/**
     * check if the request has a fallback sms not
	 * @param request the request tom used
	 * @return true if the messages has a fallbacksms
	 */
	private boolean hasFallBackSms(MessageRequest request) {
		// Eligibility is decided in order. A null request or message, no SIM, the setting not set
		// to yes, a group thread or an existing attachment each rule fallback out; anything left
		// is eligible.
		if (request==null){
			Logger.d(TAG,"hasFallBackSms request is null");
			return false;
		}

		MgmMessage message = request.getMessage();
		if (message==null){
			Logger.d(TAG,"hasFallBackSms message is null");
			return false;
		}

        boolean noSims = SmartMsPreference.getInstance(mService).getBoolean("no_sim_card_installation", false);
        if (noSims){
            Logger.d(TAG,"hasFallBackSms : fallbackSMS is diabled since no sim installation");
            return false;
        }
		// The setting defaults to SMS_FALLBACK_NO, so fallback stays off until it is stored as
		// SMS_FALLBACK_YES.
		int settingNetworkEnableSmsFallback= SmartMsPreference.getInstance(mService).getInt("network_enable_sms_fallback",NetworkSettingsHelper.SMS_FALLBACK_NO);
		if (settingNetworkEnableSmsFallback != NetworkSettingsHelper.SMS_FALLBACK_YES){
			Logger.d(TAG, "hasFallBackSms setting is diabled");
			return false;
		}			
			
		String threadId = message.getThreadId();
		ThreadItem relatedThreadItem = ThreadDataProvider.getInstance(mService).getThreadById(threadId);
		
		// An unknown thread id gives null and does not block fallback; only a thread found with
		// group type does.
		if (relatedThreadItem != null 
				&& relatedThreadItem.getThreadType() == ThreadItem.THREAD_TYPE_GROUP){
			Logger.d(TAG, "hasFallBackSms group thread");	
			return false;
		}

		String attachmentId = message.getAttachmentId();
		// An attachment id that no longer resolves to a stored attachment does not block fallback.
		if (!StringUtil.isEmpty(attachmentId)) {
			BaseAttachment baseAttachment = AttachmentDataProvider.getInstance(mService).getAttachmentById(attachmentId);
			if (baseAttachment != null) {
				Logger.d(TAG, "hasFallBackSms has attachement");
				return false;
			}
		}
		
		return true;
	}

	
	/**
	 * check if all requests has a fallback sms not
	 * @param requests the requests list
	 * @return true if all requests have a fallback sms
	 */
	private boolean hasFallBackSms(ArrayList<MessageRequest> requests) {
		// An empty list passes because no request fails; both dialogs reject empty lists before
		// calling this.
		for (MessageRequest messageRequest : requests) {
			if (!hasFallBackSms(messageRequest))
				return false;
		}
		
		return true;
	}

	
	
	/**
	 * send messages
	 * @param requests
	 */
	private void sendMgmOnNetwork(ArrayList<MessageRequest> requests) {
		for (MessageRequest request : requests) {
			sendMgmOnNetwork(request);
		}		
	}

	
	/**
	 * send mgm message
	 * @param request
	 */
	private void sendMgmOnNetwork(final MessageRequest request) {
		// Every path ends in one executeMessageRequest call, either directly or from one of the
		// three HTTP callbacks, so a link preview fetch delays the send but does not stop it.
		MgmMessage message = request.getMessage();
		String attachmentId = message.getAttachmentId();
		
		if (!StringUtil.isEmpty(attachmentId)){
			final BaseAttachment attachment = AttachmentDataProvider.getInstance(mService).getAttachmentById(attachmentId);
			if (attachment!=null && attachment instanceof LinkAttachment){
				// A preview already fetched, for example by an earlier try, is reused and the
				// message goes out at once.
				if (((LinkAttachment)attachment).getStatus() == LinkAttachment.STATUS_DOWNLOAD_FINISHED){
					executeMessageRequest(request);
				}
				else{
					// Metadata for the link is requested first so the stored attachment carries
					// title, description and thumbnail before the message is sent.
					EmbedlyHttpRequest embedlyHttpRequest = new EmbedlyHttpRequest(mService);
					embedlyHttpRequest.executeWebsiteMetadataRequest(new HTTPResponse<LinkMetadataModel>() {
						
						@Override
						public void onSuccess(LinkMetadataModel value) 
						{
							// A response without a title leaves the stored attachment untouched
							// and sends anyway.
							if (StringUtil.isEmpty(value.getTitle())){
								executeMessageRequest(request);
							}	    	
							else{
								final LinkAttachment linkAttachment = (LinkAttachment) attachment;
								linkAttachment.setDescription(value.getDescription());
								linkAttachment.setTitle(value.getTitle());
								
								//  add status of the resquest
								linkAttachment.setAttachmentStatus(BaseAttachment.STATUS_SUCCESS);
								linkAttachment.setStatus(LinkAttachment.STATUS_DOWNLOAD_FINISHED);
								linkAttachment.setThumbnailUrl(value.getThumbnail());
								// The same fields are copied into a LinkMetadataModel and stored
								// as JSON in the attachment's extra column with status success, so
								// the preview is kept in the database.
								LinkMetadataModel linkMetadata= new LinkMetadataModel();
								linkMetadata.setDescription(linkAttachment.getDescription());
								linkMetadata.setLink(linkAttachment.getLink());
								linkMetadata.setTitle(linkAttachment.getTitle());
								linkMetadata.setStatus(linkAttachment.getStatus());
								linkMetadata.setThumbnail(value.getThumbnail());
								Gson gson= new Gson();
								String json=gson.toJson(linkMetadata);
								
								ContentValues values = new ContentValues();
								values.put("extra", json);
								values.put("attachment_status",LocalDB.TableAttachment.STATUS_SUCCESS);
								
								AttachmentDataProvider.getInstance(mService).updateAttachment(linkAttachment, values);
								executeMessageRequest(request);
							}
						}

						@Override
						public void onFail(String errorMsg) {
							// A failed or unreachable metadata fetch only costs the preview; the
							// message is still sent.
							executeMessageRequest(request);
						}

						@Override
						public void onNetworkError() {
							executeMessageRequest(request);
						}
						
					},((LinkAttachment)attachment).getLink());
				}
			}
			else{
				executeMessageRequest(request);
			}
		}
		else{
			executeMessageRequest(request);
		}
		
	}
	
	/**
	 * send message request to server
	 * call back is used to handle the success or fail result
	 * @param request
	 */
	public void executeMessageRequest(final MessageRequest request){
		// The callback closes over the request, so each result handler updates the message and
		// recipients that were sent with it.
		ResultCallBack<Boolean, String>  netCallBack = new ResultCallBack<Boolean, String>() {

			@Override
			public void onSuccessed(Boolean result) {
				Logger.d(TAG, "Request callback  onSuccessed");	
				// VoIP display handling runs first, so a call start or invite tied to this message
				// follows the server's acceptance.
				handleVoipDisplayMessageResultCallBack(request);
				MgmMessage message = request.getMessage();
				if (message != null && !StringUtil.isEmpty(message.getAddedUsers())){
					// clear the group added users stored with the message
					final ContentValues values = new ContentValues();
				    values.put("group_added_users", "");
				    MessageDataProvider.getInstance(SmartMsApplication.getContext()).updateMessage(message, values);			
				}
				handleMgmMessageResultCallBack(request, SUCCESS);
				
			}

			@Override
			public void onFailed(String result) {
				Logger.d(TAG, "Request callback  onFailed");
				MgmMessage message = request.getMessage();
				// Only VoIP display messages, those with a non-default display type, broadcast an
				// idle call status with INTERNAL_ERROR, so observers of the call learn that the
				// message behind it was not sent.
				if (message.getVoipDisplayMessageType() != MgmMessage.VOIP_DEFAULT_DISPLAY_MESSAGE_TYPE) {
					// Notify View if message One with poc is sent
					mService.broadcastAction(Action.VOIP_CALL_STATUS_IDLE, VoipSessionItem.INTERNAL_ERROR);
					
				}
				handleMgmMessageResultCallBack(request, FAIL);
			}

			@Override
			public void onError(BaseRequest failedRequest, int error) {
				Logger.d(TAG, "Request callback onError");
				MgmMessage message = request.getMessage();
				if (message.getVoipDisplayMessageType() != MgmMessage.VOIP_DEFAULT_DISPLAY_MESSAGE_TYPE){
					mService.broadcastAction(Action.VOIP_CALL_STATUS_IDLE, VoipSessionItem.INTERNAL_ERROR);
				}

				// Errors and failures take the same path and differ only in the code passed on.
				handleMgmMessageResultCallBack(request, ERROR);	
			}
		};


		MessageParser parser = new  MessageParser();


		RequestHolder<Boolean, String> requestHolder = new RequestHolder<Boolean, String>(request, netCallBack, parser);
		
		// Added users are handled before the request is queued, using the added-user list the
		// message carries at this point.
		handleGroupAddedUsers(request);
		sendNetMessage(requestHolder);
	}

	/**
	 * Get the list of added users and start invite them
	 */
	private void handleGroupAddedUsers(MessageRequest request) {

		// Sends an add-contact display message only when the message adds users, walkie-talkie is
		// allowed, a call is in progress, the thread has an active VoIP session and the
		// participant count stays within the configured maximum.
		MgmMessage message = request.getMessage();
		// added users of hidden messages are not handled
		if (message.isHidden() || StringUtil.isEmpty(message.getAddedUsers()))
			return ;
			
		// parse the added users into group ids and recipients
		Pair<List<Long>, List<String>> groupAddedUserPair = MessageParseHelper.parseGroupIdAndRecipientFromServer(message.getAddedUsers());
		Pair<List<ContactItem>, List<PhoneItem>> groupAddedContactAndRecipientPair = MessageParseHelper.retrieveGroupContactAndRecipient(SmartMsApplication.getContext(), groupAddedUserPair);
		List<ContactItem> groupContactAddedRecipients = groupAddedContactAndRecipientPair.first;
		List<PhoneItem> groupAddedRecipients = groupAddedContactAndRecipientPair.second;
		// Null lists from the helper become empty ones so the size checks and the later calls do
		// not see null.
		if (groupContactAddedRecipients == null)
			groupContactAddedRecipients = new ArrayList<ContactItem>();
		if (groupAddedRecipients == null)
			groupAddedRecipients = new ArrayList<PhoneItem>();
		
		if (groupAddedRecipients.size() > 0
				|| groupContactAddedRecipients.size() > 0){
	
			// check if walkie or poc is allowed in the profile
			boolean walkieAllowed = SmartMsPreference.getInstance(SmartMsApplication.getContext()).getBoolean("AllowWalkieTalkie", false);
			if (!walkieAllowed)
				return;
			
			String threadId = message.getThreadId();
			int callStatus = VoipStackManager.getInstance(SmartMsApplication.getContext()).getCallStatus();
			boolean threadHasActiveVoipSession = VoipSessionDataProvider.getInstance(SmartMsApplication.getContext()).hasActiveVoipSessionByThreadId(threadId);
			if (callStatus == VoipStackManager.STATUS_INCALL && threadHasActiveVoipSession){
				VoipSessionItem voipSessionItem = VoipSessionDataProvider.getInstance(SmartMsApplication.getContext()).getLastActiveVoipSessionByThreadId(threadId);
				if (voipSessionItem != null ) {
					// The maximum comes from the service configuration as a string, defaulting to
					// 15.
					String strMaxParticipantConfig = SmartMsPreference.getInstance(SmartMsApplication.getContext()).getString("service_configuration_voip_session_max_participants", "15");

					int maxParticipant = 0;
					// A non-numeric setting leaves maxParticipant at 0, so the add message is then
					// sent only when both returned counts are 0.
					try {
						maxParticipant = Integer.parseInt(strMaxParticipantConfig);
					}
					catch (NumberFormatException ex){
					
					}
					Pair<Integer, Integer> currentAndNewParticipantMember = VoipRecipientUtil.getPocNewMembersCount(
							SmartMsApplication.getContext(),
							groupAddedRecipients, groupContactAddedRecipients);
					int currentParticipantMember = currentAndNewParticipantMember.first;
					int newParticipantMember = currentAndNewParticipantMember.second;
			
					// Example: with the default 15, 10 current participants and 4 new ones give
					// 14, which passes; 6 new ones give 16 and nothing is sent.
					if (newParticipantMember + currentParticipantMember <= maxParticipant) {
						// send new participant added message
						mService.sendAddContactDisplayMessage(groupAddedRecipients,	groupContactAddedRecipients, false);
					
					}

				}
				
			}
		
		}
		
	}

	
	/**
	 * handle the poc display messsage after
	 * @param messageRequest
	 */
	private void handleVoipDisplayMessageResultCallBack(final MessageRequest messageRequest) {
		// Acts only when this message's uuid equals the display-message uuid saved in
		// VoipCallHandler, so results for other messages are ignored.
		final MgmMessage mgmMessage= messageRequest.getMessage();
		final String displayMessageUUID = mgmMessage.getUuid();
		final String voipCallHandlerSavedUUDI =  VoipCallHandler.getInstance(mService).getDisplayMessageUUID();
		
		if (mgmMessage.getVoipDisplayMessageType() == MgmMessage.VOIP_INIT_CONVERSATION_WALKIE_TALKIE){
			Logger.d(TAG, "handleVoipDisplayMessageResultCallBack: VOIP_INIT_CONVERSATION_WALKIE_TALKIE ==> displayMessageUUID= "
					+ displayMessageUUID
					+ " VoipCallHandlerSavedUUID= "
					+ voipCallHandlerSavedUUDI);
			// display message of a new poc sent to user. 
			if (displayMessageUUID.equals(voipCallHandlerSavedUUDI)){
				// The saved uuid is cleared before acting, so a second result for the same message
				// finds no match and does not start the call again.
				VoipCallHandler.getInstance(mService).setDisplayMessageUUID(null);
				mService.startVoip(12);
			}
		}
		else if (mgmMessage.getVoipDisplayMessageType() == MgmMessage.VOIP_ADD_CONTACT) {
			Logger.d(TAG, "handleVoipDisplayMessageResultCallBack: VOIP_ADD_CONTACT ==> displayMessageUUID= "
					+ displayMessageUUID
					+ " VoipCallHandlerSavedUUID= "
					+ voipCallHandlerSavedUUDI);
			final String threadId = mgmMessage.getThreadId();
			final ThreadItem mThreadItem = ThreadDataProvider.getInstance(mService).getThreadById(threadId);
			// The invite needs the thread's group id, so an unknown thread skips it and leaves the
			// saved uuid in place.
			if (mThreadItem != null
					&& displayMessageUUID.equals(voipCallHandlerSavedUUDI)) {
				VoipCallHandler.getInstance(mService).setDisplayMessageUUID(null);
				mService.inviteNewParticipants(mgmMessage.getAddedUsers(),
						mThreadItem.getGroupId());
			}
		}
		
		
	}

	/**
	 * Result codes shared by the request callbacks, handleMgmMessageResultCallBack,
	 * handleServiceMessageResultCallBack and updateDeliveryReport.
	 */
	private static final int SUCCESS = 0;
	private static final int ERROR = 1;
	private static final int FAIL = 2;
	
	
	/**
	 * handle the request response:
	 * - update message status
	 * - update sms fall request
	 * - update adelivery status
	 * @param request
	 * @param type
	 */
	private void handleMgmMessageResultCallBack(final MessageRequest request, final int type) {



		// Any server answer ends the fallback timer, whether success, failure or error. If the
		// message is still eligible, the notification timer then starts, and that timer can later
		// lead to showNotificationSmsDialog.
		stopFallBackTimer(request);
		if (hasFallBackSms(request))
			startNotificationSmsTimer(request);
		
		final MgmMessage message = request.getMessage();
		// message delivery for message one
		final List<PhoneItem> recipients= request.getPhones();
		if (recipients!=null){
			for (PhoneItem phoneItem : recipients) {
				updateDeliveryReport(message , phoneItem, type);
			}
		}
		// message delivery for message business group
		final List<ContactItem> businessGroupRecipients = request.getGroupsContactsList();
		// Each business group is expanded to its phone numbers here; numbers that have no delivery
		// row, such as ones skipped by saveMgmMessage, are left unchanged by updateDeliveryReport.
		if (businessGroupRecipients != null) {
			for (ContactItem itemContact : businessGroupRecipients) {
				List<PhoneItem> listPhoneItemByContactItem = ContactDataProvider.getInstance(mService).getPhoneNumbersInGroup(itemContact, false);
				if (listPhoneItemByContactItem == null || listPhoneItemByContactItem.isEmpty()) {
					Logger.d(TAG, "no phoneItem found for the current business group");
					continue;
				}
				for (PhoneItem phoneItem : listPhoneItemByContactItem) {
					updateDeliveryReport(message , phoneItem, type);
				}
			}
		}
		
		String threadId= null;
		if (message != null)
			threadId = message.getThreadId();
		// The thread id, or null for a null message, tells observers which conversation to reload.
		mActionObservable.notifyChanged(Action.MESSAGE_NEED_REFRESH, threadId);
		
	}


	/**
	 * send message as sms
	 * @param phoneNumber
	 * @param message
	 */
	private void resendSmsMessage(final String phoneNumber,final SmsMessage message) {
		// Sends directly through SmsManager, unlike sendSms which hands off through IntentUtil; an
		// empty number sends nothing.
		if (!StringUtil.isEmpty(phoneNumber)) {		    	
			SmsManager smsManager = SmsManager.getDefault();

			String body= message.getBody();
			// divideMessage splits a body too long for one SMS into parts, and each part is sent
			// as its own text message.
			ArrayList<String>  messages= smsManager.divideMessage(body);
				
			for (String part : messages) {
				final String sysId = message.getSystemId();
				// The stored system SMS row, found by its system id, is moved to the outbox before
				// each part is sent.
				final Uri uri = Uri.withAppendedPath(SysDB.smsUri, sysId);
				final ContentValues values = new ContentValues();				
				values.put(SysDB.Sms.column_boxType, SysDB.Sms.BOX_TYPE_OUTBOX);				
				
				
				ContentResolver	contentResolver = mService.getContentResolver();
				contentResolver.update(uri,values,null,null);
				
				
				// Both intents target SmsSentAndDeliveryReceiver with the row's uri as data and
				// are told apart by their action strings, sent and delivery.
				final Intent sentIntent = new Intent("sent",uri, mService, SmsSentAndDeliveryReceiver.class);	    	
				final PendingIntent sentPendIntent = PendingIntent.getBroadcast(mService, 0, sentIntent, 0);     					        					
				final Intent deliveryIntent=   new Intent("delivery", uri, mService, SmsSentAndDeliveryReceiver.class);	    	
				deliveryIntent.setData(uri);
				final PendingIntent deliveryPendIntent = PendingIntent.getBroadcast(mService, 0, deliveryIntent, 0);        										
				
				smsManager.sendTextMessage(phoneNumber, null, part, sentPendIntent, deliveryPendIntent);					
				
			}

		}			
	}


	
	/**
	 * will resend failed messages
	 * @param message the message to be resent
	 * @param recipients list of line recipients
	 * @param businessGroupRecipients list of business group recipients
	 */
	public void resendMessage(BaseMessage message, List<PhoneItem> recipients, List<ContactItem> businessGroupRecipients) {
		// SMS resends go to each direct phone and to every phone of each business group; chat
		// resends go back through sendMgm as a retry.
		if (message instanceof SmsMessage) {
			for (PhoneItem phoneItem : recipients) {
				final String phoneNumber = phoneItem.getInternationalNumber();
				resendSmsMessage(phoneNumber, (SmsMessage) message);
			}
			if (businessGroupRecipients != null && businessGroupRecipients.size() > 0) {
				for (ContactItem itemContact : businessGroupRecipients) {
					List<PhoneItem> listPhoneItemByContactItem = ContactDataProvider.getInstance(mService).getPhoneNumbersInGroup(itemContact, false);
					if (listPhoneItemByContactItem == null || listPhoneItemByContactItem.size() <= 0) {
						Logger.d(TAG, "no phoneItem found for the current business group");
						continue;
					}
					for (PhoneItem item : listPhoneItemByContactItem) {
						final String phoneNumber = item.getInternationalNumber();
						resendSmsMessage(phoneNumber, (SmsMessage) message);
					}
				}
			}
		} else if (message instanceof MgmMessage) {

			MgmMessage msgMgm = (MgmMessage) message;
			// The attachment is loaded onto the message so the network path sees a link
			// attachment, and the stored copy is moved back to the outbox before sending.
			BaseAttachment attachment = AttachmentDataProvider.getInstance(mService).getAttachmentById(msgMgm.getAttachmentId());
			msgMgm._setAttachment(attachment);
			BaseMessage msg = MessageDataProvider.getInstance(mService).getMessageByUUID(message.getUuid());
			ContentValues values = new ContentValues();
			values.put("box_type", LocalDB.TableMessages.BOX_TYPE_OUTBOX);
			MessageDataProvider.getInstance(mService).updateMessage(msg, values, false);
			sendMgm(recipients, businessGroupRecipients, (MgmMessage) message, true);
		}

	}

	
	
	
	/**
	 * service messages : leave_up or room invitation
	 * will send service messages to server
	 * @param recipients
	 * @param businessGroupRecipients
	 * @param message
	 * @param isRetry: is it a retry messages 
	 * @param uuid : related request uuid
	 */
	public void sendServiceMessage(List<PhoneItem> recipients, List<ContactItem> businessGroupRecipients , final ServiceMessage message,final boolean isRetry,String uuid) {
		// The caller's uuid is set on the request, and a service-specific parser and callback
		// handle the answer.
		final LeaveGroupRequest request= new LeaveGroupRequest(mService, message, recipients, businessGroupRecipients);
		
		request.setUuid(uuid);		

		ResultCallBack<Boolean, String>  netCallBack = new ResultCallBack<Boolean, String>() {
		
			@Override
			public void onSuccessed(Boolean result) {				
				handleServiceMessageResultCallBack(message,SUCCESS,result);
			}
			
			@Override
			public void onFailed(String result) {
				// FAIL and ERROR pass true, but the flag is read only in the SUCCESS branch.
				boolean success = true;		
				handleServiceMessageResultCallBack(message,FAIL,success);			
			}
			
			@Override
			public void onError(BaseRequest request, int error) {
				boolean success = true;		
				handleServiceMessageResultCallBack(message,ERROR,success);
				
			}
		};


		ServiceMessageParser parser = new ServiceMessageParser();

		RequestHolder<Boolean, String> requestHolder = new RequestHolder<Boolean, String>(request, netCallBack, parser);
		sendNetMessage(requestHolder);				
	
	}	
	
	
	
	/**
	 * actions made after calling sendServiceMessage
	 * @param message the message
	 * @param type: succes, error or fail
	 * @param success : if it is executed with sucess
	 */
	private void handleServiceMessageResultCallBack(ServiceMessage message, int type, boolean success) {
		
		// Only SUCCESS with a true result stores the leave message and updates the thread; every
		// other case shows the leave-group failure toast.
		switch (type) {
		case SUCCESS:
			if (success){
				// The user's own number from preferences gives the phone used as the delivery
				// recipient and the one removed from the thread's recipients.
				String	myself = SmartMsPreference.getInstance(mService).getString("user_name", "");
				PhoneItem me = PhoneDataProvider.getInstance(mService).getOrCreatePhoneWithRecipientByNumber(myself);        											
				// Local and server dates are both set to now, so the stored message sorts as just
				// sent.
				message._setLocalDate(String.valueOf(System.currentTimeMillis()));
				message._setServerDate(message.getLocalDate());
				// A delivery row is added only when the insert returns a positive result.
				if (MessageDataProvider.getInstance(mService).addMessage(message) > 0){
					addDeliveryReport(me, message);
				}
				
				ThreadItem threadItem = ThreadDataProvider.getInstance(mService).getThreadByGroupId(message.getGroupId());
				if (threadItem == null){
					Logger.d(TAG, "onSuccessed LeaveGroupRequest : thread is null");
					// Without a thread for the group id, the message stays stored, but the thread
					// is not marked inactive and no completion is announced.
					return ;
				}    
				String recipientsIds= threadItem.getRecipientIds() ;
				
				final ContentValues values = new ContentValues();
                
				if (!StringUtil.isEmpty(recipientsIds)){
					// Example: a thread with the user and two others keeps two ids after removal,
					// so the composed avatar is cleared and its cached image dropped; with one
					// other left the avatar is kept.
					recipientsIds= RecipientUtil.removeMeFromRecipients(recipientsIds, me);
					int recipientCount = RecipientUtil.getRecipientNumbersCount(recipientsIds);
					if (recipientCount >= 2 ){
						values.put("composed_avatar", "");
						SMImageLoader.getInstance().invalidateCache(threadItem.getId());
					}
				}				
				
				if (!StringUtil.isEmpty(recipientsIds))
					values.put("recipient_ids", recipientsIds);				
                                        
				
				// The thread is marked inactive whether or not its recipient ids changed.
				values.put("active_group",LocalDB.TableThreads.GROUP_INACTIVE);
				ThreadDataProvider.getInstance(mService).updateThread(threadItem, values);
				mActionObservable.notifyChanged(Action.LEAVE_GROUP_REQUEST_COMPLETED, threadItem.getId());
   		        	
			}
			else{
				Toast.makeText(mService, R.string.leave_group_fail , Toast.LENGTH_SHORT).show();
			}        

			break;
		case ERROR:	
			Logger.e(TAG, "send service message error : error code ");
			Toast.makeText(mService, R.string.leave_group_fail , Toast.LENGTH_SHORT).show();
			break;
		case FAIL:
			Logger.e(TAG, "send service message failed ");
			Toast.makeText(mService, R.string.leave_group_fail , Toast.LENGTH_SHORT).show();
			break;		
		default:
			break;
		}

		
	}
	
	/**
	 * will send  MMS  (multimedia message)
	 * not implemented: only logs the call
	 * @param recipients the list of phoneItem
	 * @param message
	 * 
	 */
	public void sendMms(List<PhoneItem> recipients, MmsMessage message) {
		Logger.d(TAG, "sendMms is not implemented !!");

	}	
	
	
	

	/**
	 * will send  Sms (Short message service.)
	 * @param recipients
	 * @param message
	 */
	public void sendSms(List<PhoneItem> recipients, SmsMessage message) {
	      // Recipients are joined with semicolons into one address string and passed with the body
	      // to IntentUtil.sendSms using the application context; nothing is stored or tracked
	      // here.
	      String smsTo = RecipientUtil.getOrderedRecipientSeparated(recipients, ";");   
	      IntentUtil . sendSms(SmartMsApplication.getContext(),smsTo,message.getBody());        	
	}


	/**
	 * resend smartms messages already sent as sms.
	 * @param requests
	 */
	private void resendAsSms(ArrayList<MessageRequest> requests) {	    
		for (MessageRequest request : requests) {		    	  
			resendAsSms(request);
		}

	}


	
	/**
	 * resend a smartms messages as sms.
	 * @param request
	 */
	private void resendAsSms( MessageRequest request) {
		// Replaces the chat message with an SMS. The stored chat message is deleted and observers
		// refreshed before the SMS is handed off, and only the request's direct phones receive it.
		MgmMessage message = request.getMessage();
		List<PhoneItem> recipients = request.getPhones();
        MessageDataProvider.getInstance(mService).deleteMessage(message , false);
        mActionObservable.notifyChanged(Action.MESSAGE_NEED_REFRESH, null);        
        SmsMessage smsMessage = new SmsMessage();
		smsMessage._setBody(message.getBody());
		// The SMS keeps the original local date for both of its dates.
		smsMessage._setLocalDate(message.getLocalDate());
		smsMessage._setServerDate(message.getLocalDate());
		
		this.sendSms(recipients, smsMessage);
	}


	/**
	 * show a dialog (not immediate) so see if user want to resend through sms
	 * @param requests
	 */
	public void showSmsFallBackDialogDelayed(ArrayList<MessageRequest> requests) {
		// Here immediate is false, so cancelling this dialog does not send the requests on the
		// network.
		showSmsFallBackDialog(requests,false);
	}

	
	/**
	 * show a dialog so see if user want to resend through sms
	 * @param requests
	 * @param immediate : send immediatly
	 */
	public void showSmsFallBackDialog(ArrayList<MessageRequest> requests, final boolean immediate) {
		
		if (requests == null || requests.isEmpty()){
			Logger.d(TAG, "showSmsFallBackDialog: request is null or empty");
			return;
		}
		
		// If any request is not eligible, nothing is shown and the requests stay with SipManager.
		if (!hasFallBackSms(requests))
			return;
		
		// Recipients for the notice and for the dialog text come from the first request only.
		List<PhoneItem> recipients = requests.get(0).getPhones();
		
		//remove the sending requests.
		for (MessageRequest messageRequest : requests) {
			// This runs before the dialog or notification, so the pending network sends are
			// withdrawn whatever the user answers; cancel with immediate true sends them again.
			SipManager.getInstance(mService).removeRequest(messageRequest.getMessage().getUuid());
			
		}
		
		// When the app is not in the foreground, a notification carries the requests instead of a
		// dialog.
		if (!CommonUtil.isApplicationFront(mService)){
			Logger.d(TAG, "show sms fall back notification");
			final FallbackSmsNotification fallbackSmsNotification = new FallbackSmsNotification(mService, requests, recipients, 9);
			fallbackSmsNotification.showNotification();
			return ;
		}
		Logger.d(TAG, "show sms fall back dialog");		
		String title = mService.getResources().getString(R.string.dialog_sms_fallback_title);		
		String msg=requests.get(0).getMessage().getBody(); 
		// Example: the body Meeting moved to 3pm becomes "Meeting mo..." in quotes; a body of 10
		// characters or fewer is shown whole in quotes.
		if (msg.length()>10){
			msg=msg.substring(0, 10)+"...";
		}
		msg="\""+msg+"\""; 
		String userName= ContactUtil.getContactNames(recipients);		
		String body =mService.getString(R.string.dialog_sms_fallback_content,msg,userName);
		
		OnClickListener listener =  new FallBackSmsDialogOnClickListener(requests, immediate);
		AlertDialog alertDialog = DialogUtil.getStandardDialog(
				mService,
				title,
				body,
				R.string.global_send_sms,
				R.string.global_negative,
				listener);
		alertDialog.setCanceledOnTouchOutside(false);
		// TYPE_SYSTEM_ALERT lets the dialog open from the service, which has no activity window,
		// and touches outside it do not dismiss it.
		alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		alertDialog.show();
	}
	

	/**
	 * on click listener when user choose if he wants or no  the fall back sms : 
	 *		 0 : resend the requests as sms
	 *		 1 : cancel, and send the requests on network if they were not sent yet
	 *
	 */
	public class FallBackSmsDialogOnClickListener implements  OnClickListener {

		/**
		 * Captured when the dialog is built; immediate is true only on the sendMgm path, where the
		 * requests have not been sent yet.
		 */
		private final ArrayList<MessageRequest> requests;
		private final boolean immediate;


		public FallBackSmsDialogOnClickListener(ArrayList<MessageRequest> requests, boolean immediate) {
			this.requests= requests;
			this.immediate=immediate;
		}

		
		@Override
		public void onClick(DialogInterface dialog, int which) {				
			dialog.dismiss();		
			switch (which) {
			case DialogUtil.DIALOG_OK:
				// Resending deletes each chat message and sends its body as SMS to the request's
				// direct phones.
				resendAsSms(requests);		    		  			
				break;			
			case DialogUtil.DIALOG_CANCEL:
				Logger.d(TAG, "fall back sms message canceled");
				mActionObservable.notifyChanged(Action.MESSAGE_NEED_REFRESH, null); // make sure that the messages are updated
			    // Only requests that never went out are sent on the network; on the delayed path,
			    // cancel just refreshes.
			    if (immediate){
			    	sendMgmOnNetwork(requests);
			    }
			  
				break;	
			default:
				break;
			}

		}

	}




	/**
	 * show a dialog so see if user want to reteive the sms deliver confirmation
	 * @param requests
	 */	
	public void showNotificationSmsDialog(ArrayList<MessageRequest> requests) {
		
		if (requests == null || requests.isEmpty()){
			Logger.d(TAG, "showNotificationSmsDialog: request is null or empty");
			return;
		}
		
		
		// The offer goes to recipients whose delivery row is at DELIVERY_SERVER_SUCCESS; a single
		// request that is not eligible for fallback cancels the whole offer.
		if (!hasFallBackSms(requests))
			return;
		
		HashMap<String, PhoneItem> mapRecipient = new HashMap<String, PhoneItem>();
		for (MessageRequest messageRequest : requests) {
			List<PhoneItem> recipients = messageRequest.getPhones();
			for (PhoneItem phoneItem : recipients) {
				String internationalNumber = phoneItem.getInternationalNumber();
				// Numbers are deduplicated across requests. The first request with the number at
				// server success wins, and a number not at that state in one request can still be
				// added from a later one.
				if (mapRecipient.containsKey(internationalNumber))
					continue;
				
				MessageDelivery messageDelivery= MessageDeliveryDataProvider.getInstance(mService).getDelivery(messageRequest.getMessage().getId(), internationalNumber);
				if (messageDelivery != null && messageDelivery.getDelivery() == MessageDelivery.DELIVERY_SERVER_SUCCESS){
					mapRecipient.put(internationalNumber, phoneItem);					
				}
			}
		}
		
		List<PhoneItem> undeliveredRecipients = new ArrayList<PhoneItem>(mapRecipient.values());
		
		// With no recipient at server success, nothing is shown.
		if (undeliveredRecipients.isEmpty()){
			Logger.d(TAG, "showNotificationSmsDialog: no one to notify");
			return;
		}
		
		if (!CommonUtil.isApplicationFront(mService)){
			FallbackSmsNotification fallbackSmsNotification = new FallbackSmsNotification(mService, requests, undeliveredRecipients, 8);
			fallbackSmsNotification.showNotification();
			return ;
		}
		Logger.d(TAG, "show fall back dialog");		
		String title = mService.getResources().getString(R.string.dialog_sms_notification_title);
		String userName= ContactUtil.getContactNames(undeliveredRecipients);		
		
		String msg ="";
		MgmMessage message = requests.get(0).getMessage();
		// With an attachment, the quoted excerpt stays an empty string in the dialog text.
		boolean isAttachedFile= message.getAttachment() != null;
		
		if(!isAttachedFile){
			 msg = message.getBody();
			// Example: a 20-character body shows its first 15 characters and three dots inside
			// quotes; a body of up to 15 characters is shown whole.
			if (msg.length()<=15)
				msg="\""+msg+"\"";
			else
				msg="\""+msg.substring(0, 15)+"...\"";  
		}
			
		String body =mService.getString(R.string.dialog_sms_notification_content,msg,userName);
		OnClickListener listener =  new NotificationSmsDialogOnClickListener(requests, undeliveredRecipients);
		AlertDialog alertDialog = DialogUtil.getStandardDialog(
				mService,
				title,
				body,
				R.string.global_send_sms,
				R.string.global_negative,
				listener);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		alertDialog.show();
	}


	/**
	 * Dialog to ask user if he wants to get delivery report as the message was not send through the network
	 */
	public class NotificationSmsDialogOnClickListener implements OnClickListener{
		
		/**
		 * Holds the recipients chosen by showNotificationSmsDialog, not the full recipient lists
		 * of the requests.
		 */
		private final List<PhoneItem> recipients;
		private final ArrayList<MessageRequest> requests;

		public NotificationSmsDialogOnClickListener(ArrayList<MessageRequest> requests, List<PhoneItem> undeliveredRecipients) {
			this.recipients= undeliveredRecipients;
			this.requests= requests;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();	
			// the notification timer is stopped whichever button is pressed
			stopNotificationSmsTimer(requests.get(0));			
			switch (which) {
			case DialogUtil.DIALOG_OK:
				// Only the first request's message is used for the notice text and the timer stop,
				// even when several requests are held.
				sendSmsNotification(requests.get(0), recipients);									
				break;			
			case DialogUtil.DIALOG_CANCEL:
				Logger.d(TAG, "fall back sms message canceled");	
				mActionObservable.notifyChanged(Action.MESSAGE_NEED_REFRESH, null); // make sure that the messages are updated
			  
				break;	
			default:
				break;
			}			
		
		}
		
	}
	
	
	/**
	 * ask server to to return new messages since last request. 
	 */
	public void requestNewMessages() {
		// The plain ResultCallBack and IdemParser mean this method attaches no result handling of
		// its own.
		GetNewMessagesRequest request= new GetNewMessagesRequest(mService);
		
		ResultCallBack<String, String>  netCallBack = new ResultCallBack<String, String>();


		BaseParser<String, String>  parser = new IdemParser();

		RequestHolder<String, String> mRequestHolder = new RequestHolder<String, String>(request, netCallBack, parser);
		sendNetMessage(mRequestHolder);
	}
	
	
	/**
	 *request to delete attachments
	 * @param attachments
	 */
	public void requestDeleteAttachments(List<BaseAttachment> attachments) {
		if (attachments == null || attachments.isEmpty())
			return;
		
		int nbrAttachments = attachments.size();
		Logger.d(TAG, "delete Attachments "+nbrAttachments);
		BaseAttachment[] arrayAttachments = new BaseAttachment[attachments.size()];
		// The list is copied to an array and split with chunk size 100, and each non-null chunk
		// becomes its own DeleteAttachmentRequest.
		List<BaseAttachment[]> listChunkAttachments = StringUtil.chunk(attachments.toArray(arrayAttachments), 100);
		for (BaseAttachment[] baseAttachments : listChunkAttachments) {
			if (baseAttachments == null)
				continue;
			DeleteAttachmentRequest deleteAttachmentRequest;
			// A one-element chunk uses the single server id constructor; larger chunks use the
			// list constructor.
			if (baseAttachments.length == 1){				
				deleteAttachmentRequest = new DeleteAttachmentRequest(mService, baseAttachments[0].getServerId());
			}
			else{
				List<String> attachmentServerIds= new ArrayList<String>();

				for (BaseAttachment attachment : baseAttachments) {
					String serverId=attachment.getServerId();
					attachmentServerIds.add(serverId);
				}
				deleteAttachmentRequest= new DeleteAttachmentRequest(mService, attachmentServerIds);
			}
			
			ResultCallBack<String, String> netCallBack =  new ResultCallBack<String, String>();
			BaseParser<String, String> parser =  new IdemParser();
			sendNetMessage(new RequestHolder<String, String>(deleteAttachmentRequest, netCallBack, parser));
		}
			
		
	}	
	

	/**
	 * send the request to server through the main service
	 * @param requestHolder
	 */
	private void sendNetMessage(RequestHolder requestHolder) {
		// Every network request in this class is handed to the service here.
		mService.sendMessageToServer(requestHolder);
	}	
	
	
	
	
	/**
	 * the user choose to send sms notification if the message is not send through network
	 */
	private void sendSmsNotification(MessageRequest messageRequest, List<PhoneItem> recipients) {
		String body ;
		MgmMessage message = messageRequest.getMessage();
		boolean isAttachedFile= message.getAttachment()!=null;
		
		// With an attachment, the notice uses a fixed text with no excerpt of the message.
		if (isAttachedFile){
			body= mService.getString( R.string.dialog_sms_notification_sms_content_attachment);
		}
		else{		
			boolean limitMaxContent = SmartMsPreference.getInstance(mService).getBoolean("service_configuration_sms_deliver_content_limit", SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_SERVICE_CONFIGURATION_SMS_DELIVER_CONTENT_LIMIT);
			String msg= message.getBody();
			
			// With the configured limit on, a body over 120 characters is cut to 120 and three
			// dots are added; for example, 200 characters become 123 before the quotes are added.
			if (limitMaxContent && msg.length()>120)
			msg=msg.subSequence(0, 120)+"...";
			
			msg="\""+msg+"\"";
			body= mService.getString( R.string.dialog_sms_notification_sms_content,msg);
		}
		// The notice is a new SMS dated now and goes out through sendSms like any plain SMS.
		final SmsMessage sms= new SmsMessage();
		sms._setBody(body);
		sms._setLocalDate(String.valueOf(System.currentTimeMillis()));
		sms._setServerDate(sms.getLocalDate());
		sendSms(recipients, sms);
	}

	
	
	
	/**
	 * save message and deliveries into the database
	 * In case of group message, delivery will be added for each other user
	 * @param request
	 */
	private void saveMgmMessage(MessageRequest request) {
		// The user's phone is looked up, or created, from the stored user name so that group
		// members equal to the user get no delivery row.
		String	myself = SmartMsPreference.getInstance(mService).getString("user_name", "");
		PhoneItem me = PhoneDataProvider.getInstance(mService).getOrCreatePhoneWithRecipientByNumber(myself);
		
		MgmMessage message = request.getMessage();			
	    
	    // The fallback uuid, derived from the current time in milliseconds, is set before any
	    // delivery row is written, so addDeliveryReport copies it into every row.
	    final String fallbackUUID= HexUtil.toString(System.currentTimeMillis(), 62); 
		message._setFallbackUuid(fallbackUUID);
		message._setMessageType(LocalDB.TableMessages.MESSAGE_TYPE_MGM);
		
		 
        String contentText = message.getBody();
        List<String> links = StringUtil.extractLinks(contentText);
        Logger.d(TAG, "links : "+links);
        // A preview attachment is created only when the body holds exactly one link that passes
        // both checks; no links or two links leave the message without one.
        if (links != null && links.size() == 1 && StringUtil.isValidUrl(links.get(0))){
 	  	  if (StringUtil.isReallyLink(SmartMsApplication.getContext(), links.get(0))){
 	  		 Logger.d(TAG, "link is valid");
 	  		 LinkAttachment linkAttachment= new LinkAttachment ();
 	  		 linkAttachment.setLink(links.get(0));
 	  		 linkAttachment.setStatus(LinkAttachment.STATUS_DOWNLOAD_NOT_STARTED);
 	  		 linkAttachment.setAttachmentStatus(BaseAttachment.STATUS_INITIAL);
 	  		 linkAttachment.setTransferType(LocalDB.TableAttachment.TRANSFER_TYPE_LINK_DOWNLOAD);
 	  		 // The new attachment id is set on the message before the insert below, so the saved
 	  		 // message already points to it.
 	  		 long attachmentId = AttachmentDataProvider.getInstance(mService.getApplicationContext()).addAttachement(linkAttachment);
 	  		 message._setAttachmentId(String.valueOf(attachmentId));
 	  	  }
		}
		// Inserted before the delivery rows, which take their message id from message.getId().
		MessageDataProvider.getInstance(mService).addMessage(message);
		
		final List<PhoneItem> recipients= request.getPhones();
		if (recipients!=null){
			for (PhoneItem phoneItem : recipients) {
				addDeliveryReport(phoneItem , message );
			}
		}
		
		final List<ContactItem> businessGroupRecipients = request.getGroupsContactsList();
	    if (businessGroupRecipients != null && !businessGroupRecipients.isEmpty()){
	        // Group members are collected as distinct phones and reordered; the user and anyone
	        // already among the direct recipients are skipped so no number gets a second row.
	        List<PhoneItem> listPhoneItemByContactItem = RecipientUtil.getAllDistinctPhoneItemsFromContactGroup(mService, null, businessGroupRecipients );
	        listPhoneItemByContactItem = RecipientUtil.getRecipientOrderByIsTotrInstalledCriteria(listPhoneItemByContactItem);
	        if (listPhoneItemByContactItem ==null || listPhoneItemByContactItem.isEmpty()){
	        	Logger.d(TAG, "no phoneItem found for the current business group");
	            }
	        else{
	        	for (PhoneItem phoneItem : listPhoneItemByContactItem) {
	        		if (me.equals(phoneItem) || (recipients != null && recipients.contains(phoneItem)))
	        			continue;
					addDeliveryReport(phoneItem, message);
				}	        	
	        }
	    }
		
		
		// Observers of the message's thread are told to show the newly saved message.
		mActionObservable.notifyChanged(Action.MESSAGE_SENDING_REFRESH, message.getThreadId());
	}



	/**
	 * upadte the delivery report: success , failed or error 
	 * @param message : the message 
	 * @param resultCode : code after calling send messsage request
	 * @param phoneItem: the recipient
	 */
	private void updateDeliveryReport(final MgmMessage message ,  final PhoneItem phoneItem, int resultCode) {
		
		// Called once per recipient, so the message row is updated again for each one. SUCCESS
		// sets the sent box and server-success delivery; FAIL and ERROR set the failed box and
		// leave the delivery values empty.
		BaseMessage msg = MessageDataProvider.getInstance(mService).getMessageByUUID(message.getUuid());
		ContentValues values = new ContentValues();
		final ContentValues deliveryValues= new ContentValues();
		switch (resultCode) {
		case SUCCESS:			
			values.put("box_type", LocalDB.TableMessages.BOX_TYPE_SENT);			
			deliveryValues.put("delivery",  LocalDB.TableDelivery.DELIVERY_SERVER_SUCCESS);			
			break;
		case FAIL:
			values.put("box_type", LocalDB.TableMessages.BOX_TYPE_FAILED);			
			break;
		case ERROR:
			values.put("box_type", LocalDB.TableMessages.BOX_TYPE_FAILED);			
			break;
			
		default:
			break;
		}
		
		MessageDataProvider.getInstance(mService).updateMessage(msg, values, false);				
		
		// Only rows still at -1, the pending value written by addDeliveryReport, are updated, so a
		// result already recorded is not overwritten. The check and the update hold the provider's
		// lock, which a delivery report arriving on another thread takes to write its result.
		synchronized (MessageDeliveryDataProvider.getInstance(mService)) {
		MessageDelivery messageDelivery= MessageDeliveryDataProvider.getInstance(mService).getDelivery(message.getId(), phoneItem.getInternationalNumber());
		if (messageDelivery != null && messageDelivery.getDelivery() == MessageDelivery.DELIVERY_PENDING){
			MessageDeliveryDataProvider.getInstance(mService).updateMessageDelivery(messageDelivery, deliveryValues);		
		}
		}
		
	}
	
	
	/**
	 * add a delivery report: pending state 
	 *@param message : the message 
	 *@param phoneItem: the recipient
	 */
	private void addDeliveryReport(final PhoneItem phoneItem, final BaseMessage message) {
		// Writes one pending row per recipient keyed by message id and international number, the
		// pair getDelivery later looks up; both dates come from the message's local date, and the
		// fallback uuid is copied when set.
		final String internationalNumber = phoneItem.getInternationalNumber();
		final MessageDelivery delivery= new MessageDelivery();
		delivery.setDelivery(MessageDelivery.DELIVERY_PENDING);
		delivery.setMessageId(String.valueOf(message.getId()));
		delivery.setRecipientAddress(internationalNumber);
		delivery.setLocalDate(message.getLocalDate());
		delivery.setServerDate(message.getLocalDate());
		
		String fallBackUuid=message.getFallbackUuid();
		if (fallBackUuid != null){
			delivery.setFallbackUuid(fallBackUuid);
		}
		
		
		MessageDeliveryDataProvider.getInstance(mService).addMessageDelivery(delivery);
	}


	/**
	 * Declares the sendMessageToServer method, which this class calls on its service to send each
	 * RequestHolder.
	 */
	public interface Isender {
		void sendMessageToServer(RequestHolder requestHolder);
	}

}
