package com.dormeren.smartms.util.map;

import android.location.Location;
import android.net.Uri;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

/**
 * MapActivity's location state: the best location known so far (from the location providers or a
 * picked place), the current position (the map's camera target) and the Google Places web-service
 * URLs built around that position.
 */
public class MapUtil {

    private static final String PLACES_URL = "https://maps.googleapis.com/maps/api/place/";
    private static final long TWO_MINUTES = 2 * 60 * 1000;
    private static final int SIGNIFICANT_ACCURACY_DELTA = 200;
    private static final int NEARBY_RADIUS_METERS = 500;
    private static final int SEARCH_RADIUS_METERS = 50000;

    private Location mBestLocation;
    private double mLatitude;
    private double mLongitude;
    private boolean mHasPosition;

    public Location getBestLocation() {
        return mBestLocation;
    }

    public void setBestLocation(Location location) {
        mBestLocation = location;
    }

    /**
     * Keeps the location when it is better than the best one so far; null is ignored.
     */
    public void checkNewLocation(Location location) {
        if (location != null && isBetterLocation(location)) {
            mBestLocation = location;
        }
    }

    /**
     * Compares with the best location by age (two minutes count), accuracy and provider: a much
     * newer fix wins, a much older one loses; otherwise the more accurate, or a newer one that is
     * not much less accurate (from the same provider when it is less accurate at all).
     */
    public boolean isBetterLocation(Location location) {
        if (mBestLocation == null) {
            return true;
        }
        long timeDelta = location.getTime() - mBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;
        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }
        int accuracyDelta = (int) (location.getAccuracy() - mBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > SIGNIFICANT_ACCURACY_DELTA;
        boolean isFromSameProvider = location.getProvider() == null
                ? mBestLocation.getProvider() == null : location.getProvider().equals(mBestLocation.getProvider());
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * The current position becomes the map's camera target; without a map, the best location.
     */
    public void updateLocation(GoogleMap googleMap) {
        if (googleMap != null && googleMap.getCameraPosition() != null) {
            LatLng target = googleMap.getCameraPosition().target;
            setPosition(target.latitude, target.longitude);
        } else if (mBestLocation != null) {
            setPosition(mBestLocation.getLatitude(), mBestLocation.getLongitude());
        }
    }

    private void setPosition(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
        mHasPosition = true;
    }

    /**
     * "latitude,longitude", or "" before any position is known.
     */
    public String getCurrentLatLong() {
        return mHasPosition ? mLatitude + "," + mLongitude : "";
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getNearByPlacesURL() {
        return PLACES_URL + "nearbysearch/json?location=" + getCurrentLatLong()
                + "&radius=" + NEARBY_RADIUS_METERS + commonParameters();
    }

    public String getSearchPlacesURL(String search) {
        if (search == null) {
            return null;
        }
        String url = PLACES_URL + "autocomplete/json?input=" + Uri.encode(search);
        if (mHasPosition) {
            url += "&location=" + getCurrentLatLong() + "&radius=" + SEARCH_RADIUS_METERS;
        }
        return url + commonParameters();
    }

    public String getMapsPlaceDetailsURL(String placeId) {
        return PLACES_URL + "details/json?placeid=" + Uri.encode(placeId) + commonParameters();
    }

    private static String commonParameters() {
        return "&language=" + Locale.getDefault().getLanguage() + "&key="
                + Uri.encode(SmartMsApplication.getContext().getString(R.string.application_api_key));
    }
}
