package com.dormeren.smartms.geoloclibrary;

import android.os.HandlerThread;
import android.os.PowerManager;

/**
 * HandlerThread that runs while a wake lock is held: onPreExecute() runs once its looper is ready,
 * and quitting releases the lock (onPostExecute) and then calls onUnlocked().
 */
public abstract class WakefulThread extends HandlerThread {

    private PowerManager.WakeLock lock;

    public WakefulThread(PowerManager.WakeLock lock, String name) {
        super(name);
        this.lock = lock;
    }

    protected void onPreExecute() {
    }

    protected void onPostExecute() {
        if (lock.isHeld()) {
            lock.release();
        }
        onUnlocked();
    }

    protected void onUnlocked() {
    }

    @Override
    protected void onLooperPrepared() {
        onPreExecute();
    }

    @Override
    public boolean quit() {
        onPostExecute();
        return super.quit();
    }
}
