/*
 * Records VoIP calls in the local message store: for each call event it finds or creates the
 * conversation thread, then either adds a new VoIP message with a session row or attaches a new
 * session row to a recent matching VoIP message. A constructor resolves the thread first, either
 * from the sw_to recipients and group id in the configuration or, for a session moved between
 * devices, from the old session and the server group id. execute then picks the incoming,
 * outgoing, missed-call or invite path. Both handlers share one decision tree over the thread's
 * latest visible message, keyed on message type, voip box type and calendar day, and each newly
 * stored session may raise a missed-call notification. All state lives in instance fields filled
 * by a constructor and then by execute, so execute depends on the construction having run first.
 */
package com.dormeren.smartms.data.helper;

import android.content.ContentValues;
import android.content.Context;
import android.util.Pair;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.item.VoipMessage;
import com.dormeren.smartms.data.item.VoipSessionItem;
import com.dormeren.smartms.data.notification.voip.VoipNotificationManager;
import com.dormeren.smartms.data.notification.voip.holder.MissedCallVoipNotificationHolder;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.ThreadDataProvider;
import com.dormeren.smartms.data.provider.VoipSessionDataProvider;
import com.dormeren.smartms.network.sip.parser.MessageParseHelper;
import com.dormeren.smartms.util.ContactUtil;
import com.dormeren.smartms.util.DateUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.StringUtil;
import com.dormeren.smartms.voip.Configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * this class is responsible to create, forward and update voip session
 * <p/>
 * it takes a data to create or update voip session with creating a containing discussion thread
 *
 */
public class VoipHelperTask {

    private final static String TAG = Logger.getTagForClass(VoipHelperTask.class);
    /**
     * Both hold epoch milliseconds as decimal strings. The reception time comes from the caller
     * and is parsed with Long.valueOf when days are compared, so it must be numeric. The creation
     * time is set in execute just before any row is built.
     */
    private String mReceptionCallTime, mCreationCallTime;
    /**
     * Holds the containing thread, which is null until a lookup finds one. handleVoipMessageCall
     * creates and stores a thread when it is still null, while handleInvite does nothing without
     * one.
     */
    private ThreadItem mThreadItem;
    /**
     * All three stay -1 until set: the session and media types by either initializeThread, and the
     * voip box type by execute. They are copied into every message and session built here.
     */
    private int mSessionMediaType = -1, mSessionType = -1, mVoipBoxType = -1;
    private Context mContext;
    private Configuration mConfiguration;
    /**
     * Holds the recipients resolved for the thread. A lookup that yields null is replaced by an
     * empty list, so handleVoipMessageCall can read the list sizes to choose the type of a newly
     * created thread.
     */
    private List<PhoneItem> mPhoneItems;
    private List<ContactItem> mContactGroupItems;
    /**
     * Set only by the device-switch initializer. It is true when the old session's thread is not
     * one-to-one, which makes an INVITE rewrite only sw_to on the existing session instead of
     * storing a new one.
     */
    private boolean mThreadUpdated = false;
    /**
     * Set only by the four-argument constructor and null otherwise; it is passed unchanged into
     * every missed-call notification.
     */
    private PhoneItem mCallerPhoneItem;

    /**
     * Needs a non-null configuration, since swTo is read directly. With an empty swTo no thread is
     * resolved, and execute later returns null at its guard.
     */
    public VoipHelperTask(Context context, String receptionTime, Configuration configuration) {
        mContext = context;
        mConfiguration = configuration;
        mReceptionCallTime = receptionTime;
        String swto = mConfiguration.swTo;
        if (!StringUtil.isEmpty(swto)) {
            initializeThread(swto);
        }
    }

    /**
     * Reloads the old session's configuration and overwrites its swTo with the value from the
     * server before resolving threads. If the old session or its configuration is missing,
     * mConfiguration stays null and execute returns null at its first check.
     */
    public VoipHelperTask(Context context, String oldLocalId, String sessionGroupId, String newSwTo) {
        mContext = context;
        /* this constructor is responsible to initialize voip session item and its containing thread */
        VoipSessionItem oldVoipSessionItem = VoipSessionDataProvider.getInstance(mContext).getVoipSessionByLocalId(oldLocalId);
        if (oldVoipSessionItem != null) {
            mConfiguration = oldVoipSessionItem.getConfiguration();
            if (mConfiguration != null) {
                mConfiguration.swTo = newSwTo;
                initializeThread(oldLocalId, sessionGroupId);
            }
        }
    }

