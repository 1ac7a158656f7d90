/*
 * Runs one location poll per start request. requestLocation takes a partial wake lock and starts
 * this service with the caller's intent, and onStartCommand wraps the intent extras as parameters
 * and starts a PollerThread. That thread registers network and GPS listeners, arms a timeout, and
 * ends by broadcasting either a location, with an optional geocoded address, or an error to the
 * receiver class named in the parameters. The wake lock, the current best fix and the running
 * thread are static, so stopFetching can reach the thread from the receiver.
 * LocationPoller.isFetching marks a running poll until onUnlocked clears it and stops the service.
 */
package com.dormeren.smartms.geoloclibrary;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

public class LocationPollerService extends Service {

    /**
     * Created once on first use and shared by every request; it is reference counted, so each
     * acquire needs its own release.
     */
    private static volatile PowerManager.WakeLock lockStatic = null;
    private static final String LOCK_NAME_STATIC = "com.dormeren.smartms.geoloclibrary.LocationPoller";
    /**
     * Maximum age, 300000 ms, for the passive provider's last known fix to be accepted in
     * retrieveLastKnownLocation.
     */
    private static final long NEW_LOCATION_DELTA_TIME = 1000 * 60 * 5; // 5
                                                                       // minutes

    private LocationManager locationManager;
    /**
     * The fix last accepted; getLocation resets it to null for each poll, and onTimeout uses it to
     * choose between broadcasting it and falling back to the last known location.
     */
    private static Location mCurrentBestLocation;
    private static final String TAG = LocationPollerService.class.getName();

