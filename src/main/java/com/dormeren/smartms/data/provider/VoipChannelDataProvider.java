package com.dormeren.smartms.data.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dormeren.smartms.data.db.dao.VoipChannelDao;
import com.dormeren.smartms.data.item.VoipChannelItem;
import com.dormeren.smartms.data.provider.cache.ItemCache;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

/**
 * Singleton front for VoipChannelDao that keeps two in-memory caches over the same VoipChannelItem
 * objects, one keyed by row id and one by channel session id. Writes go to the database first, and
 * the caches change only when the DAO reports success.
 */
public class VoipChannelDataProvider {

    // Log Cat
    private static final String TAG = Logger.getTagForClass(VoipChannelDataProvider.class);

    /**
     * the database engine
     */
    private VoipChannelDao mVoipChannelDao;

    /**
     * Application Context
     */
    private Context mContext;

    /**
     * A cache for the voipChannels : to cache the items already fetched in the
     * database
     */
    private ItemCache<VoipChannelItem> mVoipChannelCache;
    /**
     * Keyed by String.valueOf(getChannelSessionId()), so session id 42 is stored under "42";
     * lookups must pass that same string form.
     */
    private ItemCache<VoipChannelItem> mVoipChannelSessionCache;

    private static volatile VoipChannelDataProvider mInstance = null;

    private VoipChannelDataProvider(Context context) {
        mVoipChannelCache = new ItemCache<VoipChannelItem>(VoipChannelItem.class, 100L);
        mVoipChannelSessionCache = new ItemCache<VoipChannelItem>(VoipChannelItem.class, 100L);
        mContext = context;
        mVoipChannelDao = new VoipChannelDao();
    }

