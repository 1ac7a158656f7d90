/*
 * Loads the country list from the countries.json asset. parseData reads the whole asset into one
 * string, takes its allCountries array and builds a Country from each non-empty inner array. The
 * inner arrays are positional: name, short ISO code, then country code. A read or parse failure is
 * logged and stops parsing, so the result holds the countries built before the failure, or null if
 * there were none.
 */
package com.dormeren.smartms.ui.view.phone;

import android.content.Context;

import com.dormeren.smartms.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Country {

    public static final String FLAG = "flag_";
    private static final String ALL_COUNTRIES = "allCountries";
    private static final String COUNTRIES_JSON = "countries.json";
    private String name;
    private String isoCodeShort;
    private String countryCode;

    /**
     * Entries past index 2 are ignored and a short array leaves the later fields null, so
     * ["France","fr"] gives no countryCode. Non-string values are turned into text through
     * String.valueOf.
     */
    public Country(JSONArray jsonCountry) {
		for (int i = 0; i < jsonCountry.length(); i++) {
			try {
				String value = String.valueOf(jsonCountry.get(i));
				
				switch (i) {
				case 0:
					this.name = value;
					break;
				case 1:
					this.isoCodeShort = value;
					break;
				case 2:
					this.countryCode = value;
					break;
				default:
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    }
    
    public static List<Country> parseData(Context context){
    	InputStream is = null;
		try {
			is = context.getAssets().open(COUNTRIES_JSON);
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	// This stays null unless a country is added, so callers get null rather than an empty list
    	// when nothing is found.
    	List<Country> countries = null;
    	
		if(is != null){
			try {
				String strJsonCountries = inputStreamToString(is);
				
				if(!StringUtil.isEmpty(strJsonCountries)){
					JSONObject jsonCountries = new JSONObject(strJsonCountries);
					
					if(jsonCountries != null) {
						JSONArray jsonArrayCountries = jsonCountries.optJSONArray(ALL_COUNTRIES);
						
						if(jsonArrayCountries != null && jsonArrayCountries.length() > 0) {
							
							for (int i = 0; i < jsonArrayCountries.length(); i++) {
								JSONArray singleJSONArray = jsonArrayCountries.getJSONArray(i);
								
								// Empty inner arrays are skipped and produce no Country.
								if(singleJSONArray != null && singleJSONArray.length() > 0) {
									
									Country country = new Country(singleJSONArray);
									
									if(countries == null) {
										countries = new ArrayList<Country>();
									}
									countries.add(country);
								}
							}
						}
					}
				}	
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}	    
	    
	    return countries;
    }
    
    private static String inputStreamToString(InputStream in) {
    	// Line breaks are dropped as lines are joined, and a read error returns whatever text was
    	// read before it.
    	String data = "";
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		try {
			String line = null;
			while ((line = reader.readLine()) != null) {
				data = data + line;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return data;
	}
    
    

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getIsoCodeShort() {
        // Uppercasing with Locale.ROOT keeps the result independent of the device locale, so "tr"
        // becomes "TR". Values that StringUtil treats as empty are returned unchanged.
        return !StringUtil.isEmpty(isoCodeShort) ? isoCodeShort.toUpperCase(Locale.ROOT) : isoCodeShort;
    }

    public void setIsoCodeShort(String isoCodeShort) {
        this.isoCodeShort = isoCodeShort;
    }

}