    public VoipHelperTask(Context context, String receptionTime, Configuration configuration, PhoneItem callerPhoneItem) {
        // The chained constructor already resolves the thread; the caller phone is needed only
        // later, when a missed-call notification is built.
        this(context, receptionTime, configuration);
        mCallerPhoneItem = callerPhoneItem;
    }

    /**
     * Any sessionType other than exactly "PoC" counts as live, and any sessionMedia other than
     * "audio" counts as video. Both strings are dereferenced, so they must be non-null.
     */
    public void initializeThread(String swto) {
        /* set thread session type */
        mSessionType = mConfiguration.sessionType.equals("PoC") ? VoipSessionItem.SESSION_TYPE_POC : VoipSessionItem.SESSION_TYPE_LIVE;
        /* set thread media type */
        mSessionMediaType = mConfiguration.sessionMedia.equals("audio") ? VoipSessionItem.SESSION_MEDIA_AUDIO
                : VoipSessionItem.SESSION_MEDIA_VIDEO;
        // sw_to is split into group ids and phone numbers, which are then resolved to contact
        // items and phone items.
        Pair<List<Long>, List<String>> groupPhonePair = MessageParseHelper.parseGroupIdAndRecipientFromServer(swto);
        Pair<List<ContactItem>, List<PhoneItem>> groupContactAndRecipientPair = MessageParseHelper.retrieveGroupContactAndRecipient(mContext,
                groupPhonePair);
        mPhoneItems = groupContactAndRecipientPair.second;
        mContactGroupItems = groupContactAndRecipientPair.first;
        // Null lists become empty ones so that the later size checks and recipient joins have a
        // list to work on.
        if (mPhoneItems == null) {
            mPhoneItems = new ArrayList<PhoneItem>();
        }
        if (mContactGroupItems == null) {
            mContactGroupItems = new ArrayList<ContactItem>();
        }
        PhoneItem myPhoneItem = PhoneDataProvider.getInstance(mContext).getMyPhone();
        String groupId = mConfiguration.sessionGroupId;
        // With a server group id the thread is looked up by that id. Otherwise the key is the
        // recipients' numbers joined with spaces, leaving out the user's own phone, and only
        // non-group threads are searched. A null result is left for handleVoipMessageCall to
        // create.
        if (!StringUtil.isEmpty(groupId)) {
            mThreadItem = ThreadDataProvider.getInstance(mContext).getThreadByGroupId(groupId);
        } else {
            String orderedRecipientIds = RecipientUtil
                    .getOrderedRecipientSeparatedWithoutMe(mPhoneItems, " ", myPhoneItem);
            mThreadItem = ThreadDataProvider.getInstance(mContext).getThreadByRecipientNumbers(orderedRecipientIds, ThreadItem.NO_GROUP_THREAD);
        }
    }

    /**
     * this method is responsible to initialize voip session item and its containing thread each time user want to switch session between
     * devices
     *
     * @param localVoipSessionId this parameter is the updated voip session
     * @param sessionGroupId     this string variable represent the group id used by service provider to update the group opened by user on
     *                           many devices
     */
    private void initializeThread(String localVoipSessionId, String sessionGroupId) {
        // Nothing is set when the group id is empty, which leaves the session and media types at
        // -1 and the recipient lists null.
        if (!StringUtil.isEmpty(sessionGroupId)) {
            mSessionType = mConfiguration.sessionType.equals("PoC") ? VoipSessionItem.SESSION_TYPE_POC : VoipSessionItem.SESSION_TYPE_LIVE;
            mSessionMediaType = mConfiguration.sessionMedia.equals("audio") ? VoipSessionItem.SESSION_MEDIA_AUDIO
                    : VoipSessionItem.SESSION_MEDIA_VIDEO;
            VoipSessionItem oldVoipSessionItem = VoipSessionDataProvider.getInstance(mContext).getVoipSessionByLocalId(localVoipSessionId);
            if (oldVoipSessionItem != null) {
                String threadId = oldVoipSessionItem.getThreadId();
                ThreadItem oldThreadItem = ThreadDataProvider.getInstance(mContext).getThreadById(threadId);
                // The one-to-one test is made on the thread the old session belonged to. If that
                // thread is gone, mThreadUpdated keeps its false default.
                if (oldThreadItem != null) {
                    int threadType = oldThreadItem.getThreadType();
                    if (threadType == ThreadItem.THREAD_TYPE_ONE_TO_ONE) {
                        mThreadUpdated = false;
                    } else {
                        mThreadUpdated = true;
                    }
                }
                // retrieve request thread
                mThreadItem = ThreadDataProvider.getInstance(mContext).getThreadByGroupId(sessionGroupId);
                if (mThreadItem != null) {
                    mPhoneItems = ThreadDataProvider.getInstance(mContext).getPhonesItemInThread(mThreadItem.getId());
                    mContactGroupItems = ThreadDataProvider.getInstance(mContext).getContactsItemInThread(mThreadItem.getId());
                }
            }
            if (mPhoneItems == null) {
                mPhoneItems = new ArrayList<PhoneItem>();
            }
            if (mContactGroupItems == null) {
                mContactGroupItems = new ArrayList<ContactItem>();
            }
        }
    }

