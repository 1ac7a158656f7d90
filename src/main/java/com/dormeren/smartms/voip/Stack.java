package com.dormeren.smartms.voip;

import android.content.Context;

import java.util.Map;

/**
 * Java side of the native VoIP stack. Each instance calls native init on construction and native
 * destroy when finalized.
 */
public class Stack {
    private static final String TAG = "VOIP";

    /**
     * Values passed to setLogLevel. VRB through ERR run 0 to 5, and NO stands apart at 99.
     */
    public static final int LOG_LEVEL_VRB = 0;
    public static final int LOG_LEVEL_DBG = 1;
    public static final int LOG_LEVEL_NET = 2;
    public static final int LOG_LEVEL_IFO = 3;
    public static final int LOG_LEVEL_WNG = 4;
    public static final int LOG_LEVEL_ERR = 5;
    public static final int LOG_LEVEL_NO = 99;

    /**
     * Hint values accepted by stop(int).
     */
    public static final int STOP_DISCONNECTION = 0;
    public static final int STOP_HANGUP = 1;
    public static final int STOP_CANCEL = 2;

    private long handle = 0;
    /**
     * Shared by all instances and static methods. It stays null until setApplicationContext is
     * called, and the last call wins.
     */
    private static Context applicationContext = null;

    static {
	// Runs before any native method of this class can be bound. If the library cannot be loaded,
	// class initialization fails and no Stack can be used.
	System.loadLibrary("SwSmartmsVoip");
    }

    public static void setApplicationContext(Context context) {
	applicationContext = context;
    }

    public static Context getApplicationContext() {
	return applicationContext;
    }

    public Stack() {
	// Native setup runs on every construction, before any other method can be called on the
	// instance.
	init();
    }

    /**
     * The JVM runs finalize at most once per object, only once the object is unreachable, with no
     * timing guarantee. destroy is therefore not tied to stop() or to leaving a session.
     */
    @Override
    public void finalize() throws Throwable {
	// Native teardown comes before super.finalize.
	destroy();
	super.finalize();
    }

    public boolean start() {
	// Delegates to the native overload with a null Configuration.
	return start((Configuration) null);
    }

    public boolean inviteNewParticipants(String to) {
	// Delegates with a null conf type.
	return inviteNewParticipants(to, null);
    }

    /**
     * Applies entries one by one, in the map's iteration order, through a static native setter, so
     * it is not tied to any instance. An empty map changes nothing, and a null map throws
     * NullPointerException.
     */
    public static void setGlobalConfiguration(Map<String, String> config) {
	for (Map.Entry<String, String> entry : config.entrySet()) {
	    String key = entry.getKey();
	    String value = entry.getValue();

	    setConfigurationValue(key, value);
	}
    }

    /**
     * This will set the User-Agent HTTP header
     * 
     * @param prefix
     *            The UA prefix
     * @return true if successful
     */
    public static native boolean setUserAgentPrefix(String prefix);

    /**
     * Send a notification to the stack so it can react to network status
     * changes.
     * 
     * @param networkAvailable
     *            true if the network is available
     * @return true if successful
     */
    public native boolean notifyNetworkStatus(boolean networkAvailable);

    /**
     * Set the local ID.
     * 
     * @param id
     *            The local ID
     * @return true if successful
     */
    public native boolean setLocalId(String id);

    /**
     * Get the current local ID.
     * 
     * @return The local ID string
     */
    public native String getLocalId();

    /**
     * Set the JNI stack log level.
     * 
     * @param level
     *            One of the Stack.LOG_LEVEL_* constants
     * @return true if successful
     */
    public static native boolean setLogLevel(int level);

    private native void init();

    private native void destroy();

    /**
     * Register an event handler to get informed when stack state changes.
     * 
     * @param handler
     *            An object implementing StackEventHandlerInterface
     * @return true if successful
     */
    public native boolean setEventHandler(StackEventHandlerInterface handler);

    /**
     * Unregister the event handler.
     * 
     * @return true if successful
     */
    public native boolean clearEventHandler();

    /**
     * Start the stack.
     * 
     * @param configuration
     *            A valid Configuration object
     * @return true if successful
     */
    public native boolean start(Configuration configuration);

    private static native void setConfigurationValue(String key, String value);

    /**
     * Stop the stack.
     * 
     * @param hint
     *            A hint to control the disconnection process. One of
     *            Stack.STOP_* constants
     * @return true if successful
     */
    public native boolean stop(int hint);

    /**
     * Test if stack is running. This is just an indication that the stack is in
     * the running state. Use isSessionAlive to test the current session.
     * 
     * @return true if running
     */
    public native boolean isRunning();

    /**
     * Test if the current session is alive.
     * 
     * @param configuration
     *            The Configuration object to check from
     * @return true if the current session is alive
     */
    public native boolean isSessionAlive(Configuration configuration);

    /**
     * Tells the stack to invite new participants into the established
     * session.
     * 
     * @param to
     *            The MSISDNs to invite
     * @param type
     *            The conf type
     * @return true if successful
     */
    public native boolean inviteNewParticipants(String to, String type);

    /**
     * Get the current mute state.
     * 
     * @return true if muted
     */
    public native boolean isMuted();

    /**
     * Mute the microphone.
     * 
     * @return true if ok
     */
    public native boolean mute();

    /**
     * Unmute the microphone.
     * 
     * @return true if ok
     */
    public native boolean unmute();

    /**
     * Get current hold state.
     * 
     * @return true if on hold
     */
    public native boolean isOnHold();

    /**
     * Put the current session on hold. Use resume to leave hold state.
     * 
     * @return true if ok
     */
    public native boolean putOnHold();

    /**
     * Leave hold state.
     * 
     * @return true if ok
     */
    public native boolean resume();

    /**
     * Request PTT media burst.
     * 
     * @return true if ok
     */
    public native boolean requestMediaBurst();

    /**
     * Release PTT media burst.
     * 
     * @return true if ok
     */
    public native boolean releaseMediaBurst();

    /**
     * Get the current session ID.
     * 
     * @return The session ID
     */
    public native String getSessionId();

    /**
     * Get the group ID of the last known group.
     * 
     * @return The group ID
     */
    public native String getGroupId();

    /**
     * Get the current group ID.
     * 
     * @return The group ID
     */
    public native String getCurrentGroupId();

    /**
     * Get the previous group before current.
     * 
     * @return The group ID
     */
    public native String getPreviousGroupId();

    /**
     * Get the current conf type.
     * 
     * @return The conf type
     */
    public native String getCurrentType();

    /**
     * Get the conf type of the last known group.
     * 
     * @return The conf type
     */
    public native String getType();

    /**
     * Get the previous conf type before current.
     * 
     * @return The previous conf type
     */
    public native String getPreviousType();

    /**
     * Get the requested media type.
     * 
     * @return The requested media type
     */
    public native String getMedia();

    /**
     * Get the current outgoing participant SW URI.
     * 
     * @return The current outgoing participant SW value
     */
    public native String getSwOut();

    /**
     * Get the incoming participant SW URI.
     * 
     * @return The incoming participant SW value
     */
    public native String getSwTo();

    /**
     * Get the current QOS (quality of service) indicator.
     * 
     * @return The QOS indicator
     */
    public native int getQosIndicator();
}
