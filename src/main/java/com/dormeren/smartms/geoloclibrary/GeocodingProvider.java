package com.dormeren.smartms.geoloclibrary;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 
 *         This class retrieves an address from a location using
 *         {@link android.location.Geocoder}.
 */
public class GeocodingProvider {

    private final static String TAG = GeocodingProvider.class.getName();

    /**
     * @param latitude
     *            : latitude of the retrieved address.
     * @param longitude
     *            : longitude of the retrieved address.
     * @return address: comma separated address line, locality and country,
     *         empty if no Geocoder is present, null if none was found.
     */
    public static String getAddressFromLocation(double latitude,
            double longitude, Context context) {

        GeolocLog.d(TAG, "start geocoder task : retreive address from location");

        // The Geocoder language is limited to French, English or Spanish (Spain), and any other
        // locale falls back to English.
        Geocoder geocoder = new Geocoder(context, getLocalLanguage(context));

        String address_string = null;

        // An empty string means no Geocoder backend is present, which callers can tell apart from
        // null, meaning no match or an I/O failure.
        if (!Geocoder.isPresent()) {
            GeolocLog.d(TAG, "Geocoder is not present");
            address_string = "";
            return address_string;
        }

        try {
            // Only the first match is requested (at most 1 result).
            List<Address> addresses = geocoder.getFromLocation(latitude,
                    longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
               
                List<String> listElementsAddress = new ArrayList<String>();
                
                String addressLine = "";
                if(address.getMaxAddressLineIndex() >= 0) {
                    addressLine = address.getAddressLine(0);
                }
                // Blank parts and the literal text "null" in any case are dropped. For example,
                // line "", locality "Paris" and country "France" give "Paris, France".
                if(!isEmpty(addressLine) && !isNull(addressLine)) {
                    listElementsAddress.add(addressLine);
                }
               
                String locality = address.getLocality();
                if(!isEmpty(locality) && !isNull(locality)) {
                    listElementsAddress.add(locality);
                }
                
                String countryName = address.getCountryName();
                if(!isEmpty(countryName) && !isNull(countryName)) {
                    listElementsAddress.add(countryName); 
                }
              
                // If every part was dropped, the join gives "" rather than null.
                address_string = TextUtils.join(", ", listElementsAddress);
            }
        } catch (IOException e) {
            // On IOException the result stays null, the same as when nothing was found.
            GeolocLog.e(TAG, "Impossible to connect to Geocoder", e);
        }

        return address_string;
    }
    
    
    /**
     * Helper method to determine if a CharSequence is null or has a length of 0
     * once whitespace characters such as spaces and tabs are trimmed.
     * 
     * @param s
     *            the text to check.
     * @return true if the text is empty once whitespace is trimmed.
     */
    private static boolean isEmpty(CharSequence s) {
        // A null reference counts as empty, and so does text made only of whitespace.
        return s == null || TextUtils.isEmpty(s.toString().trim());
    }
    
    private static boolean isNull(String text) {
        
        // A null reference is not the "null" text; isEmpty covers it.
        if (text == null)
            return false;
        
        return text.toLowerCase().equals("null");
    }
    
    
    @SuppressWarnings("deprecation")
    private static Locale getLocalLanguage(Context context) {
        
        Configuration conf = new Configuration(context.getResources().getConfiguration());       
        
        // French is matched by language, ENGLISH only by the language-only constant. Spanish
        // must be exactly es_ES.
        return Locale.FRENCH.getLanguage().equals(conf.locale.getLanguage()) || Locale.ENGLISH.equals(conf.locale) ||
                new Locale("es", "ES").equals(conf.locale) ? conf.locale : Locale.ENGLISH;
        
    }

}