    /**
     * Synchronized so two callers cannot both create a lock. A RuntimeException while creating it
     * is logged and yields null, leaving lockStatic null so the next call tries again.
     */
    private synchronized static PowerManager.WakeLock getLock(Context context) {
        if (lockStatic == null) {
            try {
                PowerManager mgr = (PowerManager) context
                        .getApplicationContext().getSystemService(
                                Context.POWER_SERVICE);
                lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        LOCK_NAME_STATIC);
                lockStatic.setReferenceCounted(true);
            } catch (RuntimeException re) {
                  GeolocLog.e(TAG, re.getMessage());
                  return null;
                
            }
        }
        return (lockStatic);
    }

    /**
     * Starts the service only when the shared lock is not already held, so while one poll holds it
     * a further request is dropped with a warning. The lock is acquired before startService so the
     * device stays awake until onStartCommand runs; if startService throws, the lock is released
     * and the exception rethrown.
     */
    public static void requestLocation(Context context, Intent i)
            throws InvalidParameterException {

        PowerManager.WakeLock lock = getLock(context);
        if (lock != null && !lock.isHeld()) {

            lock.acquire();
            // Re-targets the caller's intent at this service, keeping its extras for
            // getParametersFromIntent.
            i.setClass(context, LocationPollerService.class);
            try {
                context.startService(i);
            } catch (RuntimeException e) {
                lock.release();
                throw e;
            }
        } else {
        	GeolocLog.w(TAG,"WakeLock is null or held");
        }
    }

    /**
     * Called from LocationPoller on a stop request. It cancels the pending timeout and quits the
     * thread only when a poll is flagged as running; the flag is cleared either way.
     */
    public static void stopFetching() {

        if (LocationPoller.isFetching) {
            if (mPollerThread != null) {
            	GeolocLog.d(TAG, "stopFetching : quit poller thread");
                mPollerThread.removeCallbacks();
                mPollerThread.quit();
               
            }
        }

        LocationPoller.isFetching = false;
    }

    public static LocationPollerParameter getParametersFromIntent(Intent i)
            throws InvalidParameterException {

        // Wraps the intent's extras; getters on the result fall back to their defaults for missing
        // keys.
        return new LocationPollerParameter(i.getExtras());

    }

    @Override
    public void onCreate() {
        // Fetched once per service instance and handed to each PollerThread it starts.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PowerManager.WakeLock lock = getLock(this.getApplicationContext());

        if (lock == null) {
        	GeolocLog.e(TAG, "WakeLock is null");
            // Without a lock no poll is started.
            return START_STICKY_COMPATIBILITY;
        }

        // Acquires when the lock is not yet held or when the system redelivers an earlier intent.
        if ((!lock.isHeld() || (flags & START_FLAG_REDELIVERY) != 0)) {
            lock.acquire();
        }

        LocationPollerParameter mParams = getParametersFromIntent(intent);

        LocationPoller.isFetching = true;
        // Overwrites the static reference, so stopFetching only reaches the newest thread.
        mPollerThread = new PollerThread(lock, locationManager, mParams);
        mPollerThread.start();

        // Asks the system to restart the service with the same intent if its process is killed,
        // which is the case START_FLAG_REDELIVERY marks above.
        return (START_REDELIVER_INTENT);
    }

    /**
     * Little thread used to fetch location/geocoded address in a detached
     * worker thread.
     */
    private static PollerThread mPollerThread;

    /**
     * Worker thread for one poll, given the shared wake lock through its base class; getLocation
     * starts the poll from onPreExecute, and every result or failure path ends with quit().
     */
    private class PollerThread extends WakefulThread {

        private LocationManager locationManager;
        private LocationPollerParameter locationPollerParameter;
        /**
         * getLocation rebinds the Handler to the looper of this worker thread, so onTimeout runs
         * there, in turn with the listener.
         */
        private Handler handler = new Handler();

        PollerThread(PowerManager.WakeLock lockIn,
                LocationManager locationManager,
                LocationPollerParameter locationPollerParameter) {
            super(lockIn, "LocationPoller-PollerThread");
            this.locationManager = locationManager;
            this.locationPollerParameter = locationPollerParameter;
        }
        
        /**
         * A fix is better only when there is no current best, or it is strictly newer and its
         * accuracy radius is smaller by at least one whole meter after int truncation: 8.5 against
         * 9.0 gives (int)-0.5 = 0, not better; 8.0 against 9.5 gives -1, better. A null fix is
         * never better.
         */
        private boolean isBetterLocation(Location newLocation) {

            boolean better = false;

            if (newLocation != null) {
                if (mCurrentBestLocation == null) {
                    better = true;
                } else {
                    // Check whether the new location fix is newer or older
                    boolean isNewer = (newLocation.getTime() - mCurrentBestLocation
                            .getTime()) > 0;
                    int accuracyDelta = (int) (newLocation.getAccuracy()
                            - mCurrentBestLocation.getAccuracy());
                    if (isNewer && accuracyDelta < 0) {
                        better = true;
                    }
                }
            }

            return better;
        }

        /**
         * Both providers feed this listener. A fix within the desired accuracy is broadcast at
         * once; otherwise it must be better than the current best and within MAX_DELTA_ACCURACY of
         * the desired value. Because broadcasting quits the thread, the first fix passing either
         * test ends the poll: with desired 10 and no current best, a 30 m fix passes the second
         * test (delta 20 is at most 200) and is sent.
         */
        private LocationListener listener = new LocationListener() {
            public void onLocationChanged(Location location) {
            	
            	GeolocLog.d(TAG, "onLocationChanged " );
            	GeolocLog.d(TAG, "onLocationChanged location is " + (location == null ? "null" : location));
            	
            	if (isBestDesiredAccuracyLocation(location)) {
            		mCurrentBestLocation = location;
                    brodcastMessageLocation(location);
                }
                else if (isBetterLocation(location) && isDesiredLocation(location)) {
                    mCurrentBestLocation = location;
                    brodcastMessageLocation(location);
                }
               
            }

            public void onProviderDisabled(String provider) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onStatusChanged(String provider, int status,
                    Bundle extras) {
            }

        };

        /**
         * Cancels the pending onTimeout so it cannot fire after a result or failure has been
         * broadcast.
         */
        private void removeCallbacks() {
            if (handler != null && onTimeout != null) {
                handler.removeCallbacks(onTimeout);
            }
        }

        /**
         * True when the fix is at most five minutes old by the wall clock; a null fix is never
         * new. A fix time ahead of the clock gives a negative delta and also counts as new.
         */
        private boolean isNewLocation(Location location) {
        	
        	boolean isNewLocation = false;
        	if(location != null) {
        		long timeDelta = System.currentTimeMillis() - location.getTime();
            	
            	isNewLocation= timeDelta <= NEW_LOCATION_DELTA_TIME;
            	
            	GeolocLog.d(TAG, "isNewLocation : ( timeDelta : " + timeDelta +  ", isNewLocation : " + isNewLocation + ")");
        	}
 
        	return isNewLocation;
        }

        /**
         * True when the accuracy radius minus the desired value, truncated toward zero, is not
         * positive: with desired 10, 10.9 m gives (int)0.9 = 0 and passes, 11.0 m gives 1 and
         * fails. Null is rejected.
         */
        private boolean isBestDesiredAccuracyLocation(Location location) {
        	
        	boolean isBestDesiredAccuracyLocation = false;
        	
        	if(location != null) {
				
				long desiredLocationAccuracy = locationPollerParameter.getDesiredGeolocAccuracy();
    			GeolocLog.d(TAG, "isBestDesiredAccuracyLocation : desired location accuracy is " + desiredLocationAccuracy);
    			
    			int accuracyDelta = (int) (location.getAccuracy() - desiredLocationAccuracy);
    			GeolocLog.d(TAG, "isBestDesiredAccuracyLocation : current accuracy location is " + location.getAccuracy());
    			
    			isBestDesiredAccuracyLocation = accuracyDelta <= 0;
					
			} 	
        	
        	return isBestDesiredAccuracyLocation;
        	
        	
        }

        /**
         * Accepts fixes whose radius exceeds the desired value by at most MAX_DELTA_ACCURACY: with
         * desired 10, 210.9 m gives (int)200.9 = 200 and passes, 211 m gives 201 and fails. Null
         * is rejected.
         */
        private boolean isDesiredLocation(Location location) {
        	
        	boolean isDesiredLocation = false;
        	
        	if(location != null) {
				
				long desiredLocationAccuracy = locationPollerParameter.getDesiredGeolocAccuracy();
    			GeolocLog.d(TAG, "isDesiredLocation : desired location accuracy is " + desiredLocationAccuracy);
    			
    			int accuracyDelta = (int) (location.getAccuracy() - desiredLocationAccuracy);
    			GeolocLog.d(TAG, "isDesiredLocation : current accuracy location is " + location.getAccuracy());
    			
    			isDesiredLocation = accuracyDelta <= LocationPollerParameter.MAX_DELTA_ACCURACY;
					
			}
        	
        	return isDesiredLocation;

        }

        /**
         * Fires after the configured timeout, 60 s by default, when no fix has ended the poll; it
         * stops the updates and sends the current best fix if there is one, otherwise falls back
         * to the passive provider's last known fix.
         */
        private Runnable onTimeout = new Runnable() {

            public void run() {
                locationManager.removeUpdates(listener);
                
                if(mCurrentBestLocation != null) {
                	brodcastMessageLocation(mCurrentBestLocation);
                }
                else {
                	retrieveLastKnownLocation();
                }
              
            }
        };

        /**
         * Success exit: updates and the timeout are stopped before sending so no later callback
         * can broadcast again, and the thread quits afterwards.
         */
        private void brodcastMessageLocation(Location location) {

        	GeolocLog.d(TAG, "brodcastMessageLocation "+" traking mode=:"+locationPollerParameter.getTrakingMode());

    
            // remove geoloc updates
            try {
                if (listener != null) {
                    locationManager.removeUpdates(listener);
                }
            } catch (Exception e) {
            	GeolocLog.w(TAG,e.getMessage());
            }

            removeCallbacks();

            Intent broadcastIntent = createIntentToBroadcastOnCompletion();
            broadcastIntent.putExtra(LocationPoller.EXTRA_LOCATION, location);
            
            // Geocoding runs on this worker thread and may block on the network; the extra holds
            // an empty string when no Geocoder is present and null when nothing was found or the
            // lookup threw an IOException.
            if (locationPollerParameter.isAddressNeeded()) {
                String address = GeocodingProvider.getAddressFromLocation(
                        location.getLatitude(), location.getLongitude(),
                        LocationPollerService.this.getApplicationContext());
                broadcastIntent.putExtra("com.dormeren.smartms.geoloclibrary.EXTRA_ADDRESS", address);               
                GeolocLog.d(TAG, "address " + address);
            }
            
            LocationPollerService.this.sendBroadcast(broadcastIntent);

            quit();
        }

        /**
         * Registers the listener with each enabled provider using zero minimum time and distance,
         * so every fix is delivered, then arms onTimeout. With neither provider enabled it goes
         * straight to the last known fix; a missing LocationManager or any exception, including a
         * SecurityException from a missing permission, ends in a failure broadcast.
         */
        private void getLocation() {
            try {

                if (locationManager == null) {
                	GeolocLog.w(TAG, "getLocation : LocationManager is null");
                	broadCastFailureMessage();
                	
                } else {
                    boolean mIsGPSProviderEnabled = locationManager
                            .isProviderEnabled(LocationManager.GPS_PROVIDER);
                    boolean mIsNetworkProviderEnabled = locationManager
                            .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                    if (mIsGPSProviderEnabled || mIsNetworkProviderEnabled) {
                    	
                    	 if(mIsNetworkProviderEnabled)
                         {
                    		 GeolocLog.d(TAG,"getLocation : network location service enabled");
                             locationManager.requestLocationUpdates(
                                     LocationManager.NETWORK_PROVIDER, 0, 0,
                                     listener);
                         }

                        if (mIsGPSProviderEnabled) {
                        	GeolocLog.d(TAG,"getLocation : GPS location service enabled");
                            locationManager.requestLocationUpdates(
                                    LocationManager.GPS_PROVIDER, 0, 0,
                                    listener);
                        }  
                        
                        // Cleared for each poll so onTimeout cannot send a fix kept from an
                        // earlier poll.
                        mCurrentBestLocation = null;
                        handler = new Handler();
                        handler.postDelayed(onTimeout,
                                locationPollerParameter.getTimeout());

                    } else {
                    	GeolocLog.w(TAG, "getLocation : No location service is available");
                    	retrieveLastKnownLocation();
                       
                    }
                }

            } catch (Exception e) {
            	GeolocLog.w(TAG, "getLocation : enable to retrieve geolocation data!");
                e.printStackTrace();
                broadCastFailureMessage();
            }
        }

        @Override
        protected void onPreExecute() {
            getLocation();
        }

        /**
         * Uses the passive provider's latest fix and accepts it only when it is both recent and
         * within the accuracy window: a fix 4 minutes old with 50 m accuracy and desired 10 passes
         * (delta 40 is at most 200); the same fix 6 minutes old fails.
         */
        private void retrieveLastKnownLocation() {
            Location lastKnownLocation = locationManager
                    .getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            
            boolean isNewLocation = isNewLocation(lastKnownLocation);
            boolean isDesiredLocation = isDesiredLocation(lastKnownLocation);
            
            GeolocLog.d(TAG, "retrieveLastKnownLocation : isNewLocation : " + isNewLocation + ", isDesiredLocation : " + isDesiredLocation);
            
            if (isNewLocation && isDesiredLocation) {
            	mCurrentBestLocation = lastKnownLocation; 
                brodcastMessageLocation(lastKnownLocation);
                

            } else {
                broadCastFailureMessage();
            }
        }

        /**
         * Failure exit: the error text is the fixed string Timeout! whatever the cause, and the
         * last known fix is attached unfiltered, null if there is none or if reading it throws a
         * SecurityException.
         */
        private void broadCastFailureMessage() {

            removeCallbacks();
            GeolocLog.d(TAG, "broadCastFailureMessage "+" traking mode=:"+locationPollerParameter.getTrakingMode());
            Intent broadcastIntent = createIntentToBroadcastOnCompletion();
            // broadcast the error
            broadcastIntent.putExtra(LocationPoller.EXTRA_ERROR,"Timeout!");
            // Attach the last known location.
            Location lastKnownLocation = null;
            try {
                lastKnownLocation = locationManager
                        .getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            } catch (SecurityException e) {
                GeolocLog.w(TAG, "broadCastFailureMessage : last known location unavailable");
            }
            // May be null when no fix was ever obtained or it cannot be read.
            broadcastIntent.putExtra(LocationPoller.EXTRA_LASTKNOWN,lastKnownLocation);

            LocationPollerService.this.sendBroadcast(broadcastIntent);

            quit();
        }

        /**
         * Builds an explicit intent to the receiver class named in the parameters, resolved inside
         * this application's package.
         */
        private Intent createIntentToBroadcastOnCompletion() {

            // Intent to broadcast the result
            Intent broadcastIntent = new Intent();

            // Destination receiver intent setup
            broadcastIntent
                    .setClassName(LocationPollerService.this
                            .getApplicationContext(), locationPollerParameter
                            .getReceiverClassName());
            // Make sure the receiver is in this package
            broadcastIntent.setPackage(getPackageName());

            return (broadcastIntent);
        }

        @Override
        protected void onPostExecute() {
            // Removes the listener before delegating to the base class.
            locationManager.removeUpdates(listener);
            super.onPostExecute();
        }

        @Override
        protected void onUnlocked() {
            // Clears the running flag and stops the service, so the next request starts a fresh
            // poll.
            LocationPoller.isFetching = false;
            LocationPollerService.this.stopSelf();
        }

    }

}
