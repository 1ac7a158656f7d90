package com.dormeren.smartms.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.dormeren.smartms.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The present class is used by default for the initialisation of the APIs logs
 */
public class Logger {

    /**
     * Enumeration to customize, on a global scale, trace level.
     * <p>
     * IMPORTANT remark : These log traces are only printed in case of activated
     * logs. The
     * log activation is realised at application level using a string resource
     * (R.string.application_log_level), which also sets the log level
     * (Trace/debug/info/....)
     * </p>
     */
    public enum LogLevel {
        /** Very fine-grained log message */
        TRACE("TRACE", 64),
        /** Used for messages helpful to debugging */
        DEBUG("DEBUG", 32),
        /** Used for messages reporting everyday operations */
        INFO("INFO", 16),
        /**
         * Used for messages reporting issues that does not prevent normal
         * working of the application
         */
        WARNING("WARNING", 8),
        /** Used for messages reporting issues that may prevent the application to work properly */
        ERROR("ERROR", 4),
        /** NO LOG at all */
        NONE("NONE", 0);

        private String mName;
        /**
         * A higher index means more verbose. A message is emitted only when the configured index
         * is at least the message's index. With INFO (16) configured, WARNING (8) and ERROR (4)
         * pass, while DEBUG (32) and TRACE (64) are dropped. NONE (0) disables everything.
         */
        private int    mIndex;

        /**
         * Constructor
         *
         * @param name The literal value
         * @param index A numeric value
         */
        LogLevel(String name, int index) {
            this.mName = name;
            this.mIndex = index;
        }

        /**
         * Return literal value
         *
         * @return The literal value
         */
        public String getName() {
            return this.mName;
        }

        /**
         * Return numeric value
         *
         * @return A numeric value
         */
        public int getIndex() {
            return this.mIndex;
        }
    }

    /**
     * Nothing is logged until initialize reads a recognised level from the resources.
     */
    private static final LogLevel DEFAULT_LOG_LEVEL = LogLevel.NONE;

    private static boolean        mLogEnabled       = false;
    private static LogLevel       mLogLevel         = DEFAULT_LOG_LEVEL;
    private static String         TAG;

    /********************** WRITE IN FILE PART ***********************************/
    private static final String LOG_DATA_UNKNOWN     = "UNKNOWN";

    /**
     * These stage codes are matched by the switch in each logging method. There, case DEBUG refers
     * to this int, not to LogLevel.DEBUG.
     */
    private static final int   DEVELOP               = 0;
    private static final int   DEBUG                 = 1;
    private static final int   BETA                  = 2;
    private static final int   RELEASE               = 3;

    private static Context     mContext;

    /**
     * DEVELOP and DEBUG send to logcat only. BETA appends to the file and then to logcat. RELEASE
     * and any other value drop the message. This class never assigns this field, so it stays
     * DEVELOP.
     */
    private static int         currentStage          = DEVELOP;
    private static File        file;
    private static String      APP_NAME;
    private static String      pattern               = "yyyy-MM-dd HH:mm:ss";

    private static String      path;
    private static final String LOG_STRING_SEPARATOR = "|";

    private static FileOutputStream mOutputStream;

    /**
     * Set only once a context is available. Until then every logging call retries initialize.
     */
    private static boolean     mInitialized          = false;

    public static void setContext(Context context) {
        // Only the first context is kept; later calls are ignored.
        if (Logger.mContext == null) Logger.mContext = context;
    }

