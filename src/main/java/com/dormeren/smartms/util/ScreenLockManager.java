/*
 * Keeps one process-wide partial wake lock, which keeps the CPU running; turnScreenOn acquires it
 * and turnScreenOff releases it, each checking isHeld first so repeated calls change nothing.
 */
package com.dormeren.smartms.util;

import android.content.Context;
import android.os.PowerManager;

public class ScreenLockManager {
	private static volatile ScreenLockManager mInstance = null;
	private Context mContext;
	private PowerManager.WakeLock mWakeLock;
	private static final String TAG = Logger.getTagForClass(ScreenLockManager.class);
	private ScreenLockManager(Context context) {
		mContext = context;
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
	}
	
	/**
	 * Double-checked locking on the volatile field creates the instance once; only the first
	 * caller's context is kept.
	 */
	public static ScreenLockManager getInstance(Context context) {
		if (mInstance == null) {
			synchronized (ScreenLockManager.class) {
				if (mInstance == null) {
					mInstance = new ScreenLockManager(context);
				}
			}
		}
		return mInstance;
	}
	
	public void turnScreenOn() {
		if (mWakeLock != null && mWakeLock.isHeld() == false) {
			mWakeLock.acquire();
		}
	}
	
	public void turnScreenOff() {
		if (mWakeLock != null && mWakeLock.isHeld() == true) {
			mWakeLock.release();
		}
	}
	
}
