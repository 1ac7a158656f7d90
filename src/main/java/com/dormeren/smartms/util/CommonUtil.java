/*
 * Collects stateless static helpers used across the app: version and device queries, GPS
 * conversion between decimal degrees and the EXIF degree/minute/second rational form, map intents,
 * notification ringtone lookup, soft keyboard and popup placement, unit conversion, MD5 hashing
 * and activity navigation. The GPS helpers form one round trip: putGps2Pic writes coordinates
 * through convertToSexagesimal, and startMapActivity reads them back through exifToDecimal and
 * convertToDecimal before getMapIntent builds a geo view intent. The only shared state is two
 * constants, the log tag and the US decimal symbols. Most methods fetch a system service from the
 * given Context on each call and keep nothing between calls.
 */
package com.dormeren.smartms.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.Point;
import android.media.ExifInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.provider.Settings.SettingNotFoundException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.data.item.MgmRingTone;
import com.dormeren.smartms.ui.activity.MainActivity;
import com.dormeren.smartms.ui.view.PopupMenu;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class will provide some common util methods
 * 
 * @see BitmapUtil
 */
public class CommonUtil {
    private static final String TAG = Logger.getTagForClass(CommonUtil.class);

    /** Decimal symbols used to format GPS coordinates. */
    private static final DecimalFormatSymbols GPS_DECIMAL_SYMBOLS =
            new DecimalFormatSymbols(Locale.US);

