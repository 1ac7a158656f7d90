/*
 * Decides whether a received message's attachment should be fetched automatically, by combining
 * the user's "automatic_download" preference, the current network status from NetworkManager, and
 * the attachment's stored type, path and size. The attachment is looked up by the message's id
 * through AttachmentDataProvider, and each missing piece along the way leaves the answer false.
 * The integer constants are the values of that preference and of related on/off settings. The
 * photo-quality pairs give a pixel width and height for each named resolution.
 */
package com.dormeren.smartms.ui.view.setting;

import android.content.Context;

import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.provider.AttachmentDataProvider;
import com.dormeren.smartms.network.NetworkManager;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

public class NetworkSettingsHelper {

    private static final String TAG = Logger.getTagForClass(NetworkSettingsHelper.class);

    /**
     * Paired off/on values, 0 and 1; of all the setting constants here, only the automatic
     * download values are read in this class.
     */
    public static final int KEEP_WIFI_NO = 0;
    public static final int KEEP_WIFI_YES = 1;

    public static final int DISPLAY_SMS_NO = 0;
    public static final int DISPLAY_SMS_YES = 1;

    public static final int SMS_FALLBACK_NO = 0;
    public static final int SMS_FALLBACK_YES = 1;

    /**
     * Values of the "automatic_download" preference; ONLY_WIFI is also the fallback when no value
     * is stored.
     */
    public static final int AUTOMATIC_DOWNLOAD_NO = 0;
    public static final int AUTOMATIC_DOWNLOAD_YES = 1;
    public static final int AUTOMATIC_DOWNLOAD_MAX_SIZE = 2;
    public static final int AUTOMATIC_DOWNLOAD_ONLY_WIFI = 3;


    /**
     * Width/height pairs in pixels per named photo quality; nothing in this class reads them.
     */
    public static final int PHOTO_QUALITY_WXGA_WIDTH = 1366;
    public static final int PHOTO_QUALITY_WXGA_HEIGHT = 768;

    public static final int PHOTO_QUALITY_QWXGA_WIDTH = 2048;
    public static final int PHOTO_QUALITY_QWXGA_HEIGHT = 1152;

    public static final int PHOTO_QUALITY_FHD_WIDTH = 1920;
    public static final int PHOTO_QUALITY_FHD_HEIGHT = 1080;

    public static final int PHOTO_QUALITY_WQHD_WIDTH = 2560;
    public static final int PHOTO_QUALITY_WQHD_HEIGHT = 1440;

    public static final int PHOTO_QUALITY_UHD_WIDTH = 3840;
    public static final int PHOTO_QUALITY_UHD_HEIGHT = 2160;


    /**
     * Returns true only when all of these hold: the message has an attachment id, its record
     * exists, its type has content to fetch, no path is recorded yet, and the setting and network
     * rule allow it. Null arguments only log a warning and return false.
     */
    public static boolean autoRetrievalAttachments(MgmMessage message, Context context) {
        Logger.d(TAG, "Call to autoRetrievalAttachments method");
        boolean needToDowloadAttachement = false;
        // 1024 * 1024 = 1,048,576 bytes, a cap used only by the MAX_SIZE setting; the check is
        // inclusive, so an attachment of exactly 1,048,576 bytes still qualifies.
        long maxSize = 1024 * 1024;
        if (message == null || context == null) {

            Logger.w(TAG, "autoRetrievalAttachments : message || context argument  are null");

        } else {

            int autoDownloadSetting = SmartMsPreference.getInstance(context).getInt("automatic_download",
                    AUTOMATIC_DOWNLOAD_ONLY_WIFI);
            String attachmentId = message.getAttachmentId();

            // An empty id means the message has no attachment, so no lookup is made and the result
            // stays false.
            if (!StringUtil.isEmpty(attachmentId)) {
                BaseAttachment attachement = AttachmentDataProvider.getInstance(context).getAttachmentById(attachmentId);

                if (attachement == null) {
                    Logger.w(TAG, "autoRetrievalAttachments : attachment is null");
                } else {
                    switch (attachement.getAttachmentType()) {
                        // location, link, YouTube and news attachments have nothing to download
                        case LocalDB.TableAttachment.TYPE_LOCATION:
                        case LocalDB.TableAttachment.TYPE_YOUTUBE:
                        case LocalDB.TableAttachment.TYPE_LINK:
                        case LocalDB.TableAttachment.TYPE_NEWS:
                            Logger.w(TAG,
                                    "autoRetrievalAttachments : no need to download location/Link/Youtube/News attachment");
                            break;
                        default:
                            // Only attachments with no recorded path are candidates; once a path
                            // is set, the result stays false whatever the setting.
                            if (StringUtil.isEmpty(attachement.getAttachmentPath())) {
                                NetworkManager.NetworkStatus currentNetworkStatus = NetworkManager.getInstance(context).getCurrentNetworkStatus();
                                long attachmentSize = attachement.getAttachmentSize();
                                // MAX_SIZE also requires Wi-Fi, so off Wi-Fi even small files are
                                // skipped. Example: on Wi-Fi, a 2,000,000-byte file fails this
                                // branch under MAX_SIZE and matches neither later branch, so it
                                // stays false; under ONLY_WIFI the same file gives true.
                                // AUTOMATIC_DOWNLOAD_NO and any unknown value match no branch and
                                // leave false.
                                if (autoDownloadSetting == AUTOMATIC_DOWNLOAD_MAX_SIZE
                                        && NetworkManager.NetworkStatus.TELEPHONY_WIFI.equals(currentNetworkStatus)
                                        && attachmentSize <= maxSize) {
                                    needToDowloadAttachement = true;
                                } else if (autoDownloadSetting == AUTOMATIC_DOWNLOAD_ONLY_WIFI
                                        && NetworkManager.NetworkStatus.TELEPHONY_WIFI.equals(currentNetworkStatus)) {
                                    needToDowloadAttachement = true;
                                } else if (autoDownloadSetting == AUTOMATIC_DOWNLOAD_YES) {
                                    needToDowloadAttachement = true;
                                }
                            }
                            break;
                    }
                }
            }
        }
        return needToDowloadAttachement;
    }


}