    /**
     * this method is responsible to handle the invite reception from server
     *
     * @return the voip session local id
     */
    private String handleInvite() {
        // Applies the same decision tree as handleVoipMessageCall but never creates a thread: with
        // no thread for the group id it returns null. Every session it stores starts at the
        // current time, because execute set both call times to now before calling it.
        String retVal = null;
        String messageId;
        BaseMessage message;
        if (mThreadItem != null) {
            // A last message id of 0 or below, such as the -1 given to a freshly built thread,
            // means there is no message that could be reused.
            if (mThreadItem.getLastMessageId() > 0) {
                messageId = String.valueOf(mThreadItem.getLastMessageId());
                message = MessageDataProvider.getInstance(mContext).getMessageById(messageId);
                if (message == null) {
                    // no message in this thread so create a new message
                    // voip message and add
                    retVal = createNewVoipMessageAndSession(mThreadItem);
                } else {
                    int messageType = message.getMessageType();
                    // Only a VoIP message can take another session. Any other visible last message
                    // leads to a new VoIP message.
                    if (messageType != LocalDB.TableMessages.MESSAGE_TYPE_VOIP) {
                        boolean isMessageHidden = MessageDataProvider.getInstance(mContext).isHidden(message.getId());
                        if (!isMessageHidden) {
                            retVal = createNewVoipMessageAndSession(mThreadItem);
                        } else {
                            // latest message is hidden so check the latest not hidden message before it
                            String threadId = message.getThreadId();
                            // Hidden messages are skipped by searching back from the hidden
                            // message's server date for the newest visible message in the same
                            // thread.
                            String date = message.getServerDate();
                            message = MessageDataProvider.getInstance(mContext).getNotHiddenMessageBeforeDate(threadId, date);
                            if (message == null) {
                                retVal = createNewVoipMessageAndSession(mThreadItem);
                            } else if (message.getMessageType() != LocalDB.TableMessages.MESSAGE_TYPE_VOIP) {
                                retVal = createNewVoipMessageAndSession(mThreadItem);
                            } else {
                                messageId = message.getId();
                                int oldVoipBoxType = ((VoipMessage) message).getVoipBoxType();
                                // A session joins the earlier VoIP message only when both the voip
                                // box type and the calendar day match. For example, two missed PoC
                                // audio calls on one day share one message with two session rows,
                                // while a later outgoing call gets a new message.
                                if (mVoipBoxType == oldVoipBoxType) {
                                    // verify if the two sessions have the same day
                                    String lastMessageDate = message.getServerDate();
                                    // Server dates must be numeric millisecond strings; otherwise
                                    // Long.valueOf throws NumberFormatException.
                                    long lastMessageMillis = Long.valueOf(lastMessageDate);
                                    long currentMessageDate = Long.valueOf(mReceptionCallTime);
                                    boolean sameDay = DateUtil.isSameDay(lastMessageMillis, currentMessageDate);
                                    if (!sameDay) {
                                        // sessions have not the same day so
                                        // create new voip message and session
                                        retVal = createNewVoipMessageAndSession(mThreadItem);
                                    } else {
                                        // No new message is stored here. The session points at the
                                        // existing message's id, and only a positive row id is
                                        // returned as the local session id.
                                        VoipSessionItem voipSessionItem = constructVoipSessionItem(mThreadItem.getId(), String.valueOf(messageId));
                                        long result = VoipSessionDataProvider.getInstance(mContext).addVoipSession(voipSessionItem);
                                        if (result > 0) {
                                            retVal = String.valueOf(result);
                                            handleMissedCallNotification(retVal, voipSessionItem);
                                        }
                                    }
                                } else {
                                    // sessions have not the same type so
                                    // create new voip message and session
                                    retVal = createNewVoipMessageAndSession(mThreadItem);
                                }
                            }
                        }
                    } else {
                        int oldVoipBoxType = ((VoipMessage) message).getVoipBoxType();
                        if (mVoipBoxType == oldVoipBoxType) {
                            // verify if the two sessions have the same day
                            String lastMessageDate = message.getServerDate();
                            long lastMessageMillis = Long.valueOf(lastMessageDate);
                            // Compares against the clock rather than mReceptionCallTime, which
                            // execute set to the current time just before calling this method.
                            long now = System.currentTimeMillis();
                            boolean sameDay = DateUtil.isSameDay(lastMessageMillis, now);
                            if (!sameDay) {
                                // sessions have not the same day so
                                // create new voip message and session
                                retVal = createNewVoipMessageAndSession(mThreadItem);
                            } else {
                                VoipSessionItem voipSessionItem = constructVoipSessionItem(mThreadItem.getId(), String.valueOf(messageId));
                                long result = VoipSessionDataProvider.getInstance(mContext).addVoipSession(voipSessionItem);
                                if (result > 0) {
                                    retVal = String.valueOf(result);
                                    handleMissedCallNotification(retVal, voipSessionItem);
                                }
                            }
                        } else {
                            // sessions have not the same type so
                            // create new voip message and session
                            retVal = createNewVoipMessageAndSession(mThreadItem);
                        }
                    }
                }
            } else {
                // no message in this thread so create a new message
                // voip message and add
                retVal = createNewVoipMessageAndSession(mThreadItem);
            }
            // After an invite stores a session, the call is handed over. The new session's
            // start_call_time and the end_call_time of the session named by the configuration's
            // localId both receive the same creation time, so the old session ends exactly when
            // the new one begins.
            if (!StringUtil.isEmpty(mConfiguration.localId) && !StringUtil.isEmpty(retVal)) {
                String oldVoipLocalSessionId = mConfiguration.localId;
                VoipSessionItem newVoipSessionItem = VoipSessionDataProvider.getInstance(mContext).getVoipSessionByLocalId(retVal);
                ContentValues contentValues = new ContentValues();
                contentValues.put("start_call_time", mCreationCallTime);
                VoipSessionDataProvider.getInstance(mContext).updateVoipSession(newVoipSessionItem, contentValues);
                VoipSessionItem oldVoipSessionItem = VoipSessionDataProvider.getInstance(mContext).getVoipSessionByLocalId(oldVoipLocalSessionId);
                contentValues = new ContentValues();
                contentValues.put("end_call_time", mCreationCallTime);
                VoipSessionDataProvider.getInstance(mContext).updateVoipSession(oldVoipSessionItem, contentValues);
            }
        }
        return retVal;
    }

