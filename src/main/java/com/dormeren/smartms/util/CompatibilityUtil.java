/*
 * Groups static checks for device features, Android version ranges, external storage state and
 * SIM/SMS capability, plus a media duration lookup. getMediaAttachementDuration is the one
 * multi-step path: it returns null for a missing file, asks MediaMetadataRetriever for the
 * duration (through reflection below API 10, directly otherwise) and falls back to
 * getMediaPlayerDuration when the retriever yields no duration or, on the reflection path, throws.
 * isDeviceWithSim is the only method with lasting state, writing and reading the
 * "no_sim_card_installation" flag in SmartMsPreference.
 */
package com.dormeren.smartms.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.item.BaseAttachment;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class contains utility method to check Android version compatibility for each API
 */
public class CompatibilityUtil {

    private static final String TAG = Logger.getTagForClass(CompatibilityUtil.class);

    public static boolean hasCameraAutoFocus(Context context) {
        Logger.d("Feature camera autofocus", "has camera autofocus "
                + context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS));
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
    }

    public static boolean hasCamera(Context context) {
        Logger.d("Feature camera ",
                "has camera  " + context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA));
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @SuppressWarnings("unchecked")
	public static String getMediaAttachementDuration(Context context, BaseAttachment audio) {
        // A path that does not exist on disk returns null before any retriever or player is
        // created.
        File file = new File(audio.getAttachmentPath());
        if (!file.exists()) {
            return null;
        }

        // Below API 10 the retriever class is loaded and called through reflection; from API 10 on
        // it is used directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
            Object mediaRet = null;
            try {
                Class<?> mediaRetType = Class.forName("android.media.MediaMetadataRetriever");
                mediaRet = mediaRetType.newInstance();

                Method setDatasource = mediaRetType.getMethod("setDataSource", String.class);
                setDatasource.invoke(mediaRet, audio.getAttachmentPath());

                Method getMethod = null;
                // The first declared method named extractMetadata is picked regardless of its
                // parameter list and is invoked with the duration key alone.
                for (Method m : mediaRetType.getDeclaredMethods()) {
                    if (m != null && m.getName().equals("extractMetadata")) {
                        getMethod = m;
                        break;
                    }
                }

                if (getMethod != null) {
                    // The duration key yields the length in milliseconds as a string, which is
                    // returned as is.
                    String durationStr = (String) getMethod.invoke(mediaRet, MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (durationStr != null) {
                        return durationStr;
                    }
                }
            } catch (ClassNotFoundException e) {
                // Reflection failures are only printed; control then leaves the branch and reaches
                // the MediaPlayer fallback.
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } finally {
                if (mediaRet != null) {
                    try {
                        // This finally runs on every exit from the try, including the early
                        // return, so the reflected retriever is released through its release
                        // method.
                        mediaRet.getClass().getMethod("release").invoke(mediaRet);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            MediaMetadataRetriever metaRetriever = null;
            try {
                metaRetriever = new MediaMetadataRetriever();
                metaRetriever.setDataSource(audio.getAttachmentPath());
                String durationStr = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (durationStr != null) {
                    return durationStr;
                }
            } catch (IllegalArgumentException e) { // the Media Attachment path is invalid
                Logger.w(TAG, "getMediaAttachementDuration : the Attachment path is invalid or corrupt file!");
                return null;
            } catch (Exception e) {
                Logger.w(TAG, "getMediaAttachementDuration : the Attachment path is invalid or corrupt file!");
                return null;
            } finally {
                if (metaRetriever != null) {
                    try {
                        // Runs after both the return of a duration and the exception returns, so
                        // the retriever is released on every path once created.
                        metaRetriever.release();
                    } catch (Exception e) {
                        Logger.w(TAG, "getMediaAttachementDuration : could not release the retriever");
                    }
                }
            }
        }
        // Reached when the retriever gave no duration, or when reflection failed on older
        // releases.
        return getMediaPlayerDuration(context, audio.getAttachmentPath());
    }

    private static String getMediaPlayerDuration(Context context, String audioPath) {
        String durationStr = null;
        // create returns null when the media cannot be opened, which leaves the result null;
        // otherwise getDuration's milliseconds become a string, e.g. 125000 becomes "125000", and
        // the player is released at once.
        MediaPlayer mp = MediaPlayer.create(context, Uri.parse(audioPath));
        if (mp != null) {
            durationStr = mp.getDuration() + "";
            mp.release();
        }
        return durationStr;
    }

    public static Boolean isKitKatVersion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static Boolean isGingerBreadVersion() {
        // True for every release below API 11, not only Gingerbread.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean checkSdCardExist() {
        // True only for a read-write mounted external storage; a read-only mount gives false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static boolean checkSdCardAvailbale() {
        // True only when external storage is mounted read-only; a read-write mount gives false
        // here.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);
    }

    @SuppressWarnings("deprecation")
    public static boolean isDeviceWithSim(Context context) {
        boolean result = true;
        // to check if there is a default cellular sim/SIM card in the device or not
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        boolean isSimReady = tm.getSimState() == TelephonyManager.SIM_STATE_READY;
        // to check if the device has the CDMA telephony feature or not
        boolean hasCDMAFeature = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY_CDMA);
        // to check if the device has the GSM telephony feature or not
        boolean hasTelephonyGSMFeature = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM);
        // The device counts as SMS-capable when the SIM is ready on a GSM or CDMA device, or on a
        // CDMA device without GSM regardless of SIM state; e.g. a GSM-only phone with no SIM gives
        // false.
        boolean isDeviceWithSMS = (hasTelephonyGSMFeature && isSimReady) || (hasCDMAFeature && isSimReady)
                || (hasCDMAFeature && !hasTelephonyGSMFeature);
        boolean noSIMInstallation = SmartMsPreference.getInstance(context).getBoolean("no_sim_card_installation", false);
        if (!noSIMInstallation) {
            // once a SIM-less installation is recorded it stays recorded
            SmartMsPreference.getInstance(context).putBoolean("no_sim_card_installation", isDeviceWithSMS ? false : result);
        }
        // The stored flag is returned, not isDeviceWithSMS: true means the device was judged
        // unable to send SMS on this or an earlier call. Example: a GSM phone with a ready SIM
        // writes false and returns false, unless true was stored before.
        return SmartMsPreference.getInstance(context).getBoolean("no_sim_card_installation", false);

    }

}
