/*
 * Decodes image files into scaled bitmaps and caches them in memory by file path, in a
 * process-wide singleton. Two maps are kept: one for thumbnails bounded by the screen info's
 * maximum image width and height, and one for previews bounded by the preview maximums. The same
 * path can therefore hold two bitmaps of different sizes. Each getter returns a cached bitmap, or
 * decodes the file with BitmapFactory, scales it through BitmapUtil.getAttachmentBitmapThumbnail
 * and stores the result only when it is non-null. Entries stay until clearThumbnailCache empties
 * both maps.
 */
package com.dormeren.smartms.data.provider.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dormeren.smartms.util.BitmapUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.SmartMSScreenInfo;
import com.dormeren.smartms.util.StringUtil;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ThumbnailManager {

    private static final String TAG = Logger.getTagForClass(ThumbnailManager.class);
    
    private final Context mContext;

    /**
     * Thumbnail-size bitmaps keyed by file path; getMessageBitmap, saveBitmapInCache and
     * getMessageBitmapOptimized all read and fill this one map.
     */
    private final ConcurrentMap<String, Bitmap> mThumbnailCache;
    
    /**
     * Preview-size bitmaps keyed by file path; only getMessagePreviewBitmap reads and fills this
     * map.
     */
    private final ConcurrentMap<String, Bitmap> mThumbnailPreviewCache;
    
    private static volatile ThumbnailManager mThumbnailManager;
    
    private ThumbnailManager(Context context) {
        mContext = context;
        mThumbnailCache = new ConcurrentHashMap<String, Bitmap>();
        mThumbnailPreviewCache = new ConcurrentHashMap<String, Bitmap>();
    }
    
    /**
     * Double-checked locking on the volatile field; only the context from the first call is
     * stored.
     */
    public static ThumbnailManager getInstance(Context context) {
        if (mThumbnailManager == null) {
            synchronized (ThumbnailManager.class) {
                if (mThumbnailManager == null) {
                    mThumbnailManager = new ThumbnailManager(context);
                }
            }
        }
        return mThumbnailManager;
    }
    
    public Bitmap getMessageBitmap(String messageTmpPath) {
        Bitmap bitmap = null;
        if (StringUtil.isEmpty(messageTmpPath)) {
            return null;
        }
        bitmap = mThumbnailCache.get(messageTmpPath);
        if (bitmap == null) {
            final SmartMSScreenInfo smartMSSizes = SmartMSScreenInfo.getInstance(mContext);
            // A null result, for instance when decodeFile cannot read the path, is not cached, so
            // the file is decoded again on the next call for that path.
            bitmap =
                    BitmapUtil.getAttachmentBitmapThumbnail(mContext,
                            BitmapFactory.decodeFile(messageTmpPath),
                            smartMSSizes.getImageMaxWidth(), smartMSSizes.getImageMaxHeight());
            if (bitmap != null) {
                mThumbnailCache.put(messageTmpPath, bitmap);
            }
            Logger.d(TAG, "can not retreive image from cache");
        }
        return bitmap;
    }
    
    public Bitmap getMessagePreviewBitmap(String messageTmpPath) {
        Bitmap bitmapPreview = null;
        if (StringUtil.isEmpty(messageTmpPath)) {
            return null;
        }
        bitmapPreview = mThumbnailPreviewCache.get(messageTmpPath);
        if (bitmapPreview == null) {
            final SmartMSScreenInfo smartMSSizes = SmartMSScreenInfo.getInstance(mContext);
            bitmapPreview =
                    BitmapUtil.getAttachmentBitmapThumbnail(mContext,
                            BitmapFactory.decodeFile(messageTmpPath),
                            smartMSSizes.getImageMaxPreviewWidth(),
                            smartMSSizes.getImageMaxPreviewHeight());
            if (bitmapPreview != null) {
                mThumbnailPreviewCache.put(messageTmpPath, bitmapPreview);
            }
        }
        return bitmapPreview;
    }
    
    /**
     * Runs the same lookup, decode and store as getMessageBitmap but returns nothing, which lets a
     * caller fill the thumbnail map before the bitmap is needed.
     */
    public void saveBitmapInCache(String messageTmpPath) {
        Bitmap bitmap = null;
        if (StringUtil.isEmpty(messageTmpPath)) {
            return;
        }
        bitmap = mThumbnailCache.get(messageTmpPath);
        if (bitmap == null) {
            final SmartMSScreenInfo smartMSSizes = SmartMSScreenInfo.getInstance(mContext);
            bitmap =
                    BitmapUtil.getAttachmentBitmapThumbnail(mContext,
                            BitmapFactory.decodeFile(messageTmpPath),
                            smartMSSizes.getImageMaxWidth(), smartMSSizes.getImageMaxHeight());
            if (bitmap != null) {
                mThumbnailCache.put(messageTmpPath, bitmap);
            }
            Logger.d(TAG, "can not retreive image from cache");
        }
    }
    
    /**
     * Checks the thumbnail map under messageTmpPath first, then under cachedImagePath, and decodes
     * only cachedImagePath; messageTmpPath is never read from disk here. A decoded bitmap is
     * stored under cachedImagePath, so a later call with the same pair hits the second lookup, not
     * the first.
     */
    public Bitmap getMessageBitmapOptimized(String messageTmpPath, String cachedImagePath) {
        Bitmap bitmap = null;

        if (!StringUtil.isEmpty(messageTmpPath)) {
            bitmap = mThumbnailCache.get(messageTmpPath);
        }

        if (bitmap == null) {

            // With no cached image path there is nothing to decode, so a miss on messageTmpPath
            // returns null.
            if (StringUtil.isEmpty(cachedImagePath)) {
                return null;
            }
            bitmap = mThumbnailCache.get(cachedImagePath);
            if (bitmap == null) {
                final SmartMSScreenInfo smartMSSizes = SmartMSScreenInfo.getInstance(mContext);
                bitmap =
                        BitmapUtil.getAttachmentBitmapThumbnail(mContext,
                                BitmapFactory.decodeFile(cachedImagePath),
                                smartMSSizes.getImageMaxWidth(), smartMSSizes.getImageMaxHeight());
                if (bitmap != null) {
                    mThumbnailCache.put(cachedImagePath, bitmap);
                }
                Logger.d(TAG, "can not retreive image from cache");
            }
        }
        return bitmap;
    }
    
    /**
     * Empties both maps together, so thumbnails and previews are always dropped at the same time.
     */
    public void clearThumbnailCache() {
        Logger.d(TAG, "Clear Thumbnail Cache");
        mThumbnailCache.clear();
        mThumbnailPreviewCache.clear();
    }
}
