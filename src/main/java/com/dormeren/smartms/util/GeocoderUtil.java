/*
 * Turns a latitude and longitude into a short readable address with the platform Geocoder. Only
 * the first result is used. It is reduced to its first address line, locality and country, each
 * kept only when StringUtil finds it neither empty nor null.
 */
package com.dormeren.smartms.util;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeocoderUtil {

    private static final String TAG = Logger.getTagForClass(GeocoderUtil.class);

    /**
     * Double.parseDouble throws NumberFormatException for a non-numeric string and
     * NullPointerException for null.
     */
    public static String getAddressFromLocation(String latitude, String longitude, Context context) {
        double lat = Double.parseDouble(latitude);
        double lng = Double.parseDouble(longitude);

        return getAddressFromLocation(lat, lng, context);
    }

    public static String getAddressFromLocation(double latitude, double longitude, Context context) {
        Logger.d(TAG, "start geocoder task : retreive address from location");

        Geocoder geocoder = new Geocoder(context, getLocalLanguage(context));
        String finalAddress = null;
        try {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);

            // With no result finalAddress stays null.
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                List<String> listElementsAddress = new ArrayList<String>();
                
                String streetAddress = "";
                // getMaxAddressLineIndex is -1 when the address has no lines, which leaves the
                // street empty and so skipped.
                if (address.getMaxAddressLineIndex() >= 0) {
                    streetAddress = address.getAddressLine(0);
                    
                }
                if (!StringUtil.isEmpty(streetAddress) && !StringUtil.isNull(streetAddress)) {
                    listElementsAddress.add(streetAddress);
                }

                String cityName = address.getLocality();
                if (!StringUtil.isEmpty(cityName) && !StringUtil.isNull(cityName)) {
                    listElementsAddress.add(cityName);
                }
                
                String countryName = address.getCountryName();
                if (!StringUtil.isEmpty(countryName) && !StringUtil.isNull(countryName)) {
                    listElementsAddress.add(countryName);
                }
                
                // Example: street "1 Main St", no locality and country "France" give "1 Main St,
                // France"; with all three parts skipped the result is an empty string, not null.
                finalAddress = TextUtils.join(", ", listElementsAddress);
                
                
            }
        } catch (IOException ex) {
            Logger.e(TAG, "Impossible to connect to Geocoder", ex);
        }
        return finalAddress;
    }

    /**
     * Example: fr-CA is kept as fr-CA, while en-US becomes plain English, because Locale.equals
     * also compares the country.
     */
    private static Locale getLocalLanguage(Context context) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        // French is matched by language, English and es-ES by equals. Any other locale falls
        // back to English.
        return (Locale.FRENCH.getLanguage().equals(config.locale.getLanguage()) || Locale.ENGLISH.equals(config.locale) || new Locale(
                "es",
                "ES").equals(config.locale) ? config.locale : Locale.ENGLISH);
    }
}
