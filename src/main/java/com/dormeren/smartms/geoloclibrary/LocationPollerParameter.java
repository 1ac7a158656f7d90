package com.dormeren.smartms.geoloclibrary;

import android.os.Bundle;

/**
 *         This class represent the main object to set parameters need in
 *         fulfilling a geolocation calls.
 */
public class LocationPollerParameter {

    /**
     * Prefix shared by every extra key. All keys are read from the extras of the intent sent to
     * LocationPoller.
     */
    static final String KEY = "com.dormeren.smartms.geoloclibrary.";

    /**
     * The TIMEOUT_KEY key contain the number of milliseconds after which a
     * location update request should timeout if a location is not retrieved,
     * The default is 60000 (60s)
     */
	static final String TIMEOUT_KEY = KEY + "EXTRA_TIMEOUT";
    /**
     * Recommended value for allowing a poll to progress for.
     */
    private static final int DEFAULT_TIMEOUT = 60 * 1000; // 60s

    /**
     * The TRACKING_MODE_KEY key contain a String describing the criteria for
     * why a poll has been scheduled.
     */
    static final String TRACKING_MODE_KEY = KEY + "EXTRA_TRACKING_MODE";

    /**
     * The RECEIVER_CLASS_NAME_KEY key contain the the name of receiver that
     * should be called upon completion of the location request.
     */
    static final String RECEIVER_CLASS_NAME_KEY = KEY + "EXTRA_RECEIVER_CLASS_NAME";
    private static final String FALLBACK_RECEIVER_CLASS_NAME = "com.dormeren.smartms.service.receiver.LocationReceiver";

    /**
     * The DESIRED_GEOLOCATION_ACCURACY_KEY key contain the number of meter to
     * accept as a good GPS location. The default is 10meter.
     */
    static final String DESIRED_GEOLOCATION_ACCURACY_KEY = KEY + "EXTRA_DESIRED_GEOLOCATION_ACCURACY";
    /**
     * Accuracy is in meters. The field is not final, so changing it changes the default for every
     * request that lacks the key.
     */
    public static long DEFAULT_GEOLOCATION_ACCURACY = 10;
    /**
     * A fix counts as acceptable when its accuracy exceeds the desired value by at most this many
     * meters. With the default 10, fixes up to 210 m pass.
     */
    public static final double MAX_DELTA_ACCURACY = 200;

    /**
     * The NEED_ADDRESS_KEY key contain a value to indicate wether or not an
     * address is required with the location, the default is false.
     */
    static final String NEED_ADDRESS_KEY = KEY + "EXTRA_NEED_ADDRESS_KEY";
  

    /**
     * The LOGING_MODE_KEY key contain a value to indicate wether or not
     * logging is enabled, the default is false.
     */
    public static final String LOGING_MODE_KEY = KEY + "EXTRA_LOGGING_MODE";

    /**
     * This Key is used internally in stopping geolocation mecanisem.
     * 
     */
    public static final String STOP_FETCHING_KEY = KEY
            + "STOP_FETCHING_KEY";

    /**
     * Getters and setters read and write this same Bundle directly, and nothing is copied here.
     */
    private Bundle bundle;

    /**
     * Constructor responsible to create LocationParameter object.
     * 
     * @param bundle
     *            to load geolocation parameters, loaded from the
     *            LocationPoller intent.
     */
    public LocationPollerParameter(Bundle bundle) {

    	// A null bundle makes every getter and setter throw NullPointerException.
    	this.bundle = bundle;
    }


    /**
     * Return the current time out value.
     */
    public long getTimeout() {
        // 60000 ms applies when the key is absent.
        return bundle.getLong(TIMEOUT_KEY, DEFAULT_TIMEOUT);
    }

    /**
     * Modify the default time out value.
     * 
     * @param timeOut
     */
    public void setTimeout(long timeOut) {
        this.bundle.putLong(TIMEOUT_KEY, timeOut);
    }

    /**
     * @return TrakingMode current used tracking mode.
     */
    public String getTrakingMode() {
        // Returns null when no tracking mode was set.
        return bundle.getString(TRACKING_MODE_KEY);
    }

    /**
     * Modify default Traking mode.
     * 
     * @param trakingMode
     *            : traking mode identifier
     */
    public void setTrakingMode(String trakingMode) {
        this.bundle.putString(TRACKING_MODE_KEY, trakingMode);
    }

    /**
     * @return the current class name of the receiver that shoud be called upon
     *         completion of the geolocation call.
     */
    public String getReceiverClassName() {
        // There is no default here, so this returns null when the key is absent.
        return bundle.getString(RECEIVER_CLASS_NAME_KEY);
    }

    /**
     * Modify the class name of a geolocation receiver broadcast.
     * 
     * @param receiverClassName
     *            : geolocation receiver class name
     */
    public void setReceiverClassName(String receiverClassName) {
        this.bundle.putString(RECEIVER_CLASS_NAME_KEY, receiverClassName);
    }

    /**
     * return a desired accuracy of a geolocation request.
     */
    public long getDesiredGeolocAccuracy() {

        // 10 m applies when the key is absent.
        return bundle.getLong(DESIRED_GEOLOCATION_ACCURACY_KEY,
                DEFAULT_GEOLOCATION_ACCURACY);
    }

    /**
     * Modify the desired accuracy of a geolocation request.
     * 
     * @param desiredGeolocAccuracy
     *            : desired accuracy of a geolocation request.
     */
    public void setDesiredGeolocAccuracy(long desiredGeolocAccuracy) {
        this.bundle.putLong(DESIRED_GEOLOCATION_ACCURACY_KEY,
                desiredGeolocAccuracy);
    }

    /**
     * @return wether or not an address is reguired associated with the
     *         location.
     */
    public boolean isAddressNeeded() {
        // false when the key is absent.
        return bundle.getBoolean(NEED_ADDRESS_KEY, false);
    }

    /**
     * set loggin mode enabled or not
     * 
     * @param enabled value to set
     */
    public void setLoggingEnabled(boolean enabled) {
        // LocationPoller applies this flag process-wide on every request it receives.
        this.bundle.putBoolean(LOGING_MODE_KEY, enabled);
    }

    /**
     * return loggin mode enabled or not
     */
    public boolean isLoggingEnabled() {
        return  bundle.getBoolean(LOGING_MODE_KEY, false);
    }

    /**
     * Modify the needAddress used to indicate wether or not an address is
     * required with the location.
     * 
     * @param isNeedAddress
     *            : indicate wether or not an address is required with the
     *            location.
     */
    public void setNeedAddress(boolean isNeedAddress) {
        this.bundle.putBoolean(NEED_ADDRESS_KEY, isNeedAddress);
    }

}
