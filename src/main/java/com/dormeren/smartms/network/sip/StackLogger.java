package com.dormeren.smartms.network.sip;

import android.text.TextUtils;
import android.util.Log;

import com.dormeren.smartms.util.Logger;

import java.util.Properties;

import gov.nist.core.Debug;

/**
 * This class is a Java Application Requester logging class which
 * implements the gov.nist.core.StackLogger interface.
 */
public class StackLogger implements gov.nist.core.StackLogger {

    private static final String TAG = Logger.getTagForClass(StackLogger.class);

    // Line count of log
    private int lineCount;

    // If this is false then we dont log stuff
    private boolean sipLogEnabled = false;

    private int sipLogLevel = 0;

    private boolean buildTimeStampPrinted = false;

    private String buildTimeStamp = null;

    private Properties configurationProperties;

    /**
     * Static, so one call to setSocketClosing affects every StackLogger instance. While it is
     * true, errors, warnings and exceptions are redirected to logDebug and appear only at level 32
     * or above.
     */
    private static boolean isSocketClosing = false;


    public static void setSocketClosing(boolean socketClosing) {
        StackLogger.isSocketClosing = socketClosing;
    }

    /**
     * Never thrown; it is created only to capture the current call stack for logStackTrace().
     */
    private class SipStackTrace extends Exception {

        private static final long serialVersionUID = 1670756022049797460L;

    }

    public StackLogger() {

    }

    /**
     * Disable logging.
     */
    public void disableLogging() {
        this.sipLogEnabled = false;
    }

    /**
     * Enable logging.
     */
    public void enableLogging() {
        this.sipLogEnabled = true;
    }

    /**
     * return the line count
     * 
     * @return line count to this point
     */
    public int getLineCount() {
        return this.lineCount;
    }

    /**
     * Get the name of this logger (the stack logger...)
     * 
     * @return logger name.
     */
    public String getLoggerName() {
        return this.getClass().getName();
    }

    /**
     * Is logger enabled?
     * 
     * @return true if logging is enabled
     */
    public boolean isLoggingEnabled() {

        return this.sipLogEnabled;
    }

    /**
     * Check to see if we are enabled for a given level.
     * 
     * @param logLevel is the level to check for.
     */
    public boolean isLoggingEnabled(int logLevel) {
        // Compares only the numeric level and ignores sipLogEnabled. Higher numbers are more
        // verbose: 4 error, 8 warning, 16 info, 32 debug, 64 trace.
        return logLevel <= this.sipLogLevel;
    }

    /**
     * Writes the debug message to the log.
     * 
     * @param message The message to log
     */
    public void logDebug(String message) {
        if (!this.sipLogEnabled || this.sipLogLevel < TRACE_DEBUG)
            return;
        // Only the debug, trace and stack-trace paths print the one-time build banner.
        printBuildTimeStampIfNeeded();

        countLines(message);
        Logger.d(TAG, message);

    }

    /**
     * Writes the debug message and the exception object to the log.
     *
     * @param message The message to log
     * @param ex The exception object to log
     */
    public void logDebug(String message, Exception ex) {
        if (!this.sipLogEnabled || this.sipLogLevel < TRACE_DEBUG)
            return;
        printBuildTimeStampIfNeeded();

        countLines(message);
        Logger.d(TAG, message, ex);
    }

    /**
     * Writes the error message to the log. Printed only if enabled.
     * 
     * @param message The message to log. Printed only if enabled.
     * 
     */
    public void logError(String message) {
        // Redirecting to logDebug means socket-close errors are dropped unless the level is at
        // least 32.
        if (isSocketClosing) {
            logDebug("Socket is being closed : " + message);
            return;
        }
        if (!this.sipLogEnabled || this.sipLogLevel < TRACE_ERROR)
            return;
       
        this.countLines(message);
        Logger.e(TAG, message);
    }

    /**
     * Writes the error message and the exception object to the log.
     * Printed only if enabled.
     * 
     * @param message The message to log
     * @param ex The exception object to log. Printed only if enabled.
     * 
     */
    public void logError(String message, Exception ex) {
        if (isSocketClosing) {
            // Only ex.getMessage() is kept here and message is discarded, so ex must not be null.
            logDebug("Socket is being closed : " + ex.getMessage());
            return;
        }
        if (!this.sipLogEnabled || this.sipLogLevel < TRACE_ERROR)
            return;
       
        this.countLines(message);
        Logger.e(TAG, message, ex);
    }

    /**
     * Writes the exception object and its stack trace to the log. Printed
     * only if enabled.
     * 
     * @param ex The exception object to log. printed only if enabled.
     */
    public void logException(Throwable ex) {
        String message = ex.getMessage();
        // A message containing "Socket is closed" is demoted even when the static flag is false.
        if (isSocketClosing || (message != null && message.contains("Socket is closed"))) {
            logDebug("Socket is being closed : " + ex.getMessage());
            return;
        }
        // Exceptions ignore sipLogLevel and need only the enabled flag. If the exception has a
        // null message, the header line is skipped but the stack trace is still written.
        if (!this.sipLogEnabled)
            return;
        if (ex.getMessage() != null) {
            this.countLines(ex.getMessage());
            Logger.e(TAG, ex.getClass() + " : " + ex.getMessage());
        }
        logStackTrace(ex);

    }