    /**
     * Initialize Logger in order to determine on a global scale how the log
     * traces will be printed in logcat
     */
    public static void initialize() {
        if (!mInitialized) {
            // Without a context nothing is read and mInitialized stays false, so the next call
            // tries again and prints this error each time.
            if (Logger.mContext == null) {
                Log.e("Logger", "Context not initialized yet");
            } else {
                String logLevel = Logger.mContext.getResources().getString(
                        R.string.application_log_level);
                // If initialize runs before setContext, APP_NAME stays null and tags built
                // meanwhile start with "null|". Static TAG fields of other classes are built when
                // those classes load, so setContext has to come first for them to carry the name.
                APP_NAME = Logger.mContext.getResources().getString(R.string.app_name);
                if (logLevel != null) {
                    LogLevel level;
                    // Specific log level
                    if (logLevel.equals("TRACE")) {
                        level = LogLevel.TRACE;
                    } else if (logLevel.equals("DEBUG")) {
                        level = LogLevel.DEBUG;
                    } else if (logLevel.equals("INFO")) {
                        level = LogLevel.INFO;
                    } else if (logLevel.equals("WARNING")) {
                        level = LogLevel.WARNING;
                    } else if (logLevel.equals("ERROR")) {
                        level = LogLevel.ERROR;
                    } else {
                        // Any other value, including "NONE", maps to NONE and leaves logging
                        // disabled.
                        level = DEFAULT_LOG_LEVEL;
                    }
                    Logger.mLogLevel = level;

                    // If log level different from "NONE" enable logging
                    if (Logger.mLogLevel.getIndex() > 0) Logger.mLogEnabled = true;

                }

                // Open log file on the external storage
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    // Storage is checked only here. If it is not mounted now, no stream is opened
                    // and file logging stays off for the process.
                    File sdDir = Environment.getExternalStorageDirectory();
                    // Build the log folder
                    path = sdDir.getAbsolutePath() + "/mgm/";
                    File pathDir = new File(path);
                    if (!pathDir.exists()) pathDir.mkdirs();

                    file = new File(new File(path), "log.txt");
                    Log.i("SDCAEDTAG", file.getPath());
                    try {
                        // Append mode keeps earlier content of log.txt, and this single stream is
                        // shared by all later writes. On failure mOutputStream stays null.
                        mOutputStream = new FileOutputStream(file, true);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                // Set even when the file could not be opened, so opening is never retried.
                mInitialized = true;

                // Tag used by the logger itself
                TAG = getTagForClass(Logger.class);
            }
        }
    }

    /**
     * Return the tag used for logcat, it display common tag and class name
     *
     * @param c The class name
     * @return The tag
     */
    public static String getTagForClass(Class<?> c) {
        // Initializing first gives APP_NAME its value. The tag has the form "<app name>|<simple
        // class name>". A null class is rejected only after initialization.
        if (!mInitialized) initialize();
        if (c == null) throw new RuntimeException("Class is null");
        StringBuilder tag = new StringBuilder();
        tag.append(APP_NAME).append(LOG_STRING_SEPARATOR).append(c.getSimpleName());
        return tag.toString();
    }

    /**
     * Detect the class and the method that called this method
     *
     * @return The class name and the method name
     */
    public static String getCallerClassAndMethod() {
        try {
            // The exception exists only to capture the stack. Index 0 is this method and 1 its
            // caller, so index 2 names the method that called the caller.
            throw new Exception("Who called me?");
        } catch (Exception e) {
            StringBuilder caller = new StringBuilder();
            caller.append(e.getStackTrace()[2].getClassName());
            caller.append(".");
            caller.append(e.getStackTrace()[2].getMethodName());
            return caller.toString();
        }
    }

    /**
     * Return True if log enabled, False if log disabled
     *
     * @return boolean
     */
    public static boolean isLoggingEnabled() {
        return Logger.mLogEnabled;
    }

    /**
     * Return the log level
     *
     * @return LogLevel
     * @see com.dormeren.smartms.util.Logger.LogLevel
     */
    public static LogLevel getLevel() {
        return Logger.mLogLevel;
    }

    /**
     * Indicate if logs are enabled for the value
     *
     * @param level
     * @return True if log enabled, False if log disabled
     */
    public static boolean isEnabledAboveLevel(LogLevel level) {
        // Compares in the same direction as the logging methods: true when the given index is
        // at most the configured one. With INFO (16) configured, DEBUG (32) gives false and
        // WARNING (8) gives true. It does not initialize, so before initialization it returns
        // false.
        return isLoggingEnabled() && level != null
                && level.getIndex() <= Logger.mLogLevel.getIndex();
    }

    /***********************************************
     * Logger functions for Info level
     *************************************************/

    /**
     * Send INFO logs to logcat
     *
     * @param tag The tag
     * @param msg The message
     * @param tr The throwable (can be null)
     */
    public static void i(String tag, String msg, Throwable tr) {
        // An empty message returns before initialization, so it never triggers initialize.
        if (StringUtil.isEmpty(msg)) { return; }
        if (!mInitialized) {
            initialize();
        }

        // Check if user may log
        if (!mLogEnabled || Logger.mLogLevel.getIndex() < LogLevel.INFO.getIndex()) { return; }

        // Write in the log file at beta stage, log nothing at release stage
        switch (Logger.currentStage) {
            case DEVELOP:
            case DEBUG:
                break;
            case BETA:
                // In BETA the line is written to the file first and is then still sent to logcat.
                logToFile(LogLevel.INFO, tag, msg, tr);
                break;
            case RELEASE:
            default:
                return;
        }

        if (tr != null) {
            Log.i(tag, msg, tr);
        } else {
            Log.i(tag, msg);
        }
    }

    /**
     * Send INFO logs to logcat
     *
     * @param tag The tag
     * @param msg The message
     */
    public static void i(String tag, String msg) {
        if (StringUtil.isEmpty(msg)) { return; }
        i(tag, msg, null);
    }

    /**
     * Send DEBUG logs to logcat
     *
     * @param tag The tag
     * @param msg The message
     * @param tr The throwable (can be null)
     */
    public static void d(String tag, String msg, Throwable tr) {
        if (StringUtil.isEmpty(msg)) { return; }
        if (!mInitialized) {
            initialize();
        }

        // Check if user may log
        if (!mLogEnabled || Logger.mLogLevel.getIndex() < LogLevel.DEBUG.getIndex()) { return; }

        // Write in the log file at beta stage, log nothing at release stage
        switch (Logger.currentStage) {
            case DEVELOP:
            case DEBUG:
                break;
            case BETA:
                logToFile(LogLevel.DEBUG, tag, msg, tr);
                break;
            case RELEASE:
            default:
                return;
        }

        if (tr != null) {
            Log.d(tag, msg, tr);
        } else {
            Log.d(tag, msg);
        }
    }

    /**
     * Send DEBUG logs to logcat
     *
     * @param tag The tag
     * @param msg The message
     */
    public static void d(String tag, String msg) {
        if (StringUtil.isEmpty(msg)) { return; }
        d(tag, msg, null);
    }

    /**
     * Send WARNING logs to logcat
     *
     * @param tag The tag
     * @param msg The message
     * @param tr The throwable (can be null)
     */
    public static void w(String tag, String msg, Throwable tr) {
        if (StringUtil.isEmpty(msg)) { return; }
        if (!mInitialized) {
            initialize();
        }

        // Check if user may log
        if (!mLogEnabled || Logger.mLogLevel.getIndex() < LogLevel.WARNING.getIndex()) { return; }

        // Write in the log file at beta stage, log nothing at release stage
        switch (Logger.currentStage) {
            case DEVELOP:
            case DEBUG:
                break;
            case BETA:
                logToFile(LogLevel.WARNING, tag, msg, tr);
                break;
            case RELEASE:
            default:
                return;
        }

        if (tr != null) {
            Log.w(tag, msg, tr);
        } else {
            Log.w(tag, msg);
        }
    }

    /**
     * Send WARNING logs to logcat
     *
     * @param tag The tag
     * @param msg The message
     */
    public static void w(String tag, String msg) {
        if (StringUtil.isEmpty(msg)) { return; }
        w(tag, msg, null);
    }

    /**
     * Send TRACE logs to logcat
     *
     * @param tag The tag
     * @param msg The message
     * @param tr The throwable (can be null)
     */
    public static void v(String tag, String msg, Throwable tr) {
        if (StringUtil.isEmpty(msg)) { return; }
        if (!mInitialized) {
            initialize();
        }

        // Check if user may log
        if (!mLogEnabled || Logger.mLogLevel.getIndex() < LogLevel.TRACE.getIndex()) { return; }

        // Write in the log file at beta stage, log nothing at release stage
        switch (Logger.currentStage) {
            case DEVELOP:
            case DEBUG:
                break;
            case BETA:
                logToFile(LogLevel.TRACE, tag, msg, tr);
                break;
            case RELEASE:
            default:
                return;
        }

        if (tr != null) {
            Log.v(tag, msg, tr);
        } else {
            Log.v(tag, msg);
        }
    }

    /**
     * Send TRACE logs to logcat
     *
     * @param tag The tag
     * @param msg The message
     */
    public static void v(String tag, String msg) {
        if (StringUtil.isEmpty(msg)) { return; }
        v(tag, msg, null);
    }

    /**
     * Send ERROR logs to logcat
     *
     * @param tag The tag
     * @param msg The message
     * @param tr The throwable (can be null)
     */
    public static void e(String tag, String msg, Throwable tr) {
        if (StringUtil.isEmpty(msg)) { return; }
        if (!mInitialized) {
            initialize();
        }

        // Check if user may log
        if (!mLogEnabled || Logger.mLogLevel.getIndex() < LogLevel.ERROR.getIndex()) { return; }
        switch (Logger.currentStage) {
            case DEVELOP:
            case DEBUG:
                break;
            case BETA:
                logToFile(LogLevel.ERROR, tag, msg, tr);
                break;
            case RELEASE:
            default:
                return;

        }

        if (tr != null) {
            Log.e(tag, msg, tr);
        } else {
            Log.e(tag, msg);
        }

    }

    /**
     * Send ERROR logs to logcat
     *
     * @param tag The tag
     * @param msg The message
     */
    public static void e(String tag, String msg) {
        if (StringUtil.isEmpty(msg)) { return; }
        e(tag, msg, null);
    }

    /**
     * Send WTF logs to logcat
     *
     * @param tag The tag
     * @param msg The message
     */
    public static void wtf(String tag, String msg) {
        if (StringUtil.isEmpty(msg)) { return; }
        wtf(tag, msg, null);
    }

    /**
     * Send WTF logs to logcat
     *
     * @param tag The tag
     * @param msg The message
     * @param tr The throwable (can be null)
     */
    public static void wtf(String tag, String msg, Throwable tr) {
        // Gated by the ERROR threshold.
        if (StringUtil.isEmpty(msg)) { return; }
        if (!mInitialized) {
            initialize();
        }

        // Check if user may log
        if (!mLogEnabled || Logger.mLogLevel.getIndex() < LogLevel.ERROR.getIndex()) { return; }

        // Write in the log file at beta stage, log nothing at release stage
        switch (Logger.currentStage) {
            case DEVELOP:
            case DEBUG:
                break;
            case BETA:
                // Written to the file labelled ERROR.
                logToFile(LogLevel.ERROR, tag, msg, tr);
                break;
            case RELEASE:
            default:
                return;
        }

        if (tr != null) {
            Log.wtf(tag, msg, tr);
        } else {
            Log.wtf(tag, msg);
        }
    }

    /***********************************************
     * Logger writer function
     *************************************************/

    /**
     * Write the logs in file
     *
     * @param level The level
     * @param tag The tag
     * @param msg The message
     * @param tr The throwable
     */
    private static void logToFile(LogLevel level, String tag, String msg, Throwable tr) {
        // A null level or tag is written as UNKNOWN and a null message as empty, so every line has
        // all its fields.
        String levelName = LOG_DATA_UNKNOWN;
        if (level != null) levelName = level.getName();
        String tagName = LOG_DATA_UNKNOWN;
        if (tag != null) tagName = tag;
        String message = "";
        if (msg != null) message = msg;

        Date date = new Date();
        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe,
        // between threads logging at once. Locale.US keeps the digits ASCII whatever the device
        // locale.
        SimpleDateFormat formater = new SimpleDateFormat(pattern, Locale.US);
        String datetime = formater.format(date);

        // Checked on every write. While storage is unmounted the line is dropped with no logcat
        // note.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (mOutputStream != null) {
                try {
                    // Line layout is time|LEVEL|pid|tag|message, then the stack trace if any, then
                    // CRLF. The tag from getTagForClass already contains "|", e.g. "yyyy-MM-dd
                    // HH:mm:ss|DEBUG|1234|App|JsonUtil|text". getBytes uses the platform default
                    // charset.
                    mOutputStream.write((datetime + LOG_STRING_SEPARATOR).getBytes());
                    mOutputStream.write((levelName + LOG_STRING_SEPARATOR).getBytes());
                    int pId = android.os.Process.myPid();
                    mOutputStream.write((pId + LOG_STRING_SEPARATOR).getBytes());
                    mOutputStream.write((tagName + LOG_STRING_SEPARATOR).getBytes());
                    mOutputStream.write(message.getBytes());
                    if (tr != null) {
                        // Left unclosed because closing a PrintStream also closes mOutputStream.
                        // The trace follows the message with no separator.
                        PrintStream printStream = new PrintStream(mOutputStream);
                        tr.printStackTrace(printStream);
                    }
                    mOutputStream.write(("\r\n").getBytes());
                    mOutputStream.flush();
                } catch (IOException e) {
                    // A failed write may leave a partial line in the file; the failure only shows
                    // in logcat.
                    Log.i(TAG, "file is null");
                }
            } else {
                Log.i(TAG, "file is null");
            }
        }
    }

    /**
     * Print device information in log
     */
    public static void printDeviceInformation() {
        // Output goes through Logger.i, so it appears only at INFO or a more verbose level and
        // follows the same stage rules.
        if (!mInitialized) {
            initialize();
        }

        final String OS_VERSION = "\n OS Version: " + System.getProperty("os.version") + "("
                + Build.VERSION.INCREMENTAL + ")";
        final String OS_API_LEVEL = "\n OS API Level: " + Build.VERSION.SDK_INT;
        final String OS_RELEASE = " (" + Build.VERSION.RELEASE + " | "
                + Build.VERSION.CODENAME + ")";
        final String DEVICE = "\n Device: " + Build.DEVICE;
        final String MODEL_AND_PRODUCT = "\n Model (and Product): " + Build.MODEL
                + " (" + Build.PRODUCT + ")";

        Logger.i(TAG, "-- Device info --------" + OS_VERSION + OS_API_LEVEL + OS_RELEASE + DEVICE
                + MODEL_AND_PRODUCT);
    }

    /************************** GETTERS/SETTERS ******************************/

    /**
     * To know if another logger level is compatible with the current one
     *
     * @param logLevel The level
     * @return Boolean
     */
    public static boolean isLevelEqualOrGreaterThan(LogLevel logLevel) {
        // Null is rejected before initialization is attempted.
        if (logLevel == null) throw new IllegalArgumentException("level is mandatory");

        if (!mInitialized) {
            initialize();
        }

        // True when the configured level is at least as verbose as the one passed. DEBUG (32)
        // configured with INFO (16) passed gives true; ERROR (4) configured gives false.
        return Logger.mLogLevel.getIndex() >= logLevel.getIndex();
    }
}
