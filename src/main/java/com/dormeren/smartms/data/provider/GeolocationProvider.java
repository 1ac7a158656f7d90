/*
 * Finds a single device location for each search and hands it, with an optional reverse-geocoded
 * address, to a caller-supplied listener. Starting a search registers this object for network and
 * GPS updates and arms a 30-second timer. A fix that meets the accuracy stored in the preferences
 * is reported at once and ends the search. Otherwise the best acceptable fix is kept in a shared
 * field until the timer fires. If no fix was kept, the passive provider's last known fix is tried,
 * and onProvidersNotAvailable is sent when that fails too.
 */
package com.dormeren.smartms.data.provider;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;

import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.util.GeocoderUtil;
import com.dormeren.smartms.util.Logger;

public class GeolocationProvider implements LocationListener {
	private static final String TAG = Logger.getTagForClass(GeolocationProvider.class);

	private static final long NEW_LOCATION_DELTA_TIME = 300000; // in milliseconds ~ 5 mins
	private static long MAX_LISTENING_FOR_BEST_LOCATION_TIMEOUT = 30000; // in milliseconds ~ 30s
	/**
	 * delta between actual geolocation accuracy retrieved by the device and the desired accuracy provided by the user
	 * preferences
	 */
	private static final double MAX_DELTA_ACCURACY = 200;

	private Context mContext;

	// flag for GPS status
	private boolean mIsGPSProviderEnabled = false;
	// flag for network status
	private boolean mIsNetworkProviderEnabled = false;

	// Declaring a Location Manager
	private LocationManager mLocationManager;

	// Store the current best location found yet
	private static Location mCurrentBestLocation;

	// Notifies when a geolocalization change occurs
	private GeolocationChangeListener mGeolocationChangeListener;

	/**
	 * When true, each path that calls onLocationFound first turns the fix into an address through
	 * GeocoderUtil; otherwise the address passed is null.
	 */
	private boolean mLocationWithAddress = false;

	public GeolocationProvider(Context context) {
		this.mContext = context;
	}

	/**
	 * Replaces the listener and address flag of any earlier search before starting, so later
	 * callbacks go only to the newest caller.
	 */
	public synchronized void startSearchLocation(GeolocationChangeListener geolocalizationChangeListener,
			boolean locationWithAddress) {
		this.mGeolocationChangeListener = geolocalizationChangeListener;
		this.mLocationWithAddress = locationWithAddress;
		getLocation();
	}

	/**
	 * Requests location updates from the enabled network and GPS providers and starts the best location timeout. If
	 * no provider is enabled, falls back to the last known location.
	 */
	private void getLocation() {
		try {
			// The manager is fetched again on every search; retrieveLastKnownLocation relies on
			// this field being set here before it can run.
			mLocationManager = (LocationManager) this.mContext.getSystemService(Context.LOCATION_SERVICE);

			if (mLocationManager == null) {
				Logger.w(TAG, "getLocation : LocationManager is null");
				if (mGeolocationChangeListener != null) {
					mGeolocationChangeListener.onGeolocationError();
				}
			} else {
				// getting GPS status
				mIsGPSProviderEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

				// getting network status
				mIsNetworkProviderEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

				// With both providers off there is nothing to wait for, so the last known fix is
				// checked immediately and no timer is started.
				if (!mIsGPSProviderEnabled && !mIsNetworkProviderEnabled) {
					Logger.w(TAG, "getLocation : No location service is available");
					stopUsingProviders();
					retrieveLastKnownLocation();
				} else {
					// First get location from Network Provider
					if (mIsNetworkProviderEnabled) {
						Logger.d(TAG, "getLocation : network location service enabled");
						// A minimum time and distance of 0 asks for every fix the provider
						// produces; filtering happens in onLocationChanged.
						mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
					}
					// If GPS enabled, get location from GPS
					if (mIsGPSProviderEnabled) {
						Logger.d(TAG, "getLocation : GPS location service enabled");
						mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
					}
					// Clearing the shared candidate before the timer starts keeps a fix from an
					// earlier search from being reported when this search times out.
					mCurrentBestLocation = null;
					startBestLocationTimeOutHandler();
				}
			}
		} catch (Exception e) {
			// Any exception, including a SecurityException when location permission is missing,
			// ends in onGeolocationError.
			Logger.w(TAG, "getLocation : enable to retrieve geolocation data!");
			e.printStackTrace();
			if (mGeolocationChangeListener != null) {
				mGeolocationChangeListener.onGeolocationError();
			}
		}
	}

