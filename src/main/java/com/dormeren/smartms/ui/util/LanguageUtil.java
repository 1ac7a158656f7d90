/*
 * Converts between a stored language code and the locale of the app resources. The codes are 0
 * English, 1 French and 2 Spanish (Spain).
 */
package com.dormeren.smartms.ui.util;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.dormeren.smartms.SmartMsPreference;

import java.util.Locale;

public class LanguageUtil {

    /**
     * Reads the "language" preference, defaulting to -1, and sets the matching locale on a copy of
     * the current configuration. For -1 or any other code the copy keeps its current locale, and
     * updateConfiguration still runs with it.
     */
    public static void configLanguage(Resources resources, SmartMsPreference mBasePreferences) {
        Configuration config = new Configuration(resources.getConfiguration());
        int mCurrentLanguage = mBasePreferences.getInt("language", -1);
        if (mCurrentLanguage == 0) {
            config.locale = Locale.ENGLISH;
        } else if (mCurrentLanguage == 1) {
            config.locale = Locale.FRENCH;
        } else if (mCurrentLanguage == 2) {
            config.locale = new Locale("es", "ES");
        }
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * this method returns the system default language
     *
     * @param resources android.content.res.Resources needed for the method
     * @return 0 for English, 1 for French, 2 for Spanish, -1 otherwise
     */
    public static int getDefaultSystemLanguage(Resources resources) {
        int currentLanguage = -1;
        Locale SPAIN = new Locale("es", "ES");
        Configuration config = new Configuration(resources.getConfiguration());
        Locale currentLocalLanguage = config.locale;
        // Only the language part is compared, so a regional locale such as en-GB maps to 0 and
        // es-MX maps to 2.
        if (Locale.ENGLISH.getLanguage().equals(currentLocalLanguage.getLanguage())) {
            currentLanguage = 0;
        } else if (Locale.FRENCH.getLanguage().equals(currentLocalLanguage.getLanguage())) {
            currentLanguage = 1;
        } else if (SPAIN.getLanguage().equals(currentLocalLanguage.getLanguage())) {
            currentLanguage = 2;
        }
        return currentLanguage;
    }

}
