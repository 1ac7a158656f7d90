package com.dormeren.smartms.util;

import android.content.Context;
import android.os.PowerManager;

import java.lang.reflect.Method;

/**
 * ProximitySensorManager is a class designed to give the ability to manage the
 * proximity sensor found in the device trough the use of a WakeLock.
 * 
 * @see PowerManager.WakeLock
 */
public class ProximitySensorManager {

	private final static String LOG_TAG = "ProximitySensorManager";
	private PowerManager mPowerManager;
	private PowerManager.WakeLock mProximityLock;
	private Method mPowerManagerReleaseIntMethod;
	/**
	 * Fallback value, used when the platform constant cannot be read through reflection.
	 */
	private final static int PROXIMITY_SCREEN_OFF_WAKE_LOCK = 32;
	/**
	 * Passed to release(int): screen-on is deferred until the proximity sensor reports far.
	 */
	private final static int WAIT_FOR_PROXIMITY_NEGATIVE = 1; // Release wakelock
																
	/**
	 * Passed to release(int): the screen comes back at once.
	 */
	private final static int WAKE_UP_IMMEDIATELY = 0; // Turn screen on

	/**
	 * Constructs an instance of the manager based on the context it is
	 * invoqued in
	 * 
	 * @param context
	 */
	public ProximitySensorManager(Context context) {
		mPowerManager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		int proximitySensorFlag = getProximitySensorFlag(mPowerManager);
		mProximityLock = mPowerManager.newWakeLock(proximitySensorFlag,
				LOG_TAG);
		if (mProximityLock != null) {
			try {
				// If release(int) cannot be found, the method stays null and
				// setProximityWakeLock(false, ...) uses the plain release().
				mPowerManagerReleaseIntMethod = mProximityLock.getClass()
						.getDeclaredMethod("release", int.class);
			} catch (Exception e) {
				Logger.e(LOG_TAG, "Failed to get release method.");
			}
		}
	}

	/**
	 * Uses the platform's PROXIMITY_SCREEN_OFF_WAKE_LOCK when the supported flags include it.
	 * Otherwise, or on any reflection error, it uses the local constant.
	 */
	private int getProximitySensorFlag(PowerManager pm) {
		int flag;
		try {
			Method getSupportedWakeLockFlags = pm.getClass().getDeclaredMethod(
					"getSupportedWakeLockFlags");
			int supportedFlags = (Integer) getSupportedWakeLockFlags.invoke(pm);
			int proximitySensorWakeLockFlag = (Integer) PowerManager.class
					.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").get(
							null);
			flag = (supportedFlags & proximitySensorWakeLockFlag) != 0 ? proximitySensorWakeLockFlag
					: PROXIMITY_SCREEN_OFF_WAKE_LOCK;

		} catch (Exception e) {
			flag = PROXIMITY_SCREEN_OFF_WAKE_LOCK;
		}
		return flag;
	}

	/**
	 * @return Whether the wakelock can be enabled
	 */
	public boolean isProximityWakeLockEnabled() {
		return (mProximityLock != null);
	}
	
	public boolean isProximitySensorAcquired() {
		return (mProximityLock != null) ? mProximityLock.isHeld() : false;
	}

	/**
	 * Enables or disables the wakelock based on the <code>acquire</code>
	 * parameter and and whether the <code>screenOnImmediately</code> parameter.
	 * 
	 * @param acquire
	 *            Enables or disables the wakelock
	 * @param screenOnImmediately
	 *            TRUE to turn on the screen if not already on. FALSE to leave
	 *            the screen off.
	 */
	public void setProximityWakeLock(boolean acquire,
			boolean screenOnImmediately) {
		
		if (isProximityWakeLockEnabled()) {
			// Serializes acquire and release of the same lock across threads.
			synchronized (mProximityLock) {
				if (acquire) {
					// Wake locks are reference counted by default, so a second acquire would need
					// a second release.
					if (mProximityLock.isHeld() == false) {
						mProximityLock.acquire();
					}
				} else {
					// Check for condition where we've already let go of wake
					// lock
					if (mProximityLock.isHeld()
							&& mPowerManagerReleaseIntMethod == null) {
						mProximityLock.release();
					} else if (mProximityLock.isHeld()) {
						try {
							int releaseFlag = WAKE_UP_IMMEDIATELY;
							if (!screenOnImmediately) {
								releaseFlag = WAIT_FOR_PROXIMITY_NEGATIVE;
							}
							mPowerManagerReleaseIntMethod.invoke(mProximityLock, releaseFlag);
						} catch (Exception e) {
							Logger.e(LOG_TAG, "Wake lock release failed");
						}
					}					
				}
			}
		}
	}

	/**
	 * Releases while keeping the screen off until the sensor reports far.
	 */
	public void releaseWakeLock() {
		setProximityWakeLock(false, false);
	}
}