    /**
     * this method manage the outgoing and incoming call case
     * <p/>
     * in case there is no containing thread it creates a new thread and create new {@link VoipMessage} and {@link VoipSessionItem} for the
     * new thread else it add a new {@link VoipMessage} and {@link VoipSessionItem} to an existing thread in DB
     *
     * @return the new voip session local id
     */
    private String handleVoipMessageCall() {
        // Used for incoming, outgoing and missed calls. Unlike handleInvite, it creates the thread
        // when none was found, then applies the same reuse rules to the thread's latest visible
        // message.
        String retVal = null;
        String messageId;
        BaseMessage message;
        if (mThreadItem == null) {
            int threadType = -1;
            // One phone and no contact groups gives a one-to-one thread, and several phones or any
            // contact group gives a group thread. With neither, threadType stays -1.
            if (mPhoneItems.size() == 1 && mContactGroupItems.size() == 0) {
                // for individual conversation thread
                threadType = ThreadItem.THREAD_TYPE_ONE_TO_ONE;
            } else if (mPhoneItems.size() > 1 || mContactGroupItems.size() > 0) {
                // for group conversation thread
                threadType = ThreadItem.THREAD_TYPE_GROUP;
            }
            PhoneItem myPhoneItem = PhoneDataProvider.getInstance(mContext).getMyPhone();
            String orderedRecipientIds = RecipientUtil
                    .getOrderedRecipientSeparatedWithoutMe(mPhoneItems, " ", myPhoneItem);
            // Contact ids are joined with commas, unlike the phone recipients, which are joined
            // with spaces.
            String recipientContactIds = ContactUtil.getOrderedSystemContact(mContactGroupItems, ",");
            mThreadItem = constructThread(orderedRecipientIds, recipientContactIds, threadType);
            // add the new thread
            long threadId = ThreadDataProvider.getInstance(mContext).addThread(mThreadItem);
            if (threadId > 0) {
                // thread is added so retrieve this thread from db and create new
                // voip message and add
                mThreadItem = ThreadDataProvider.getInstance(mContext).getThreadById(String.valueOf(threadId));
                retVal = createNewVoipMessageAndSession(mThreadItem);
            } else {
                Logger.w(TAG, "handleOutgoingCall : an error occured while creating new thread");
            }
        } else {
            // retrieve the old containing thread lastMessage in case the
            // thread is not new
            if (mThreadItem.getLastMessageId() > 0) {
                // The branches below mirror handleInvite, except that the direct VoIP case
                // compares days against mReceptionCallTime instead of the clock.
                messageId = String.valueOf(mThreadItem.getLastMessageId());
                message = MessageDataProvider.getInstance(mContext).getMessageById(messageId);
                if (message == null) {
                    // no message in this thread so create a new message
                    // voip message and add
                    retVal = createNewVoipMessageAndSession(mThreadItem);
                } else {
                    int messageType = message.getMessageType();
                    if (messageType != LocalDB.TableMessages.MESSAGE_TYPE_VOIP) {
                        boolean isMessageHidden = MessageDataProvider.getInstance(mContext).isHidden(message.getId());
                        if (!isMessageHidden) {
                            retVal = createNewVoipMessageAndSession(mThreadItem);
                        } else {
                            // latest message is hidden so check the latest not hidden message before it
                            String threadId = message.getThreadId();
                            String date = message.getServerDate();
                            message = MessageDataProvider.getInstance(mContext).getNotHiddenMessageBeforeDate(threadId, date);
                            if (message == null) {
                                retVal = createNewVoipMessageAndSession(mThreadItem);
                            } else if (message.getMessageType() != LocalDB.TableMessages.MESSAGE_TYPE_VOIP) {
                                retVal = createNewVoipMessageAndSession(mThreadItem);
                            } else {
                                messageId = message.getId();
                                int oldVoipBoxType = ((VoipMessage) message).getVoipBoxType();
                                if (mVoipBoxType == oldVoipBoxType) {
                                    // verify if the two sessions have the same day
                                    String lastMessageDate = message.getServerDate();
                                    long lastMessageMillis = Long.valueOf(lastMessageDate);
                                    // For an incoming or missed call this is the reception time
                                    // passed to the constructor; for an outgoing call execute set
                                    // it to the creation time.
                                    long currentMessageDate = Long.valueOf(mReceptionCallTime);
                                    boolean sameDay = DateUtil.isSameDay(lastMessageMillis, currentMessageDate);
                                    if (!sameDay) {
                                        // sessions have not the same day so
                                        // create new voip message and session
                                        retVal = createNewVoipMessageAndSession(mThreadItem);
                                    } else {
                                        VoipSessionItem voipSessionItem = constructVoipSessionItem(mThreadItem.getId(), String.valueOf(messageId));
                                        long result = VoipSessionDataProvider.getInstance(mContext).addVoipSession(voipSessionItem);
                                        if (result > 0) {
                                            retVal = String.valueOf(result);
                                            handleMissedCallNotification(retVal, voipSessionItem);
                                        }
                                    }
                                } else {
                                    // sessions have not the same type so
                                    // create new voip message and session
                                    retVal = createNewVoipMessageAndSession(mThreadItem);
                                }
                            }
                        }
                    } else {
                        int oldVoipBoxType = ((VoipMessage) message).getVoipBoxType();
                        if (mVoipBoxType == oldVoipBoxType) {
                            // verify if the two sessions have the same day
                            String lastMessageDate = message.getServerDate();
                            long lastMessageMillis = Long.valueOf(lastMessageDate);
                            long currentMessageDate = Long.valueOf(mReceptionCallTime);
                            boolean sameDay = DateUtil.isSameDay(lastMessageMillis, currentMessageDate);
                            if (!sameDay) {
                                // sessions have not the same day so
                                // create new voip message and session
                                retVal = createNewVoipMessageAndSession(mThreadItem);
                            } else {
                                // handleMissedCallNotification reads the box type from the reused
                                // message, which here equals mVoipBoxType, so a missed call
                                // joining an earlier missed-call message still raises a
                                // notification.
                                VoipSessionItem voipSessionItem = constructVoipSessionItem(mThreadItem.getId(), String.valueOf(messageId));
                                long result = VoipSessionDataProvider.getInstance(mContext).addVoipSession(voipSessionItem);
                                if (result > 0) {
                                    retVal = String.valueOf(result);
                                    handleMissedCallNotification(retVal, voipSessionItem);
                                }
                            }
                        } else {
                            // sessions have not the same type so
                            // create new voip message and session
                            retVal = createNewVoipMessageAndSession(mThreadItem);
                        }
                    }
                }
            } else {
                // no message in this thread so create a new message
                // voip message and add
                retVal = createNewVoipMessageAndSession(mThreadItem);
            }
        }
        return retVal;
    }