    /**
     * Returns false below API 14 without querying ViewConfiguration.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static boolean hasPermanentMenuKey(Context context) {
        boolean hasPermanentMenuKey = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            hasPermanentMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        }
        return hasPermanentMenuKey;
    }

    public static boolean isLowVersion(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB; // lower than Honeycomb
    }

    /**
     * @return the version code
     */
    public static int getVersionCode(Context context) {
        // Stays 0 when the package lookup throws NameNotFoundException, so callers get 0 rather
        // than an exception.
        int versionCode = 0;
        try {
            versionCode =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (NameNotFoundException e) {
            // do nothing
        }
        return versionCode;
    }

    /**
     * @return the version name
     */
    public static String getVersion(Context context) {
        // "1.0" is returned only when the package lookup throws; otherwise the manifest's
        // versionName is returned as is.
        String versionName = "1.0";
        try {
            versionName =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (NameNotFoundException e) {
            // do nothing
        }
        return versionName;
    }

    /**
     * @return get the Android device ID
     */
    public static String getDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The telephony device ID is tried first; when StringUtil.isEmpty reports it empty, the
        // Settings.Secure ANDROID_ID is returned instead.
        String androidDeviceId = tm.getDeviceId();
        if (StringUtil.isEmpty(androidDeviceId)) {
            androidDeviceId =
                    Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
        }
        return androidDeviceId;
    }

    /**
     * @param number
     * @return String of sexagesimal
     */
    public static String convertToSexagesimal(String number) {
        // Worked example: "37.5" gives degree 37, exactMinutes 0.5 * 60 = 30, minute 30, second
        // 0.0, so the result is "37/1,30/1,0.0/1", the rational triple form the EXIF GPS tags use.
        double mNumber = Double.parseDouble(number);
        int mDegree = (int) Math.floor(Math.abs(mNumber));
        // Degrees, minutes and seconds are all taken from the absolute value, so "-37.5" gives
        // "-37/1,30/1,0.0/1" with the sign only as a leading "-"; putGps2Pic passes absolute
        // values and stores the sign in the ref tag instead.
        double exactMinutes = getDecimalPart(Math.abs(mNumber)) * 60;
        int mMinute = (int) Math.floor(exactMinutes);
        double mSecond = getDecimalPart(exactMinutes) * 60;
        return mNumber < 0 ? "-" + mDegree + "/1," + mMinute + "/1," + mSecond + "/1" : mDegree
                + "/1," + mMinute + "/1," + mSecond + "/1";

    }

    /**
     * Get the decimal part of a number.
     * 
     */
    private static double getDecimalPart(double number) {
        /* get to integer */
        int fInt = (int) number;
        // Both parts go through their decimal strings into BigDecimal so the subtraction itself is
        // exact, e.g. 37.25 - 37 = 0.25; the difference is then narrowed to float before widening
        // back to double.
        String s = Double.toString(number);
        BigDecimal b1 = new BigDecimal(s);
        String s1 = Integer.toString(fInt);
        BigDecimal b2 = new BigDecimal(s1);
        return b1.subtract(b2).floatValue();
    }

    /**
     * Convert an EXIF degree/minute/second rational string and its reference to decimal degrees.
     */
    private static String exifToDecimal(String rational, String ref) {
        // Expects at least three comma-separated "numerator/denominator" parts; fewer parts or a
        // part without "/" throws ArrayIndexOutOfBoundsException, and non-numeric text throws
        // NumberFormatException, all left to the caller. Example: "37/1,30/1,0/1" gives 37, 30 and
        // 0, which convertToDecimal turns into "37.500000".
        String[] parts = rational.split(",");
        double[] values = new double[3];
        for (int i = 0; i < 3; i++) {
            String[] pair = parts[i].split("/");
            values[i] = Double.parseDouble(pair[0].trim()) / Double.parseDouble(pair[1].trim());
        }
        // The sign is put on the result, since a degree of 0 (e.g. 0 deg 7 min W) carries none.
        String decimal = convertToDecimal(Math.abs(values[0]), values[1], values[2]);
        // Only the exact refs "S" and "W" make the value negative; "N", "E", null or anything else
        // leave it positive, so "0/1,7/1,30/1" with "W" gives "-0.125000".
        return "S".equals(ref) || "W".equals(ref) ? "-" + decimal : decimal;
    }

    /**
     * show a short toast
     */
    public static void showToast(int message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 
     * @param file
     * @return map intent
     * 
     */
    public static Intent startMapActivity(Context context, File file, Intent intent) {
        ExifInterface mExifInterface;
        try {
            // Any Exception in this block, including a malformed rational from exifToDecimal, is
            // caught, and the intent passed in is returned unchanged; it is also returned
            // unchanged when either GPS coordinate tag is absent.
            mExifInterface = new ExifInterface(file.getAbsolutePath());
            String mLatitude = mExifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
            String mLongitude = mExifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
            if (mLatitude != null && mLongitude != null) {
                // The zoom resource string is inserted into the geo URI as it is.
                String zoom = context.getResources().getString(R.string.location_thumbnail_zoom);
                intent = getMapIntent(
                        exifToDecimal(mLatitude,
                                mExifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF)),
                        exifToDecimal(mLongitude,
                                mExifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF)),
                        zoom);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return intent;
    }

    public static Intent startMapActivity(Context context, String latitude, String longitude, Intent intent) {
        // The coordinates are put into the URI without conversion, so they are expected as decimal
        // degree strings; the passed intent comes back unchanged when either is null or the
        // resource lookup throws.
        if (latitude != null && longitude != null) {
            try {
                String zoom = context.getResources().getString(R.string.location_thumbnail_zoom);
                intent = getMapIntent(latitude, longitude, zoom);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return intent;
    }

    /**
     * put GPS info to the picture
     * 
     * @param filePath
     * @param latitude
     * @param longitude
     */
    public static void putGps2Pic(String filePath, String latitude, String longitude) {
        // Only IOException is caught. An unparseable or null coordinate throws before anything
        // is saved.
        try {
            ExifInterface mExifInterface = new ExifInterface(filePath);
            // Worked example: latitude "-33.5" is stored as "33/1,30/1,0.0/1" with ref "S", and
            // longitude "151.25" as "151/1,15/1,0.0/1" with ref "E".
            double lat = Double.parseDouble(latitude);
            double lon = Double.parseDouble(longitude);
            mExifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE,
                    convertToSexagesimal(String.valueOf(Math.abs(lat))));
            // Zero counts as non-negative, so a latitude of 0 gets "N" and a longitude of 0 gets
            // "E".
            mExifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, lat < 0 ? "S" : "N");
            mExifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE,
                    convertToSexagesimal(String.valueOf(Math.abs(lon))));
            mExifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lon < 0 ? "W" : "E");
            // The setAttribute calls only change the in-memory attributes; the file on disk is
            // rewritten here, and an IOException from the read or the save is only logged.
            mExifInterface.saveAttributes();
        } catch (IOException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    public static Intent getMapIntent(String latitude, String longitude, String zoom) {
        // For latitude "37.500000", longitude "-122.100000" and zoom "15" the URI is
        // "geo:37.500000,-122.100000?z=15&q=37.500000,-122.100000", placing both the view centre
        // and a marker query at the point.
        Intent intent =
                new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("geo:" + latitude + "," + longitude + "?z=" + zoom + "&q="
                                + latitude + "," + longitude));
        intent.addFlags(0);
        // An explicit component makes the intent start the Google Maps activity directly instead
        // of letting the system pick a handler, so starting it fails when that package is not
        // installed.
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        return intent;
    }

    public static String convertToDecimal(double mDegree, double mMinute, double mSecond) {
        // US symbols force '.' as the decimal separator; a locale with ',' would produce
        // "37,500000", which would collide with the comma that separates latitude and longitude in
        // the geo URI built by getMapIntent.
        DecimalFormat mDecimalFormat = new DecimalFormat("0.000000", GPS_DECIMAL_SYMBOLS);
        String mResult = "";
        // Only the degree decides the sign; minutes and seconds are always taken as absolute.
        // Example: (37, 30, 0) gives 37 + (30 + 0 / 60) / 60 = 37.5, formatted "37.500000", and
        // (-37, 30, 0) gives "-37.500000".
        if (mDegree < 0) {
            mResult = mDecimalFormat.format(-(Math.abs(mDegree) + (Math.abs(mMinute) + Math.abs(mSecond)
                    / 60) / 60));

        } else {
            mResult = mDecimalFormat.format(Math.abs(mDegree) + (Math.abs(mMinute) + Math.abs(mSecond)
                    / 60) / 60);
        }
        return mResult;
    }

    /**
     * Get current phone number
     * 
     * @param context
     * @return device phone number
     */
    public static String getCurrentPhoneNumber(Context context) {
        TelephonyManager manager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getLine1Number();
    }

    /**
     * Check if application is in the front of process manager
     * 
     * @param context
     * @return true if application is in the front of process list
     */
    public static boolean isApplicationFront(Context context) {
        boolean result = false;
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // True only when some running process has exactly this app's package name as its process
        // name and foreground importance; any other match on name alone leaves the result false.
        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses != null) {
            String packageName = context.getPackageName();
            for (RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && appProcess.processName.equals(packageName)) {
                    result = true;
                    break;
                }
            }
        } else {
            // A null process list is treated as "not in front" and returns early with false.
            Logger.d(TAG, "isApplicationFront : result = false (because appProcesses == null)");
            return result;
        }
        Logger.d(TAG, "isApplicationFront : result = " + result);
        return result;
    }

    /**
     * Check if phone screen is locked
     * 
     * @param context
     * @return true if screen is locked
     */
    public static boolean isScreenLocked(Context context) {
        KeyguardManager keyguardManager =
                (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // True while the keyguard restricts input, i.e. while the lock screen is showing.
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * Get the notification ringtones of the device
     * 
     * @param context
     * @return the ringtones in the device
     */
    public static ArrayList<Ringtone> getSystemRingtones(Context context) {
        ArrayList<Ringtone> ringtoneList = new ArrayList<Ringtone>();
        RingtoneManager manager = new RingtoneManager(context);
        manager.setType(RingtoneManager.TYPE_NOTIFICATION);
        // Each cursor row becomes one Ringtone in cursor order, so list index i corresponds to
        // cursor position i, the same positions getRingtoneInformation(Context, int) reads.
        Cursor cursor = manager.getCursor();
        int count = cursor.getCount();
        for (int i = 0; i < count; i++) {
            ringtoneList.add(manager.getRingtone(i));
        }
        return ringtoneList;
    }

    /**
     * @param context
     * @param ringtoneIndex
     * @return {@link MgmRingTone}
     */
    public static MgmRingTone getRingtoneInformation(Context context, String ringtoneIndex) {
        MgmRingTone ring = null;
        // An empty or null index returns null without querying the ringtone provider.
        if (!TextUtils.isEmpty(ringtoneIndex)) {
            RingtoneManager ringtoneManager = new RingtoneManager(context);
            ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
            Cursor cursor = ringtoneManager.getCursor();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Matching is an exact string comparison against the ID column; the cursor is
                    // closed before the early return and after a full scan, and null is returned
                    // when no row matches.
                    if (ringtoneIndex.equals(cursor.getString(RingtoneManager.ID_COLUMN_INDEX))) {
                        ring = new MgmRingTone();
                        ring.setUriId(cursor.getString(RingtoneManager.ID_COLUMN_INDEX));
                        ring.setSoundName(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
                        ring.setUriPrefix(Uri.parse(cursor.getString(RingtoneManager.URI_COLUMN_INDEX)));
                        cursor.close();
                        return ring;
                    }
                }
                cursor.close();
            }
        }
        return ring;
    }

    /**
     * @param context
     * @param position
     * @return {@link MgmRingTone}
     */
    public static MgmRingTone getRingtoneInformation(Context context, int position) {
        MgmRingTone ring = null;
        // Only positions above 0 are looked up, so position 0 and negative positions return null;
        // a position past the last row also returns null because moveToPosition fails.
        if (position > 0) {
            RingtoneManager ringtoneManager = new RingtoneManager(context);
            ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
            Cursor cursor = ringtoneManager.getCursor();
            if (cursor != null) {
                if (cursor.moveToPosition(position)) {
                    ring = new MgmRingTone();
                    ring.setUriId(cursor.getString(RingtoneManager.ID_COLUMN_INDEX));
                    ring.setSoundName(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
                    ring.setUriPrefix(Uri.parse(cursor.getString(RingtoneManager.URI_COLUMN_INDEX)));
                }
                cursor.close();
            }
        }
        return ring;
    }

    public static void displaySoftMenu(Context context, PopupMenu popupMenu, View container) {
        displaySoftMenu(context, popupMenu, container, null);
    }

    public static void displaySoftMenu(Context context, PopupMenu popupMenu, View container,
            View bottomView) {
        // The x offset is container width minus popup width (e.g. 720 - 300 = 420), lining the
        // popup's right edge up with the container's. The y offset is the negated popup height,
        // and with a bottomView also that view's height plus 8 times the density factor, which is
        // cast to int before the multiplication, so a factor of 1.5 contributes 1 * 8 = 8 pixels.
        if (bottomView != null) {
            popupMenu.showAsDropDown(container, container.getWidth() - popupMenu.getWidth(),
                    -(popupMenu.getHeight() + bottomView.getHeight() + (int) BitmapUtil
                            .getDensityFactor(context) * 8));
        } else {
            popupMenu.showAsDropDown(container, container.getWidth() - popupMenu.getWidth(),
                    -popupMenu.getHeight());
        }
    }

    /**
     * @param swipeMarginMillimeter The value that represent a length of millimeter unit for convert to pixel
     * @return the value which converted
     */
    public static int millimeters2px(Context context, int swipeMarginMillimeter) {
        // The millimetre length is converted with the display metrics and truncated toward zero by
        // the int cast.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, swipeMarginMillimeter,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Convert dp to pixel (px)
     * 
     * @param dpValue The value need to convert
     * @return The value could convert
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel for positive input: 10 dp at
        // density 1.5 is 15.0 + 0.5 = 15.5, giving 15, and 7 dp gives 10.5 + 0.5 = 11.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * this method return string representation of the MD5 digest of string;
     * it uses the {@link MessageDigest#getInstance(String)} method with the
     * "MD5" string as argument.
     * 
     * @param string the string with whom get the md5 digest
     */
    public static String md5(String string) {
        byte[] hash;

        try {
            // The string is encoded as UTF-8 before hashing, and both checked exceptions are
            // rethrown as RuntimeException, so callers never need to handle them; a null string
            // throws NullPointerException.
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("MD5 not supported", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 not supported", e);
        }

        // An MD5 digest is 16 bytes, so the result is always 32 lowercase hex characters.
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Masking turns the signed byte into 0..255 (byte -1 becomes 255, "ff"), and values
            // below 16 get a leading '0' so each byte stays two characters, e.g. 10 becomes "0a".
            int i = (b & 0xFF);
            if (i < 0x10) {
                hex.append('0');
            }
            hex.append(Integer.toHexString(i));
        }
        return hex.toString();
    }

    /**
     * Get application play store url
     */
    public static String getPlayStoreApplicationUrl(Context context) {
        // The package name comes from the application singleton, not from the passed context, and
        // fills the placeholder in the play_store_url resource.
        return context.getResources().getString(R.string.play_store_url,
                SmartMsApplication.getInstance().getPackageName());
    }

    /**
     * Get the Bzoo application play store url
     */
    public static String getPlayStoreTOTRUrl(Context context) {
        // Same url pattern as getPlayStoreApplicationUrl, filled with the package name held in a
        // string resource.
        return context.getResources().getString(R.string.play_store_url,
                context.getResources().getString(R.string.bzoo_package_name));
    }

    public static void hideSoftInput(Activity context) {
        InputMethodManager manager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocusedView = context.getCurrentFocus();
        // Nothing happens when the input method manager is not active or the activity has no
        // focused view.
        if (manager.isActive() && currentFocusedView != null) {
            IBinder windowToken = currentFocusedView.getWindowToken();
            manager.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    public static void hideSoftInput(Context context, View currentFocusedView) {
        InputMethodManager manager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager.isActive() && currentFocusedView != null) {
            IBinder windowToken = currentFocusedView.getWindowToken();
            manager.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    public static void displaySoftInput(Activity context, View view) {
        InputMethodManager manager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view gets focus first so the keyboard attaches to it; the forced toggle then opens
        // the keyboard, and showSoftInput targets it at this view.
        view.requestFocus();
        manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Show soft keyboard after a delay with a TimerTask
     * 
     * @param activity
     * @param view
     * @param delay
     */
    public static void showInputMethod(final Activity activity, final View view, long delay) {
        // The task runs on the Timer's own background thread after delay milliseconds; each call
        // creates a new Timer, which is not cancelled here after the task runs.
        TimerTask myTask = new TimerTask() {
            @Override
            public void run() {
                InputMethodManager imm =
                        (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        };
        Timer timer = new Timer();
        timer.schedule(myTask, delay);
    }

    /**
     * Back to main activity which could be existed or not and this method will call finish() for current activity
     * 
     * @param context the activity which want to go back to the main activity
     */
    public static void backToMainActivity(Activity context) {
        // finish() only marks the activity to be closed; the method keeps running, and the
        // MainActivity start below is still issued from this activity.
        context.finish();

        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

        if (appProcesses == null) {
            Logger.d(TAG, "backToMainActivity : appProcesses == null");
        } else {
            boolean needToStartMainActivity = false;
            // MainActivity is started when the process list has at most one entry; otherwise only
            // the entry at index 1 is examined, and MainActivity is started unless that entry is
            // this app's process at foreground importance.
            if (appProcesses.size() < 1) {
                needToStartMainActivity = true;
            } else {
                if (appProcesses.size() <= 1) {
                    needToStartMainActivity = true;
                } else {
                    RunningAppProcessInfo appProcess = appProcesses.get(1);
                    String processName = appProcess.processName;
                    if (appProcess.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                            || !processName.equals(context.getPackageName())) {
                        needToStartMainActivity = true;
                    }
                }
            }
            Logger.d(TAG, "backToMainActivity : needToStartMainActivity = "
                    + needToStartMainActivity);

            // A null process list starts nothing, and the intent carries no flags.
            if (needToStartMainActivity) {
                Intent intent = new Intent(context, MainActivity.class);
                context.startActivity(intent);
            }
        }
    }

    @SuppressLint("NewApi")
    public static Pair<Integer, Integer> getScreenDimension(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();

        int width;
        int height;

        // From API 13 the size comes from getSize; older releases use the deprecated getWidth and
        // getHeight. The pair holds width first, then height, in pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
            width = size.x;
            height = size.y;
        } else {
            width = display.getWidth();
            height = display.getHeight();
        }
        return new Pair<Integer, Integer>(width, height);
    }

    public static void setActivityNotSleep(Activity activity) {
        // Together these flags show the window over the lock screen, turn the screen on, keep it
        // on while the window is visible, and dismiss a non-secure keyguard.
        activity
                .getWindow()
                .addFlags(
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("InlinedApi")
    public static boolean isLocationEnabled(Context context) {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Starting at LOCATION_MODE_OFF means a missing setting, which only prints its stack
            // trace, makes the method return false.
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode =
                        Settings.Secure.getInt(context.getContentResolver(),
                                Settings.Secure.LOCATION_MODE);
            } catch (SettingNotFoundException e) {
                e.printStackTrace();
            }

            result = locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {

            String locationProviders =
                    Secure.getString(context.getContentResolver(),
                            Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // Below KitKat, location counts as enabled when the allowed-providers list is
            // non-empty per StringUtil.isEmpty.
            result = !StringUtil.isEmpty(locationProviders);
        }
        return result;
    }
}