    /**
     * Writes the fatal error message to the log. These are used when
     * something is so badly broken that we cannot keep proceeding.
     * 
     * @param message The message to log. This is printed only if
     *            enabled.
     */
    public void logFatalError(String message) {
        // Fatal errors ignore sipLogLevel and need only the enabled flag.
        if (!this.sipLogEnabled)
            return;
        this.countLines(message);
        Logger.e(TAG, "Fatal Error : " + message);
    }

    /**
     * Writes the info message to the log. This message is displayed
     * only if logging is enabled.
     * 
     * @param message The message to log. Written out only if
     *            enabled.
     */
    public void logInfo(String message) {

        if (!this.sipLogEnabled || this.sipLogLevel < TRACE_INFO)
            return;
        
        this.countLines(message);
        Logger.i(TAG,message);

    }

    /**
     * Writes a stack trace to the log. The stack trace is displayed only if
     * logging is enabled.
     */
    public void logStackTrace() {
        if (!this.sipLogEnabled || this.sipLogLevel < TRACE_TRACE)
            return;
        Exception ex = new SipStackTrace();
        logStackTrace(ex);
    }

    /**
     * Utility routine ( for debugging ) to print a stack trace if the
     * given level is enabled.
     * 
     * @param level is the stack trace level to check against.
     */
    public void logStackTrace(int level) {
        // Captures the current call stack directly, so only the given level is checked.
        if (this.sipLogEnabled && this.sipLogLevel >= level) {
            this.logStackTrace(new SipStackTrace());
        }
    }

    /**
     * Writes the trace message to the log. This gets written out only
     * if logging is enabled.
     * 
     * @param message The message to log
     *            If logging is enabled.
     */
    public void logTrace(String message) {
        if (!this.sipLogEnabled || this.sipLogLevel < TRACE_TRACE)
            return;
        printBuildTimeStampIfNeeded();

        this.countLines(message);
        Logger.v(TAG, message);

    }

    /**
     * Utility method to log warnings.
     * 
     * @param message to log
     */
    public void logWarning(String message) {
        if (isSocketClosing) {
            logDebug("Socket is being closed : " + message);
            return;
        }
        if (!this.sipLogEnabled || this.sipLogLevel < TRACE_WARN)
            return;

        this.countLines(message);
        Logger.w(TAG, message);
    }

    /**
     * Performs no enabled or level check of its own, so callers must gate it.
     */
    private void logStackTrace(Throwable ex) {
        
        String stackTrace = Log.getStackTraceString(ex);
        printBuildTimeStampIfNeeded();
        countLines(stackTrace);
        Logger.v(TAG, stackTrace);
    }

    /**
     * Set build timestamp. This can be used by the implementation of this
     * interface for information purposes saying when this was built.
     * 
     * @param buildTimeStamp String containing the build time stamp.
     */
    public void setBuildTimeStamp(String buildTimeStamp) {
        this.buildTimeStamp = buildTimeStamp;

    }

    /**
     * Set the stack properties. These stack properties should be used to
     * configure the logging level and logging stream parameters.
     * 
     * @param stackProperties set the stack properties
     */
    public void setStackProperties(Properties stackProperties) {
        configurationProperties = stackProperties;
        // A missing property leaves the level and the enabled flag unchanged.
        String tracelevelString = stackProperties.getProperty("gov.nist.javax.sip.TRACE_LEVEL");
        Logger.i(TAG, "Log level : " + tracelevelString);
        if (tracelevelString != null) {
            int tracelevel;
            // Names map to fixed numbers, and anything else is parsed as an integer. For example,
            // "WARNING" gives 8, which enables error and warning output. A non-numeric unknown
            // name throws NumberFormatException.
            if (tracelevelString.equals("TRACE"))
                tracelevel = TRACE_TRACE;
            else if (tracelevelString.equals("DEBUG"))
                tracelevel = TRACE_DEBUG;
            else if (tracelevelString.equals("INFO"))
                tracelevel = TRACE_INFO;
            else if (tracelevelString.equals("WARNING"))
                tracelevel = TRACE_WARN;
            else if (tracelevelString.equals("ERROR"))
                tracelevel = TRACE_ERROR;
            else if (tracelevelString.equals("NONE") || tracelevelString.equals("OFF"))
                tracelevel = TRACE_NONE;
            else
                tracelevel = Integer.parseInt(tracelevelString);

            // for debugging Application Requester.
            if (tracelevel >= TRACE_DEBUG) {
                // Global static state that stays set even if a later call lowers the level.
                Debug.debug = true;
                Debug.setStackLogger(this);

            }
            
            // Enable logging
            this.sipLogLevel = tracelevel;
            // Only ever switches logging on. A level of 0 does not disable a logger that was
            // already enabled.
            if (this.sipLogLevel > 0) {
                this.sipLogEnabled = true;
            }
        }

    }

    private void printBuildTimeStampIfNeeded() {
        // Prints at most once per instance, and also dumps the whole configuration Properties
        // object.
        if (this.buildTimeStamp != null && !this.buildTimeStampPrinted) {
            this.buildTimeStampPrinted = true;
            Logger.d(TAG, "BUILD TIMESTAMP = " + this.buildTimeStamp);
            Logger.d(TAG, "Config Propeties = " + this.configurationProperties);
        }
    }

    private void countLines(String message) {
        // Counts only '\n' characters, so a single-line message adds 0 and "a\nb" adds 1.
        if (message == null || TextUtils.isEmpty(message))  return;
        char[] chars = message.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\n')
                this.lineCount++;
        }
    }
}