    /**
     * this method is responsible to update/create discussion thread according to a given reception box type
     *
     * @param boxType this represents the reception box type
     * @return string session id
     */
    public String execute(int boxType) {
        // Returns the local session id as a string. It returns null when sw_to is empty, when the
        // invite's session is unknown, when the box type matches no case, or when storing fails.
        String retVal = null;
        if (mConfiguration == null || StringUtil.isEmpty(mConfiguration.swTo)) {
            Logger.d(TAG, "execute : mConfiguration.swTo is empty!");
        } else {
            // An invite needs an existing session under the configuration's localId. When the old
            // thread was not one-to-one, only that session's sw_to column is rewritten and the
            // same id is returned. Otherwise the voip box type is copied from the session's
            // message, and handleInvite stores a new session with both times set to now.
            if (boxType == VoipMessage.INIVITE) {
                String localId = mConfiguration.localId;
                VoipSessionItem voipSessionItem = VoipSessionDataProvider.getInstance(mContext).getVoipSessionByLocalId(localId);
                if (voipSessionItem != null) {
                    if (mThreadUpdated) {
                        // update voip session sw_to column with the new sw_to value got from server
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("sw_to", mConfiguration.swTo);
                        VoipSessionDataProvider.getInstance(mContext).updateVoipSession(voipSessionItem, contentValues);
                        retVal = localId;
                    } else {
                        VoipMessage voipMessage = (VoipMessage) MessageDataProvider.getInstance(mContext).getMessageById(
                                voipSessionItem.getMessageId());
                        mVoipBoxType = voipMessage.getVoipBoxType();
                        mCreationCallTime = String.valueOf(System.currentTimeMillis());
                        mReceptionCallTime = mCreationCallTime;
                        retVal = handleInvite();
                    }
                }
            } else {
                // For the other box types, the voip box type is derived from the box type together
                // with the session and media types set during construction. It then decides the
                // message box type, the thread owner and the missed-call check.
                mVoipBoxType = VoipSessionItem.retreiveVoipBoxType(boxType, mSessionType, mSessionMediaType);
                switch (boxType) {
                    case VoipMessage.INCOMING:
                        // Incoming calls keep the reception time given to the constructor.
                        // Outgoing calls set it to the creation time, so an outgoing message's
                        // server date is the moment it is recorded.
                        mCreationCallTime = String.valueOf(System.currentTimeMillis());
                        retVal = handleVoipMessageCall();
                        break;
                    case VoipMessage.OUTGOING:
                        mCreationCallTime = String.valueOf(System.currentTimeMillis());
                        mReceptionCallTime = mCreationCallTime;
                        retVal = handleVoipMessageCall();
                        break;
                    case VoipMessage.MISSED_CALL:
                        mCreationCallTime = String.valueOf(System.currentTimeMillis());
                        retVal = handleVoipMessageCall();
                        // Marks the session just stored for the missed call with the success end
                        // status.
                        updateEndCallStatus(VoipSessionItem.END_CALL_STATUS_SUCCESS, retVal);
                        break;
                }
            }
        }
        return retVal;
    }