	private Handler mBestLocationTimeOutHandler;

	private void startBestLocationTimeOutHandler() {
		// Cancelling first means a repeated search never leaves two timeout callbacks pending.
		stopBestLocationTimeOut();
		mBestLocationTimeOutHandler = new Handler();
		Logger.d(TAG, "startBestLocationTimeOutHandler : MAX_LISTENING_FOR_BEST_LOCATION_TIMEOUT = "
				+ MAX_LISTENING_FOR_BEST_LOCATION_TIMEOUT);
		boolean startedBestLocationTimeOut = mBestLocationTimeOutHandler.postDelayed(mBestLocationTimeOutRunnable,
				MAX_LISTENING_FOR_BEST_LOCATION_TIMEOUT);
		Logger.d(TAG, "startBestLocationTimeOutHandler : startedBestLocationTimeOut : " + startedBestLocationTimeOut);
	}

	private void stopBestLocationTimeOut() {
		if (mBestLocationTimeOutHandler != null) {
			mBestLocationTimeOutHandler.removeCallbacks(mBestLocationTimeOutRunnable);
			mBestLocationTimeOutHandler = null;
		}
	}

	private Runnable mBestLocationTimeOutRunnable = new Runnable() {

		@Override
		public void run() {
			// Updates are removed before reporting, so no further fix can overwrite the candidate
			// after the timeout.
			stopUsingProviders();
			if (mCurrentBestLocation != null) {
				if (mGeolocationChangeListener != null) {
					String address = null;

					if (mLocationWithAddress) {
						address = GeocoderUtil.getAddressFromLocation(mCurrentBestLocation.getLatitude(),
								mCurrentBestLocation.getLongitude(), mContext);
					}

					mGeolocationChangeListener.onLocationFound(mCurrentBestLocation, address);
				}
			} else {
				// No fix passed the filters within the timeout, so the passive provider's cached
				// fix is the last resort.
				retrieveLastKnownLocation();
			}
		}
	};

	private void retrieveLastKnownLocation() {
		// Both call sites run only after getLocation assigned a non-null manager.
		Location location = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		boolean isNewLocation = isNewLocation(location);
		boolean isDesiredLocation = isDesiredLocation(location);

		Logger.d(TAG, "retrieveLastKnownLocation : isNewLocation : " + isNewLocation + ", isDesiredLocation : "
				+ isDesiredLocation);

		// The cached fix must be at most five minutes old and within the accuracy slack; otherwise
		// the listener is told providers are unavailable.
		if (isNewLocation && isDesiredLocation) {
			mCurrentBestLocation = location;
			if (mGeolocationChangeListener != null) {
				String address = null;

				if (mLocationWithAddress) {
					address = GeocoderUtil.getAddressFromLocation(mCurrentBestLocation.getLatitude(),
							mCurrentBestLocation.getLongitude(), mContext);
				}

				mGeolocationChangeListener.onLocationFound(mCurrentBestLocation, address);
			}
		} else if (mGeolocationChangeListener != null) {
			mGeolocationChangeListener.onProvidersNotAvailable();
		}
	}

