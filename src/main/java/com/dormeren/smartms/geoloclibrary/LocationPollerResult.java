package com.dormeren.smartms.geoloclibrary;

import android.location.Location;
import android.os.Bundle;

/**
 * Reads the extras LocationPollerService puts on its result broadcast.
 */
public class LocationPollerResult {

    static final String EXTRA_ADDRESS = LocationPollerParameter.KEY + "EXTRA_ADDRESS";

    private final Bundle bundle;

    public LocationPollerResult(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * @return the polled location, or null when the poll failed
     */
    public Location getLocation() {
        return (Location) bundle.getParcelable(LocationPoller.EXTRA_LOCATION);
    }

    /**
     * @return the geocoded address, when one was asked for and found
     */
    public String getAddress() {
        return bundle.getString(EXTRA_ADDRESS);
    }
}
