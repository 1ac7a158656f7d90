/*
 * Forwards closed-user-group storage calls to a LocalCUGDao, passing the stored context with each
 * call. Entries are added as JSON strings and read back as pairs of a long id and a string.
 */
package com.dormeren.smartms.data.provider;

import android.content.Context;
import android.util.Pair;

import com.dormeren.smartms.data.db.dao.LocalCUGDao;
import com.dormeren.smartms.util.Logger;

import java.util.ArrayList;

public class CUGDataProvider {

    private static volatile CUGDataProvider mInstance;
    private Context mContext;
    private LocalCUGDao mCugDao;

    private static final String TAG = Logger.getTagForClass(CUGDataProvider.class);

    private CUGDataProvider(Context context) {
        mContext = context;
        mCugDao = new LocalCUGDao();
    }

    /**
     * Singleton instance creator.
     */
    public static CUGDataProvider getInstance(Context context) {

        // Double-checked locking creates at most one instance. The first caller's context is kept.
        if (mInstance == null) {
            synchronized (CUGDataProvider.class) {
                if (mInstance == null)
                    mInstance = new CUGDataProvider(context);

            }

        }
        return mInstance;
    }

    /**
     * Returns the DAO's long result unchanged.
     */
    public long addCugJSON(String json) {
        return mCugDao.insertCugJSON(mContext, json);
    }

    public long deleteCug(long id) {
        return mCugDao.deleteCug(mContext, id);
    }

    public long deleteAllCUG() {
        return mCugDao.deleteAllCug(mContext);
    }

    public Pair<Long, String> getFirstCUG() {
        return mCugDao.queryFirstCug(mContext);
    }

    public ArrayList<Pair<Long, String>> getAllCUG() {
        return mCugDao.queryAllCug(mContext);
    }
}