    /**
     * sets the end call status of the voip session with the given local id
     *
     * @param callStatus the end call status to set
     * @param localId    the local id of the voip session
     */
    private void updateEndCallStatus(int callStatus, String localId) {
        // The update is skipped when no session has that local id.
        VoipSessionItem currentVoipSessionItem = VoipSessionDataProvider.getInstance(mContext).getVoipSessionByLocalId(localId);
        if (currentVoipSessionItem != null) {
            ContentValues values = new ContentValues();
            values.put("end_call_status", callStatus);
            VoipSessionDataProvider.getInstance(mContext).updateVoipSession(currentVoipSessionItem, values);
        }
    }

    private void handleMissedCallNotification(String voipLocalSessionId, VoipSessionItem voipSessionItem) {
        // The box type is read back from the stored message rather than taken from mVoipBoxType,
        // so the notification follows the message that the session belongs to.
        BaseMessage baseMessage = MessageDataProvider.getInstance(mContext).getMessageById(voipSessionItem.getMessageId());
        if (baseMessage != null && baseMessage instanceof VoipMessage) {
            VoipMessage voipMessage = (VoipMessage) baseMessage;
            int voipBoxType = voipMessage.getVoipBoxType();
            if (checkMissedCallBoxType(voipBoxType)) {
                // The caller phone is null when the three-argument constructor was used.
                MissedCallVoipNotificationHolder missedCallVoipNotificationHolder = new MissedCallVoipNotificationHolder(voipLocalSessionId,
                        mCallerPhoneItem);
                VoipNotificationManager.getInstance(mContext).showNotification(missedCallVoipNotificationHolder);
            }
        }
    }

