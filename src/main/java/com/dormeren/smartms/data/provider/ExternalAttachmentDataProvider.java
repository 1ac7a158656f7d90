/*
 * Acts as the process-wide entry point for recently used video, image, GIF and news attachments,
 * forwarding each call to one ExternalAttachmentDao together with the context from the first
 * getInstance call. Its only logic of its own is in addExternalAttachment, which inserts an item
 * only when no row with the same identifier and provider is counted.
 */
package com.dormeren.smartms.data.provider;

import android.content.Context;

import com.dormeren.smartms.data.db.dao.ExternalAttachmentDao;
import com.dormeren.smartms.data.item.ExternalBaseAttachment;
import com.dormeren.smartms.data.item.GifSearchItem;
import com.dormeren.smartms.data.item.ImageSearchItem;
import com.dormeren.smartms.data.item.NewsSearchItem;
import com.dormeren.smartms.data.item.YoutubeVideo;
import com.dormeren.smartms.util.Logger;

import java.util.LinkedList;

public class ExternalAttachmentDataProvider {

    private static final String TAG = Logger.getTagForClass(ExternalAttachmentDataProvider.class);

    private Context mContext;
    private ExternalAttachmentDao mExternalAttachmentDao;

    private static volatile ExternalAttachmentDataProvider mInstance;

    /**
     * Uses double-checked locking on the volatile field; only the call that creates the instance
     * uses the context argument.
     */
    public static ExternalAttachmentDataProvider getInstance(Context context) {

        if (mInstance == null) {
            synchronized (ExternalAttachmentDataProvider.class) {
                if (mInstance == null) {
                    mInstance = new ExternalAttachmentDataProvider(context);
                }
            }
        }

        return mInstance;
    }

    private ExternalAttachmentDataProvider(Context context) {
        mContext = context;
        this.mExternalAttachmentDao = new ExternalAttachmentDao();
    }

    public LinkedList<YoutubeVideo> getRecentlyUsedYoutubeVideo() {
        return mExternalAttachmentDao.queryRecentlyUsedYoutubeVideo(mContext);
    }

    public LinkedList<ImageSearchItem> getRecentlyUsedImage() {
        return mExternalAttachmentDao.queryRecentlyUsedImage(mContext);
    }

    public LinkedList<GifSearchItem> getRecentlyUsedGif() {
        return mExternalAttachmentDao.queryRecentlyUsedGif(mContext);
    }

    public LinkedList<NewsSearchItem> getRecentlyUsedNews() {
        return mExternalAttachmentDao.queryRecentlyUsedNews(mContext);
    }

    /**
     * Returns -1 without writing when the DAO counts any row with this item's identifier and
     * provider; otherwise it returns insertAttachment's result. Adding the same item twice
     * therefore gives the insert result the first time and -1 the second.
     */
    public long addExternalAttachment(ExternalBaseAttachment externalBaseAttachment) {
        long result = -1;
        int numberOfExternalAttachmentInserted = mExternalAttachmentDao.queryCountExternalAttachment(mContext, externalBaseAttachment.getIdentifier(), externalBaseAttachment.getProvider());
        if(numberOfExternalAttachmentInserted == 0)
            result = mExternalAttachmentDao.insertAttachment(mContext, externalBaseAttachment);
        return result;
    }

    /**
     * Returns the DAO's delete result for the given provider unchanged.
     */
    public long clearRecentlyUsed(String attachmentProvider) {
        return mExternalAttachmentDao.deleteRecentlyUsed(mContext, attachmentProvider);
    }

}