	/**
	 * Stops the best location timeout and removes the location updates of all providers
	 */
	public void stopUsingProviders() {
		Logger.d(TAG, "stopUsingProviders");
		stopBestLocationTimeOut();
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		Logger.d(TAG, "onLocationChanged ");
		Logger.d(TAG, "onLocationChanged location is " + ((location == null) ? "null" : location));
		// Example with a preferred accuracy of 10: a fix reporting 8 m ends the search here, while
		// one reporting 150 m is only kept as a candidate.
		boolean isBestDesiredAccuracyLocation = isBestDesiredAccuracyLocation(location);

		if (isBestDesiredAccuracyLocation) {
			stopUsingProviders();
			mCurrentBestLocation = location;

			if (mGeolocationChangeListener != null) {
				String address = null;

				if (mLocationWithAddress) {
					address = GeocoderUtil.getAddressFromLocation(mCurrentBestLocation.getLatitude(),
							mCurrentBestLocation.getLongitude(), mContext);
				}

				mGeolocationChangeListener.onLocationFound(mCurrentBestLocation, address);
			}
		} else if (isBetterLocation(location) && isDesiredLocation(location)) {
			mCurrentBestLocation = location;
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		Logger.d(TAG, "onProviderDisabled : provider = " + provider);
		if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
			mIsNetworkProviderEnabled = false;
		}
		if (LocationManager.GPS_PROVIDER.equals(provider)) {
			mIsGPSProviderEnabled = false;
		}
		// The flags start from the values read in getLocation, so the search ends only once every
		// provider that was enabled has been turned off.
		if (!mIsNetworkProviderEnabled && !mIsGPSProviderEnabled) {
			if (mGeolocationChangeListener != null) {
				// The listener is notified before the updates and timer are removed.
				mGeolocationChangeListener.onProvidersNotAvailable();
			}
			stopUsingProviders();
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		Logger.d(TAG, "onProviderEnabled : provider = " + provider);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Logger.d(TAG, "onStatusChanged : provider = " + provider + ", status = " + status);
		if ((status == LocationProvider.OUT_OF_SERVICE) && (status == LocationProvider.TEMPORARILY_UNAVAILABLE)) {
			stopUsingProviders();
		}
	}

	private boolean isBetterLocation(Location location) {
		boolean isBetterLocation = false;

		if (location != null) {
			if (mCurrentBestLocation == null) {
				// A new location is always better than no location
				isBetterLocation = true;
			} else {

				// Check whether the new location fix is newer or older
				boolean isLocationNewer = (location.getTime() - mCurrentBestLocation.getTime() > 0);
				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - mCurrentBestLocation.getAccuracy());
				// The cast truncates toward zero, so improvements under one metre count as no
				// gain: 11.5 against 12.2 gives -0.7, which becomes 0 and fails this test.
				boolean isLocationMoreAccurate = accuracyDelta < 0;

				// Determine location quality using a combination of timeliness and accuracy
				if (isLocationNewer && isLocationMoreAccurate) {
					isBetterLocation = true;
				}
			}
		}
		return isBetterLocation;
	}

	/** Check wether a location is new */
	private boolean isNewLocation(Location location) {
		boolean isNewLocation = false;

		if (location != null) {
			// A fix timestamped in the future gives a negative delta and counts as new.
			long timeDelta = System.currentTimeMillis() - location.getTime();
			// Example: a fix four minutes old gives 240000, which is within 300000 and counts as
			// new.
			isNewLocation = timeDelta <= NEW_LOCATION_DELTA_TIME;
			Logger.d(TAG, "isNewLocation : ( timeDelta : " + timeDelta + ", isNewLocation : " + isNewLocation + ")");
		}

		return isNewLocation;
	}

	/** Check wether a location is desired according to the desired accuracy form user preferences */
	private boolean isDesiredLocation(Location location) {
		boolean isDesiredLocation = false;

		if (location == null) {
			return false;
		}

		// The preference falls back to 10 when unset.
		long desiredLocationAccuracy = SmartMsPreference.getInstance(mContext).getLong("GeolocationAccuracy", 10L);
		Logger.d(TAG, "isDesiredLocation : desired location accuracy is " + desiredLocationAccuracy);

		int accuracyDelta = (int) (location.getAccuracy() - desiredLocationAccuracy);
		Logger.d(TAG, "isDesiredLocation : current accuracy location is " + location.getAccuracy());
		// Example with the default 10: accuracy 150 gives 140 and passes, while accuracy 250 gives
		// 240 and fails.
		if (accuracyDelta <= MAX_DELTA_ACCURACY) {
			isDesiredLocation = true;
		}

		return isDesiredLocation;
	}

	/** Check whether the location reach the desired accuracy value from the search settings */
	private boolean isBestDesiredAccuracyLocation(Location location) {
		boolean isBestDesiredLocation = false;

		if (location == null) {
			return false;
		}

		long desiredLocationAccuracy = SmartMsPreference.getInstance(mContext).getLong("GeolocationAccuracy", 10L);
		Logger.d(TAG, "isBestDesiredAccuracyLocation : desired location accuracy is " + desiredLocationAccuracy);

		int accuracyDelta = (int) (location.getAccuracy() - desiredLocationAccuracy);
		Logger.d(TAG, "isBestDesiredAccuracyLocation : current accuracy location is " + location.getAccuracy());
		// Unlike isDesiredLocation there is no slack here, so the fix must be at least as accurate
		// as the preference asks.
		if (accuracyDelta <= 0) {
			isBestDesiredLocation = true;
		}

		return isBestDesiredLocation;
	}

	/**
	 * Listener for Geolocation accuracy changes
	 */
	public interface GeolocationChangeListener {
		void onGeolocationError();

		/**
		 * The address is null when the search was started without requesting one.
		 */
		void onLocationFound(Location location, String address);

		void onProvidersNotAvailable();
	}
}
