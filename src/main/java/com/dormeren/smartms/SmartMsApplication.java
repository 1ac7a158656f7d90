/*
 * Application subclass that, on process start, records the first-launch time, works out whether
 * the app is enabled, starts the main background service and copies two bundled key stores into
 * private storage when no path for them is stored yet. Static fields hold the context and instance
 * set in onCreate, so the static getters return null before onCreate has run. The enabled flag
 * depends on SIM availability, stored credentials and a subscriber check, and is recomputed each
 * time refreshApplicationStatus is called. It also offers a shared fixed-size thread pool and
 * helpers that reset provider caches, the database, preferences and stored files.
 */
package com.dormeren.smartms;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Telephony;

import com.dormeren.smartms.constant.BaseConstant;
import com.dormeren.smartms.data.db.DatabaseOpenHelper;
import com.dormeren.smartms.data.provider.AttachmentDataProvider;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.data.provider.MessageDeliveryDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.ThreadDataProvider;
import com.dormeren.smartms.exception.CrashHandler;
import com.dormeren.smartms.network.NetworkManager;
import com.dormeren.smartms.service.TOTRMainService;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.ServiceStatusUtil;
import com.dormeren.smartms.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SmartMsApplication extends Application {

    /**
     * Set in onCreate; getContext returns null before that.
     */
    private static Context mContext;

    private static SmartMsApplication mInstance;

    /**
     * Starts false and is set from the debuggable flag in the application info during onCreate.
     */
    private boolean mIsDebugMode;

    /**
     * Reassigned in onCreate with the tag from Logger, so any earlier log uses the plain class
     * name.
     */
    private static String TAG = SmartMsApplication.class.getName();

    /**
     * Stays true until refreshApplicationStatus, called from onCreate, recomputes it.
     */
    private boolean mApplicationEnable = true;

    public SmartMsApplication() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The statics are assigned first because the preference calls below pass mContext, which
        // would otherwise still be null.
        mContext = this;
        mInstance = this;

        Logger.setContext(this);

        FileUtil.createNomediaFileIfNotExist();

        /* Get the installation date of the application's first launch */
        long applicationFirstInstallationDate = SmartMsPreference.getInstance(
                mContext).getLong(
                "setting_first_installation_date", 0);

        // A stored zero means no date was saved yet; on every later launch the saved time is found
        // and left unchanged.
        if (applicationFirstInstallationDate == 0) {

            long currentInstallationDate = System.currentTimeMillis();

            SmartMsPreference.getInstance(mContext).putLong(
                    "setting_first_installation_date",
                    currentInstallationDate);
        }

        TAG = Logger.getTagForClass(this.getClass());
        Logger.i(TAG, "BaseApplication created");

        /* Enable DEBUG mode if application is built in debuggable mode */
        mIsDebugMode |= (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        /* Print some informational logs on the current device */
        Logger.printDeviceInformation();


        // Runs before initServices, so isEnabled already reflects the SIM and credential checks
        // when the main service is started.
        refreshApplicationStatus();

        // Instantiate the database helper early
        DatabaseOpenHelper.getInstance(this);

        initServices();

        initTLSKeys();

        // Instantiate the Crash Handler
        CrashHandler.getInstance(mContext);
    }

    // initialize services
    private void initServices() {
        startMainService(this);
    }

    /**
     * Returns null until onCreate has run.
     */
    public static SmartMsApplication getInstance() {
        return mInstance;
    }

    /**
     * Starts the main service if it is not already running.
     *
     * @param context the context
     */
    private void startMainService(Context context) {
        // check if the main service is running
        if (!ServiceStatusUtil.isRunningService(context, TOTRMainService.class)) {
            // Create a new instance of the main service
            Intent mainService = new Intent(context, TOTRMainService.class);
            // Start the main service
            context.startService(mainService);
        }
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * Reads the version code of this app's own package; a NameNotFoundException is rethrown as an
     * unchecked RuntimeException carrying its text.
     */
    public int getAppVersion() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }


    public boolean isEnabled() {
        return mApplicationEnable;
    }

    /**
     * True only if the app was not marked as installed without a SIM card and either the device is
     * older than KitKat, where getDefaultSmsPackage does not exist, or this package is the default
     * SMS app; the short-circuit keeps the newer call off older devices.
     */
    @SuppressLint("NewApi")
    public boolean isSmsEnabledApp() {
        boolean noSimInInstallation = SmartMsPreference.getInstance(mContext).getBoolean("no_sim_card_installation", false);
        if (!noSimInInstallation && (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this))))
            return true;
        return false;
    }

    public boolean isDebuggable() {
        return mIsDebugMode;
    }

    /**
     * Runs three checks in order and stops at the first failure: a SIM card must be available, a
     * non-empty user name and password must be stored, and setSubscriberId must return true. For
     * example, with a SIM present and a user name stored but an empty password, the app is
     * disabled and setSubscriberId is never called.
     */
    public void refreshApplicationStatus() {
        if (!NetworkManager.getInstance(this).checkSimCardAvailability()) {
            Logger.i(TAG,
                    "Application is not acitve since SIM card not avalaible!");
            mApplicationEnable = false;
        } else {

            String userName = "";
            try {
                userName = SmartMsPreference.getInstance(mContext).getString(
                        "user_name", "");
            } catch (ClassCastException e) {
                // The user name may have been stored as a float
                float testUsername = SmartMsPreference.getInstance(mContext)
                        .getFloat("user_name", 0);
                // A float below 1 counts as no user name; otherwise its text form is used, so
                // 12345.0f becomes "12345.0".
                if (testUsername < 1)
                    userName = "";
                else
                    userName = Float.toString(testUsername);

                // The converted value is written back under the same key as a string.
                SmartMsPreference.getInstance(mContext).putString(
                        "user_name", userName);

            }

            String password = SmartMsPreference.getInstance(mContext)
                    .getString("user_pwd", "");
            if (StringUtil.isEmpty(userName) || StringUtil.isEmpty(password)) {
                Logger.i(TAG,
                        "Application is not acitve since userName / Password is empty!");
                mApplicationEnable = false;
            } else {
                if (!NetworkManager.getInstance(this).setSubscriberId()) {
                    Logger.i(TAG,
                            "Application is not active since subscriber device id changed!");

                    mApplicationEnable = false;
                } else {
                    mApplicationEnable = true;
                }
            }

        }
    }


    /**
     * Each store is copied only when its preference key holds no path; once a path is stored,
     * later launches skip the copy.
     */
    public void initTLSKeys() {
        // keystore file init
        String localKeyStoreFilePath = SmartMsPreference.getInstance(mContext)
                .getString("tls_key_store", "");
        writeTLSKeys(localKeyStoreFilePath,
                R.raw.smartms_client_keystore,
                "tls_key_store");

        // truststore file init
        String localTrustStoreFilePath = SmartMsPreference.getInstance(mContext)
                .getString("tls_trust_store", "");
        writeTLSKeys(localTrustStoreFilePath,
                R.raw.smartms_client_truststore,
                "tls_trust_store");
    }

    /**
     * When the stored path is empty, copies the raw resource to a file in the files directory
     * named after the resource id, so id 2131623936 gives ".../2131623936.bks", then saves that
     * path under preferenceId. The path is saved only after the whole copy succeeds, so an
     * IOException leaves the preference empty and the next call tries again.
     */
    private void writeTLSKeys(String localStoreFilePath, int rawFileId, String preferenceId) {
        if (StringUtil.isEmpty(localStoreFilePath)) {

            String storePath = this.getFilesDir()
                    .getAbsolutePath()
                    + "/"
                    + rawFileId
                    + ".bks";

            Logger.d("TLS storepath", storePath);

            InputStream storeStream = this.getResources()
                    .openRawResource(rawFileId);
            BufferedInputStream bin = null;
            BufferedOutputStream bout = null;
            try {
                bin = new BufferedInputStream(storeStream);
                bout = new BufferedOutputStream(new FileOutputStream(storePath));
                byte[] buffer = new byte[1024];
                int read;
                // read returns -1 at end of stream; each write passes only the count just read,
                // since the last chunk can be shorter than the 1024-byte buffer.
                while ((read = bin.read(buffer)) != -1) {
                    bout.write(buffer, 0, read);
                }

                SmartMsPreference.getInstance(mContext).putString(
                        preferenceId, storePath);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Each stream is closed in its own try, so a failure closing the input still lets
                // the output be closed, which also flushes its buffered bytes.
                if (bin != null)
                    try {
                        bin.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                if (bout != null)
                    try {
                        bout.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }

        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    /**
     * Built when the class is initialised, apart from onCreate, and shared by every caller of
     * getThreadPool.
     */
    private static final ThreadPool manager = new ThreadPool();

    /**
     * Fixed pool of twice as many threads as there are processors, so four cores give eight
     * threads; further tasks wait in the executor's unbounded queue.
     */
    public static class ThreadPool {

        private ThreadPool() {
            int num = Runtime.getRuntime().availableProcessors();
            this.service = Executors.newFixedThreadPool(num * 2);
        }

        private ExecutorService service;

        /**
         * Returns at once; the runnable runs later on one of the pool threads.
         */
        public void addTask(Runnable runnable) {
            this.service.execute(runnable);
        }
    }

    public static ThreadPool getThreadPool() {
        return manager;
    }

    @Override
    @SuppressLint("NewApi")
    public void onTrimMemory(int level) {
    }

    /**
     * Calls resetCache on each of the six data providers.
     */
    public void resetApplicationCache() {
        ContactDataProvider.getInstance(mContext).resetCache();
        MessageDataProvider.getInstance(mContext).resetCache();
        PhoneDataProvider.getInstance(mContext).resetCache();
        AttachmentDataProvider.getInstance(mContext).resetCache();
        ThreadDataProvider.getInstance(mContext).resetCache();
        MessageDeliveryDataProvider.getInstance(mContext).resetCache();
    }

    /**
     * Does nothing when FileUtil reports no storage location; otherwise deletes the hidden and the
     * visible app folders under that location.
     */
    public void deleteAllFiles() {
        String location = FileUtil.getStorageLocation();
        if (location != null) {
            // delete hidden files
            File mgmHiddenFileFolder = new File(location + File.separator + BaseConstant.APP_HIDE_PATH);
            FileUtil.deleteAllFile(mgmHiddenFileFolder);

            // delete visible files
            File mgmVisibleFileFolder = new File(location + File.separator + BaseConstant.APP_VISIBLE_PATH);
            FileUtil.deleteAllFile(mgmVisibleFileFolder);
        }
    }

    /**
     * Deletes the database, then resets the provider caches, then calls clearAll on the
     * preferences.
     */
    public void resetApplicationData() {
        DatabaseOpenHelper.getInstance(mContext).deleteDatabase(mContext);

        /* Clear caches and preferences */
        resetApplicationCache();
        SmartMsPreference.getInstance(mContext).clearAll();
    }

}