    /**
     * create new voip message and voip session
     *
     * @param threadItem containing thread for this voip session
     * @return the new local id of voip session
     */
    private String createNewVoipMessageAndSession(ThreadItem threadItem) {
        String voipLocalId = null;
        // The message is stored first because the session row records its id. If the message
        // insert fails, no session is created and null is returned. If the session insert fails,
        // the message stays stored and null is still returned.
        VoipMessage voipMessage = constructVoipMessage(threadItem.getId());
        if (voipMessage != null) {
            long messageId = MessageDataProvider.getInstance(mContext).addMessage(voipMessage);
            if (messageId > 0) {
                VoipSessionItem voipSessionItem = constructVoipSessionItem(threadItem.getId(), String.valueOf(messageId));
                long result = VoipSessionDataProvider.getInstance(mContext).addVoipSession(voipSessionItem);
                if (result > 0) {
                    voipLocalId = String.valueOf(result);
                    handleMissedCallNotification(voipLocalId, voipSessionItem);
                }
            } else {
                Logger.w(TAG, "execute : error while creating voip message");
            }
        } else {
            Logger.w(TAG, "execute : error while creating voip message");
        }
        return voipLocalId;
    }

    /**
     * This method used to initialize a voip message
     *
     * @param threadId the containing  thread id
     * @return new voip message
     */
    private VoipMessage constructVoipMessage(String threadId) {
        VoipMessage retVal;
        if (StringUtil.isEmpty(threadId)) {
            Logger.w(TAG, "constructOutgoingVoipMessage : thread is empty can not create voip message ");
            retVal = null;
        } else {
            // The message box type is derived from the voip box type, and the local and server
            // dates take the creation and reception times.
            int messageBoxType = VoipMessage.retrieveMessageBoxType(mVoipBoxType);
            String messageUuid = UUID.randomUUID().toString();
            retVal = new VoipMessage();
            retVal._setThreadId(threadId);
            retVal._setUuid(messageUuid);
            // Call records are stored already marked as read.
            retVal._setRead(true);
            retVal._setLocalDate(mCreationCallTime);
            retVal._setServerDate(mReceptionCallTime);
            retVal._setBoxType(messageBoxType);
            retVal._setMessageType(LocalDB.TableMessages.MESSAGE_TYPE_VOIP);
            retVal._setVoipBoxType(mVoipBoxType);
        }
        return retVal;
    }