    /**
     * Only the context from the very first call is kept; contexts passed on later calls are
     * ignored.
     */
    public static VoipChannelDataProvider getInstance(Context context) {
        if (mInstance == null) {
            synchronized (VoipChannelDataProvider.class) {
                if (mInstance == null) {
                    mInstance = new VoipChannelDataProvider(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * Empties the data from the caches
     */
    public void resetCache() {
        // Only the in-memory copies are cleared; database rows stay, and later reads fill the
        // caches again from the DB.
        mVoipChannelCache.reset();
        mVoipChannelSessionCache.reset();
    }

    // ///////////////////////Caching methods////////////////////////////

    /**
     * put a voipChannelItem into the caches, keyed by its id and by its
     * channel session id
     */
    private void updateCaches(VoipChannelItem voipChannelItem) {
        // Null is tolerated so a DAO lookup result can be passed straight in; a null result is
        // never cached.
        if (voipChannelItem != null) {
            mVoipChannelCache.put(voipChannelItem.getId(), voipChannelItem);
            // Both caches hold the same instance, so a change made through one key is seen through
            // the other.
            mVoipChannelSessionCache.put(String.valueOf(voipChannelItem.getChannelSessionId()), voipChannelItem);
        }
    }

    /**
     * updates the passed voipChannelItem with the passed "values" and then puts
     * it back to the caches
     */
    private void updateCaches(VoipChannelItem voipChannelItem, ContentValues values) {
        // The item is changed in place, so the caller's object also carries the new values after a
        // successful update.
        if (voipChannelItem != null) {
            // Only these four columns are copied onto the item; any other key in values leaves the
            // cached object unchanged.
            if (values.containsKey("channel_session_id")) {
                deleteFromCaches(String.valueOf(voipChannelItem.getChannelSessionId()));
                voipChannelItem._setChannelSessionId(values.getAsLong("channel_session_id"));
            }
            if (values.containsKey("active_channel")) {
                voipChannelItem._setActiveChannel(values.getAsInteger("active_channel"));
            }
            if (values.containsKey("last_activation_start_date")) {
                voipChannelItem._setLastActivationStartDate(values
                        .getAsString("last_activation_start_date"));
            }
            if (values.containsKey("last_activation_end_date")) {
                voipChannelItem._setLastActivationEndDate(values
                        .getAsString("last_activation_end_date"));
            }
            // Put again after the change so the session cache also has an entry under a new
            // channel session id.
            updateCaches(voipChannelItem);
        }
    }

    /**
     * deletes the voipChannel whose session id is "channelSessionId" from the
     * session cache
     */
    private void deleteFromCaches(String channelSessionId) {
        // Null or empty ids are skipped; only the session-id cache is touched here.
        if (!StringUtil.isEmpty(channelSessionId)) {
            mVoipChannelSessionCache.remove(channelSessionId);
        }
    }

    // //////////////////////////////////////////////////////////////////

    /**
     * This is the method to be used to add a new voipChannel into the database
     *
     * @param voipChannelItem the voipChannel to be added to DB
     * @return long represents the unique id assigned to the new voipChannel in
     * DB
     */
    public long addVoipChannel(VoipChannelItem voipChannelItem) {

        // -1 marks a rejected argument; otherwise the DAO result is returned as is.
        if (voipChannelItem == null) {
            Logger.w(TAG, "addVoipChannel : voipChannelItem can not be null!");
            return -1;
        }

        long id = mVoipChannelDao.insertVoipChannel(mContext, voipChannelItem);

        // Only a positive id means a row was created; it is stored as a string, so 7 becomes "7",
        // the key used by the id cache.
        if (id > 0) {// then the Voip Channel item was inserted successfully
            // and was given id
            // update voipChannelItem with this new given id
            voipChannelItem._setId(String.valueOf(id));
            updateCaches(voipChannelItem);
        }
        return id;
    }

    /**
     * delete a voipChannel from DB using a VoipChannelItem object
     *
     * @param voipChannelItem the channel item to be deleted from DB
     * @return the number of rows to which the passed selection applies
     */
    public long deleteVoipChannel(VoipChannelItem voipChannelItem) {
        // This overload drops the session cache entry once the DB confirms the delete and returns
        // the DAO count directly.
        if (voipChannelItem == null) {
            Logger.w(TAG, "deleteVoipChannel : voipChannelItem can not be null!");
            return -1;
        }
        long rowsAffected = mVoipChannelDao.deleteVoipChannel(mContext, voipChannelItem);
        if (rowsAffected > 0) {
            deleteFromCaches(String.valueOf(voipChannelItem.getChannelSessionId()));
        }
        return rowsAffected;
    }

    /**
     * delete a voipChannel from DB using the session ID
     * <p>
     * It deletes the channel from the cache if successfully deleted from the DB
     *
     * @param sessionId session ID of the channel item to be deleted from DB
     * @return the number of rows to which the passed selection applies
     */
    public long deleteVoipChannel(String sessionId) {
        if (StringUtil.isEmpty(sessionId)) {
            Logger.w(TAG, "deleteVoipChannel : sessionId can not be null!");
            return -1;
        }
        long rowsAffected = mVoipChannelDao.deleteVoipChannel(mContext, sessionId);
        // The cache entry is dropped only once the DB confirms at least one row was removed, so a
        // failed delete leaves the cache as it was.
        if (rowsAffected > 0) {
            deleteFromCaches(sessionId);
        }
        return rowsAffected;
    }

    /**
     * update voipChannel info in DB
     *
     * @param voipChannelItem the voipChannel item to be updated
     * @param values          A Map contains each column name to update with its value
     * @return the number of rows affected by this operation
     */
    public long updateVoipChannel(VoipChannelItem voipChannelItem, ContentValues values) {

        // Returns 0 rather than -1 on a null item, so callers read it as "no rows affected".
        if (voipChannelItem == null) {
            Logger.w(TAG, "updateVoipChannel : voipChannelItem can not be null!");
            return 0;
        }
        long rowsAffected = mVoipChannelDao.updateVoipChannel(mContext, voipChannelItem, values);
        // The cached object is patched only when the DB accepted the change.
        if (rowsAffected > 0) {
            updateCaches(voipChannelItem, values);
        }
        return rowsAffected;
    }

    /**
     * Gets a VoipChannelItem by session id
     * <p>
     * It first checks if the voipChannel is already cached, if it is not, it
     * then gets it from DB and puts it into the cache
     *
     * @param sessionId the session id of the VoipChannelItem to lookup
     * @return The VoipChannelItem that has the specified session id
     */
    public VoipChannelItem getVoipChannelBySessionId(String sessionId) {
        VoipChannelItem voipChannelItem = null;
        if (StringUtil.isEmpty(sessionId)) {
            Logger.w(TAG, "getVoipChannelBySessionId : sessionId can not be null!");
            return voipChannelItem;
        }
        if (mVoipChannelSessionCache.containsKey(sessionId)) {
            voipChannelItem = mVoipChannelSessionCache.get(sessionId);
        }

        // A cache miss and a cached null both fall through to the DB; a miss there is not cached,
        // so each repeat queries again.
        if (voipChannelItem == null) {
            voipChannelItem = mVoipChannelDao.queryVoipChannelBySessionId(mContext, sessionId);
            updateCaches(voipChannelItem);
        }
        return voipChannelItem;
    }

    /**
     * gets a cursor of all the voipChannels in the DB
     *
     * @return cursor that contains all the voipChannels in the DB
     */
    public CachedItemsCursor<VoipChannelItem> getCursorOfAllVoipChannels() {
        Cursor innerCursor = mVoipChannelDao.queryCursorOfAllVoipChannels(mContext);
        // The DAO cursor is wrapped with the id cache and the "_id" column; the caller owns the
        // returned cursor and closes it.
        return new CachedItemsCursor<VoipChannelItem>(innerCursor,
                mVoipChannelCache, "_id");
    }

    /**
     * gets a cursor which contains all the voipChannels satisfying some
     * criteria specified in "selection" parameter
     *
     * @param selection A filter declaring which voipChannels in DB to be retrieved, formatted
     *                  as an SQL WHERE clause (excluding the WHERE itself).
     * @return cursor that contains the queried voipChannels in the DB
     */
    public CachedItemsCursor<VoipChannelItem> getCursorOfAllVoipChannelsBySelection(String selection) {
        // selection is handed to the DAO unchanged as the WHERE clause text.
        Cursor innerCursor = mVoipChannelDao.queryCursorOfAllVoipChannelsBySelection(mContext, selection);
        return new CachedItemsCursor<VoipChannelItem>(innerCursor,
                mVoipChannelCache, "_id");
    }

    /**
     * This method queries over the database to get the recent channels
     * <p>
     * The cursor returned by this method should be closed by the caller.
     *
     * @return new CachedItemsCursor that contains the recent channels
     */
    public CachedItemsCursor<VoipChannelItem> getCursorOfRecentVoipChannels() {
        Cursor innerCursor = mVoipChannelDao.queryCursorOfRecentVoipChannels(mContext);
        return new CachedItemsCursor<VoipChannelItem>(innerCursor,
                mVoipChannelCache, "_id");
    }

    /**
     * This method queries over the database to get the recent channels
     * <p>
     * The cursor returned by this method should be closed by the caller.
     *
     * @param selection A filter declaring which channels in DB to be retrieved, formatted
     *                  as an SQL WHERE clause (excluding the WHERE itself).
     * @return new CachedItemsCursor that contains the recent channels
     */
    public CachedItemsCursor<VoipChannelItem> getCursorOfRecentVoipChannelsBySelection(String selection) {
        Cursor innerCursor = mVoipChannelDao.queryCursorOfRecentVoipChannelsBySelection(mContext, selection);
        return new CachedItemsCursor<VoipChannelItem>(innerCursor,
                mVoipChannelCache, "_id");
    }

}
