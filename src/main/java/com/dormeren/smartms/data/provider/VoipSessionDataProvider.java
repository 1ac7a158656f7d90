package com.dormeren.smartms.data.provider;

import android.content.ContentValues;
import android.content.Context;

import com.dormeren.smartms.data.db.dao.VoipSessionDao;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.VoipSessionItem;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.util.List;

/**
 * This provider class acts as an interface between the voip session dao and the
 * application
 */
public class VoipSessionDataProvider {

    // Log Cat
    private static final String TAG = Logger.getTagForClass(VoipSessionDataProvider.class);

    /**
     * the database engine
     */
    private VoipSessionDao mVoipSessionDao;

    /**
     * Application Context
     */
    private Context mContext;

    /**
     * No cache here: every read goes straight to VoipSessionDao.
     */
    private static volatile VoipSessionDataProvider mInstance = null;

    private VoipSessionDataProvider(Context context) {
        mContext = context;
        mVoipSessionDao = new VoipSessionDao();
    }

    /**
     * Only the context from the very first call is kept; later contexts are ignored.
     */
    public static VoipSessionDataProvider getInstance(Context context) {
        if (mInstance == null) {
            synchronized (VoipSessionDataProvider.class) {
                if (mInstance == null) {
                    mInstance = new VoipSessionDataProvider(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * This is the method to be used to add a new voipSession into the database
     *
     * @param voipSessionItem the voipSession to be added to DB
     * @return long represents the unique id assigned to the new voipSession in
     * DB , returns -1 if not added
     */
    public long addVoipSession(VoipSessionItem voipSessionItem) {

        // -1 is returned for every rejected input, before any database work.
        long id = -1;

        if (voipSessionItem == null) {
            Logger.w(TAG, "addVoipSession : voipSessionItem can not be null!");
            return id;
        }

        if (StringUtil.isEmpty(voipSessionItem.getThreadId())) {
            Logger.w(TAG, "addVoipSession : threadId can not be null!");
            return id;
        }

        // messageId is required because it links the session to its voip message, which the
        // trigger below updates.
        if (StringUtil.isEmpty(voipSessionItem.getMessageId())) {
            Logger.w(TAG, "addVoipSession : messageId can not be null!");
            return id;
        }

        id = mVoipSessionDao.insertVoipSession(mContext, voipSessionItem);
        // The parent message is refreshed only when a row was really inserted.
        if (id > 0) {// then the VoipSession was inserted successfully
            handleUpdateVoipMessageTrigger(voipSessionItem);
        }
        return id;
    }

    /**
     * delete a voipSession from DB using a VoipSessionItem object
     *
     * @param voipSessionItem the session item to be deleted from DB
     * @return the number of rows to which the passed selection applies
     */
    public long deleteVoipSession(VoipSessionItem voipSessionItem) {
        if (voipSessionItem == null) {
            Logger.w(TAG, "deleteVoipSession : voipSessionItem can not be null!");
            return -1;
        }
        long rowsAffected = mVoipSessionDao.deleteVoipSession(mContext, voipSessionItem);
        // After a delete the trigger recounts from the sessions that remain for the message.
        if (rowsAffected > 0) {
            handleUpdateVoipMessageTrigger(voipSessionItem);
        }
        return rowsAffected;
    }

    /**
     * update voipSession info in DB
     *
     * @param voipSessionItem the voipSession item to be updated
     * @param values          the values to be updated
     * @return the number of rows affected by this operation
     */
    public long updateVoipSession(VoipSessionItem voipSessionItem, ContentValues values) {

        // 0 rather than -1 on a null item, matching "no rows affected".
        if (voipSessionItem == null) {
            Logger.w(TAG, "updateVoipSession : voipSessionItem can not be null!");
            return 0;
        }
        long rowsAffected = mVoipSessionDao.updateVoipSession(mContext, voipSessionItem, values);
        if (rowsAffected > 0) {
            handleUpdateVoipMessageTrigger(voipSessionItem);
        }
        return rowsAffected;
    }

    /**
     * Gets a VoipSessionItem by local id
     * <p>
     * It gets it from DB
     *
     * @param localId the local id of the VoipSessionItem to lookup
     * @return The VoipSessionItem that has the specified local id
     */
    public VoipSessionItem getVoipSessionByLocalId(String localId) {
        if (StringUtil.isEmpty(localId)) {
            Logger.w(TAG, "getVoipSessionByLocalId : localId can not be null!");
            return null;
        }
        return mVoipSessionDao.queryVoipSessionByLocalId(mContext, localId);
    }

    /**
     * Gets a list of VoipSessionItems by voip message id
     * <p>
     * It gets it from DB
     *
     * @param voipMessageId the id of the voip message to lookup
     * @return The list of VoipSessionItems for the specified voip message
     */
    public List<VoipSessionItem> getVoipSessionByVoipMessageId(String voipMessageId) {
        if (StringUtil.isEmpty(voipMessageId)) {
            Logger.w(TAG, "getVoipSessionByVoipMessageId : voipMessageId can not be null!");
            return null;
        }
        return mVoipSessionDao.queryVoipSessionByVoipMessageId(mContext,
                voipMessageId);
    }

    /**
     * Gets the count of missed calls for a particular session
     *
     * @param sessionId the session id to lookup
     * @return The count of missed calls, -1 if sessionId is empty
     */
    public int getCountOfMissedSession(String sessionId) {
        // -1 separates an invalid argument from a real count of 0.
        if (StringUtil.isEmpty(sessionId)) {
            Logger.w(TAG, "getVoipSessionByVoipMessageId : voipMessageId can not be null!");
            return -1;
        }
        return mVoipSessionDao.queryCountOfMissedSession(mContext, sessionId);
    }

    /**
     * Gets the last inserted VoipSessionItem by voip message id
     * <p>
     * It gets it from DB
     *
     * @param voipMessageId the voip message id of the VoipSessionItem to lookup
     * @return The last VoipSessionItem of the specified voip message
     */
    public VoipSessionItem getLastVoipSessionByMessageId(String voipMessageId) {
        if (StringUtil.isEmpty(voipMessageId)) {
            Logger.w(TAG, "getLastVoipSessionByMessageId : voipMessageId can not be null!");
            return null;
        }
        return mVoipSessionDao.queryLastVoipSessionByMessageId(mContext, voipMessageId);
    }

    /**
     * handle update voip message trigger: updates the dates and the call count
     * of the voip message from its last session
     *
     * @param voipSessionItem the voipSession item that was added, updated or deleted
     */
    private void handleUpdateVoipMessageTrigger(VoipSessionItem voipSessionItem) {

        if (voipSessionItem == null) {
            Logger.w(TAG, "handleUpdateVoipMessageTrigger : voipSessionItem can not be null!");
            return;
        }

        // Count and last session are both read after the triggering write, so they reflect the new
        // state of the table.
        int count = mVoipSessionDao.queryCountVoipSessionByMessageId(mContext, voipSessionItem.getMessageId());

        // Goes through the public getter, which returns null for an empty message id, so an item
        // without a messageId changes nothing.
        VoipSessionItem lastVoipSessionAdded = getLastVoipSessionByMessageId(voipSessionItem.getMessageId());

        // With no session left for the message, nothing is written back and the message keeps its
        // previous dates and call_count.
        if (lastVoipSessionAdded != null) {

            BaseMessage messageItem = MessageDataProvider.getInstance(mContext).getMessageById(
                    voipSessionItem.getMessageId());

            if (messageItem != null) {
                String updatedCreationLocalDate = lastVoipSessionAdded.getCreationCallTime();
                String updatedCreationServerDate = lastVoipSessionAdded.getReceiveCallTime();
                ContentValues values = new ContentValues();
                // Empty times are skipped so a session lacking a time does not blank the message's
                // existing date.
                if (!StringUtil.isEmpty(updatedCreationLocalDate)) {
                    values.put("local_date", updatedCreationLocalDate);
                }
                if (!StringUtil.isEmpty(updatedCreationServerDate)) {
                    values.put("server_date", updatedCreationServerDate);
                }
                // call_count is written only when positive; a count of 0 leaves the stored value
                // as it was.
                if (count > 0) {
                    values.put("call_count", count);
                }
                // values may be empty here when every field was skipped; it is still passed on.
                MessageDataProvider.getInstance(mContext).updateMessage(messageItem, values, true);
            }
        }
    }

    /**
     * Gets a last active VoipSessionItem by threadId
     * <p>
     * It gets it from DB
     *
     * @param threadId the threadId of the VoipSessionItem to lookup
     * @return The VoipSessionItem for the last active call
     */
    public VoipSessionItem getLastActiveVoipSessionByThreadId(String threadId) {

        if (StringUtil.isEmpty(threadId)) {
            Logger.w(TAG, "getLastActiveVoipSessionByThreadId : threadId can not be null!");
            return null;
        }

        return mVoipSessionDao.queryLastActiveVoipSessionByThreadId(mContext, threadId);
    }

    /**
     * Gets a  VoipSessionItem by threadId and session id
     * <p>
     * It gets it from DB
     *
     * @param threadId  the threadId of the VoipSessionItem to lookup
     * @param sessionId the session id of the VoipSessionItem to lookup
     * @return The VoipSessionItem with the specified threadId and session id
     */
    public VoipSessionItem getVoipSessionByThreadIdAndSessionId(String threadId, String sessionId) {

        if (StringUtil.isEmpty(threadId)) {
            Logger.w(TAG, "getVoipSessionByThreadIdAndSessionId : threadId can not be null!");
            return null;
        }

        if (StringUtil.isEmpty(sessionId)) {
            Logger.w(TAG, "getVoipSessionByThreadIdAndSessionId : sessionId can not be null!");
            return null;
        }

        return mVoipSessionDao.queryVoipSessionByThreadIdAndSessionId(mContext, threadId, sessionId);
    }

    /**
     * Gets the status of active calls
     * <p>
     * It gets it from DB
     *
     * @param threadId the threadId of the VoipSessionItem to lookup
     * @return true if there is at least one active call, false otherwise
     */
    public boolean hasActiveVoipSessionByThreadId(String threadId) {
        // An empty threadId gives false, the same answer as "no active call".
        if (StringUtil.isEmpty(threadId)) {
            Logger.w(TAG, "hasActiveVoipSessionByThreadId : threadId can not be null!");
            return false;
        }
        return mVoipSessionDao.hasActiveVoipSessionByThreadId(mContext, threadId);
    }

    /**
     * reset call time for declined call sessions
     */
    public void resetCallTimeForDeclinedVoipSession() {
        // Applies to every declined session in the DB, not one thread, and does not run the
        // message trigger.
        mVoipSessionDao.resetCallTimeForDeclinedVoipSession(mContext);
    }
}