    /**
     * Builds the session row from the connection details in the configuration plus the types and
     * times set in this task. Ports are stored as strings, the end status starts at the default,
     * and null comes back for an empty thread id.
     */
    private VoipSessionItem constructVoipSessionItem(String threadId, String messageId) {
        VoipSessionItem retVal;
        if (StringUtil.isEmpty(threadId)) {
            retVal = null;
        } else {
            retVal = new VoipSessionItem();
            retVal.setLocalIp(mConfiguration.localIp);
            retVal.setLocalPort(String.valueOf(mConfiguration.localPort));
            retVal.setRemotePort(String.valueOf(mConfiguration.remotePort));
            retVal.setRemoteIp(mConfiguration.remoteIp);
            retVal.setSessionMediaType(mSessionMediaType);
            retVal.setSessionType(mSessionType);
            retVal.setSwTo(mConfiguration.swTo);
            retVal.setSwOut(mConfiguration.swOut);
            retVal.setSessionId(mConfiguration.sessionId);
            retVal.setEndCallStatus(VoipSessionItem.DEFAULT_END_CALL_STATUS);
            retVal.setCreationCallTime(mCreationCallTime);
            retVal.setReceiveCallTime(mReceptionCallTime);
            retVal.setRead(true);
            retVal.setMessageId(messageId);
            retVal.setThreadId(threadId);
        }
        return retVal;
    }

    private ThreadItem constructThread(String recipientIds, String groupContactIds, int threadType) {
        String threadUuid = UUID.randomUUID().toString();
        String groupId = UUID.randomUUID().toString();
        // The date falls back to an empty string when no reception time was given.
        String date = mReceptionCallTime == null ? "" : mReceptionCallTime;
        ThreadItem threadItem = new ThreadItem();
        threadItem._setComposedAvatar(null);
        threadItem._setDate(date);
        threadItem._setFailedType(ThreadItem.failed_type_none);
        // Only group threads get a group id, taken from a random UUID, and the localized group
        // name; one-to-one threads keep neither.
        if (threadType == ThreadItem.THREAD_TYPE_GROUP) {
            threadItem._setGroupId(groupId);
            threadItem._setGroupName(mContext.getString(R.string.voip_walkie_talkie_group_conversation_name));
        }
        threadItem._setHasDraft(false);
        threadItem._setFailedType(ThreadItem.failed_type_none);
        threadItem._setHasDraft(false);
        int boxType = VoipMessage.retrieveMessageBoxType(mVoipBoxType);
        // The owner flag is set only when the call's message box type is the inbox.
        if (boxType == BaseMessage.BOX_TYPE_INBOX) {
            threadItem._setOwner(LocalDB.TableThreads.OWNER);
        }
        if (!StringUtil.isEmpty(recipientIds)) {
            threadItem._setRecipientIds(recipientIds);
        }
        if (!StringUtil.isEmpty(groupContactIds)) {
            threadItem._setGroupContactIds(groupContactIds);
        }
        threadItem._setSystemThreadId(null);
        threadItem._setThreadType(threadType);
        threadItem._setActiveGroup(true);
        threadItem._setUnreadCount(0);
        threadItem._setThreadUuid(threadUuid);
        threadItem._setIsBusiness(ThreadItem.BUSINESS);
        // -1 marks the new thread as having no last message yet.
        threadItem._setLastMessageId(-1L);
        return threadItem;
    }

    /**
     * Returns true for exactly four voip box types, the missed-call kinds for live or PoC sessions
     * with audio or video, and false for every other value.
     */
    private boolean checkMissedCallBoxType(int voipBoxType) {
        boolean retVal;
        switch (voipBoxType) {
            case BaseMessage.MISSED_CALL_LIVE_AUDIO:
            case BaseMessage.MISSED_CALL_LIVE_VIDEO:
            case BaseMessage.MISSED_CALL_POC_AUDIO:
            case BaseMessage.MISSED_CALL_POC_VIDEO:
                retVal = true;
                break;
            default:
                retVal = false;
        }
        return retVal;
    }
}
