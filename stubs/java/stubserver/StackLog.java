// Logger of the stand-in server's SIP stack: errors to stderr, the rest dropped.
package stubserver;

import java.util.Properties;

import gov.nist.core.StackLogger;

public class StackLog implements StackLogger {

    public StackLog() {
    }

    @Override public void logStackTrace() { }
    @Override public void logStackTrace(int traceLevel) { }
    @Override public int getLineCount() { return 0; }
    @Override public void logException(Throwable ex) { System.err.println("stubserver SIP: " + ex); }
    @Override public void logDebug(String message) { }
    @Override public void logDebug(String message, Exception ex) { }
    @Override public void logTrace(String message) { }
    @Override public void logFatalError(String message) { System.err.println("stubserver SIP: " + message); }
    @Override public void logError(String message) { System.err.println("stubserver SIP: " + message); }
    @Override public boolean isLoggingEnabled() { return true; }
    /**
     * Only levels numbered at or below TRACE_ERROR count as enabled, though isLoggingEnabled()
     * says true; only error, fatal and exception messages print.
     */
    @Override public boolean isLoggingEnabled(int logLevel) { return logLevel <= TRACE_ERROR; }
    @Override public void logError(String message, Exception ex) { System.err.println("stubserver SIP: " + message + " " + ex); }
    @Override public void logWarning(String message) { }
    @Override public void logInfo(String message) { }
    @Override public void disableLogging() { }
    @Override public void enableLogging() { }
    @Override public void setBuildTimeStamp(String buildTimeStamp) { }
    @Override public void setStackProperties(Properties stackProperties) { }
    @Override public String getLoggerName() { return "stubserver"; }
}
