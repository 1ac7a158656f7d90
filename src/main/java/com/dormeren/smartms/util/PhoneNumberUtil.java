/*
 * Wraps libphonenumber to normalize, validate, classify and display phone numbers. Strings are
 * parsed against a default region that getPhoneNumber and refreshSIMRegionCode read from the
 * "local_country_iso" preference, falling back to the SIM country and storing it when non-empty.
 * getInternationalNumber produces E.164 strings, getDisplayFormattedNumber shortens same-country
 * numbers to national form using the cached SIM_REGION_INT_CODE, and getPhoneNumberType maps
 * library types onto the TYPE_ constants. Several methods return unparseable or invalid input
 * unchanged rather than rejecting it, so callers rely on isValidPhoneNumber to tell the cases
 * apart.
 */
package com.dormeren.smartms.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Pair;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.Phonenumber;
import com.dormeren.smartms.SmartMsPreference;

import java.util.Locale;

public class PhoneNumberUtil {

	private static final String TAG = Logger
			.getTagForClass(PhoneNumberUtil.class);
	/**
	 * Integer codes for libphonenumber's PhoneNumberType values, produced by getPhoneNumberType
	 * and compared by isMobilePhoneNumber.
	 */
	public static final int TYPE_MOBILE = 0;
	public static final int TYPE_FIXED_LINE = 1;
	public static final int TYPE_FIXED_LINE_OR_MOBILE = 2;
	public static final int TYPE_PAGER = 3;
	public static final int TYPE_PERSONAL_NUMBER = 4;
	public static final int TYPE_PREMIUM_RATE = 5;
	public static final int TYPE_SHARED_COST = 6;
	public static final int TYPE_TOLL_FREE = 7;
	public static final int TYPE_UAN = 8;
	public static final int TYPE_UNKNOWN = 9;
	public static final int TYPE_VOICEMAIL = 10;
	public static final int TYPE_VOIP = 11;
	
	/**
	 * Country calling code of the default region, cached for the whole process; 0 means not loaded
	 * yet, which makes getDisplayFormattedNumber call refreshSIMRegionCode.
	 */
	private static int SIM_REGION_INT_CODE = 0; // will be refreshed 

	/**
	 * Returns null for input that StringUtil.isEmpty rejects or that is only whitespace, the E.164
	 * form of a valid number, and the input unchanged when it cannot be parsed or is not valid;
	 * with default region FR, "06 12 34 56 78" would become "+33612345678" if the library judges
	 * it valid.
	 */
	public static String getInternationalNumber(Context context,
			String phoneNumber) {
		String resultNumber = null;
		if (StringUtil.isEmpty(phoneNumber)) {
			resultNumber = null;
		} else if (phoneNumber.trim().length() == 0) {
			resultNumber = null;
		} else {
			com.google.i18n.phonenumbers.PhoneNumberUtil phoneUtil = com.google.i18n.phonenumbers.PhoneNumberUtil
					.getInstance();
			Phonenumber.PhoneNumber number = getPhoneNumber(context,
					phoneNumber);
			if (number != null && phoneUtil.isValidNumber(number)) {
				resultNumber = phoneUtil
						.format(number,
								com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.E164);
			} else if (phoneNumber != null) {
				return phoneNumber;
			}
		}
		return resultNumber;
	}
	
	/**
	 * Empty or blank input gives null; a valid number whose country code equals the default
	 * region's is returned in national format, and anything else is returned exactly as passed in,
	 * so with the region resolving to 33 a valid "+33…" number loses its prefix while a valid
	 * "+44…" number is not reformatted at all.
	 */
	public static String getDisplayFormattedNumber(Context context,
			String phoneNumber) {
		String resultNumber = phoneNumber;
		if (StringUtil.isEmpty(phoneNumber)) {
			resultNumber = null;
		} else if (phoneNumber.trim().length() == 0) {
			resultNumber = null;
		} else {
			com.google.i18n.phonenumbers.PhoneNumberUtil phoneUtil = com.google.i18n.phonenumbers.PhoneNumberUtil
					.getInstance();
			Phonenumber.PhoneNumber number = getPhoneNumber(context,
					phoneNumber);
			if (number != null && phoneUtil.isValidNumber(number)) {
				// valid phone number
				if(SIM_REGION_INT_CODE == 0){
					refreshSIMRegionCode(context);
				}
				
				// The > 0 guard keeps an unresolved region from matching; getCountryCodeForRegion
				// returns 0 for a region it does not know, so the refresh above repeats on later
				// calls.
				if(SIM_REGION_INT_CODE > 0
						&& SIM_REGION_INT_CODE == number.getCountryCode()){
					// then display as national number
					resultNumber = phoneUtil
							.format(number,
									com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
				}
			} else if (phoneNumber != null) {
				return phoneNumber;
			}
		}
		return resultNumber;
	}
	

	/**
	 * An unparseable number gives TYPE_UNKNOWN; -1 comes back only for a library type that has no
	 * case below.
	 */
	public static int getPhoneNumberType(Context context, String phoneNumber) {
		int iPhonenumberType = -1;
		com.google.i18n.phonenumbers.PhoneNumberUtil phoneUtil = com.google.i18n.phonenumbers.PhoneNumberUtil
				.getInstance();
		Phonenumber.PhoneNumber number = getPhoneNumber(context, phoneNumber);
		if (number == null) {
			return TYPE_UNKNOWN;
		}
		com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberType phonenumberType = phoneUtil.getNumberType(number);
		switch (phonenumberType) {
		case MOBILE:
			iPhonenumberType = TYPE_MOBILE;
			break;
		case FIXED_LINE:
			iPhonenumberType = TYPE_FIXED_LINE;
			break;
		case FIXED_LINE_OR_MOBILE:
			iPhonenumberType = TYPE_FIXED_LINE_OR_MOBILE;
			break;
		case PAGER:
			iPhonenumberType = TYPE_PAGER;
			break;
		case PERSONAL_NUMBER:
			iPhonenumberType = TYPE_PERSONAL_NUMBER;
			break;
		case PREMIUM_RATE:
			iPhonenumberType = TYPE_PREMIUM_RATE;
			break;
		case SHARED_COST:
			iPhonenumberType = TYPE_SHARED_COST;
			break;
		case TOLL_FREE:
			iPhonenumberType = TYPE_TOLL_FREE;
			break;
		case UAN:
			iPhonenumberType = TYPE_UAN;
			break;
		case UNKNOWN:
			iPhonenumberType = TYPE_UNKNOWN;
			break;
		case VOICEMAIL:
			iPhonenumberType = TYPE_VOICEMAIL;
			break;
		case VOIP:
			iPhonenumberType = TYPE_VOIP;
			break;
		default:
			break;
		}
		return iPhonenumberType;
	}

	/**
	 * Uses the stored region, or the SIM country when none is stored, and saves that SIM value so
	 * later parses skip the TelephonyManager lookup. Returns null only on NumberParseException;
	 * the parsed number is not checked for validity here.
	 */
	private static Phonenumber.PhoneNumber getPhoneNumber(Context context,
			String phoneNumber) {
		Phonenumber.PhoneNumber number = null;
		try {
			com.google.i18n.phonenumbers.PhoneNumberUtil phoneUtil = com.google.i18n.phonenumbers.PhoneNumberUtil
					.getInstance();
			String countryCodeIso = SmartMsPreference.getInstance(context)
					.getString("local_country_iso", "");
			if (StringUtil.isEmpty(countryCodeIso)) {
				countryCodeIso = getSimCountryIso(context);
				if (!StringUtil.isEmpty(countryCodeIso)) {
					SmartMsPreference.getInstance(context).putString(
							"local_country_iso",
							countryCodeIso);
				}
			}
			number = phoneUtil.parse(phoneNumber, countryCodeIso);
		} catch (NumberParseException e) {
			return null;
		}
		return number;
	}

	/**
	 * Upper-cases with Locale.ROOT so "fr" becomes "FR", matching libphonenumber's region codes
	 * whatever the device language is.
	 */
	public static String getSimCountryIso(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSimCountryIso().toUpperCase(Locale.ROOT);
	}

	/**
	 * Any string, with or without a leading +, is parsed with the default region; a parse failure
	 * or any exception during validation is logged and reported as false.
	 */
	public static boolean isValidPhoneNumber(Context context,
			String internationalNumber) {
		boolean isValid = false;
		if (StringUtil.isEmpty(internationalNumber) == false) {
			try {
				com.google.i18n.phonenumbers.PhoneNumberUtil phoneUtil = com.google.i18n.phonenumbers.PhoneNumberUtil
						.getInstance();
				Phonenumber.PhoneNumber number = getPhoneNumber(context,
						internationalNumber);
				isValid = phoneUtil.isValidNumber(number);
			} catch (Exception e) {
				isValid = false;
				Logger.d(TAG, "Invalid phone number format: "
						+ internationalNumber);
			}
		}
		return isValid;
	}

	/**
	 * Rebuilds the phone number from the given country code and its national
	 * part, then checks whether the rebuilt number is valid.
	 */
	public static Pair<Boolean, String> checkPhoneNumberValidityForLogin(
			Context context, String internationalNumberArg,
			String countryCodeIso, String countryCode) {
		boolean isValid = false;
		String resultNumber = "";
		if (StringUtil.isEmpty(internationalNumberArg) == false
				&& StringUtil.isEmpty(countryCodeIso) == false) {
			try {
				com.google.i18n.phonenumbers.PhoneNumberUtil phoneUtil = com.google.i18n.phonenumbers.PhoneNumberUtil
						.getInstance();
				Phonenumber.PhoneNumber number = phoneUtil.parse(
						internationalNumberArg, countryCodeIso);
				// getNationalNumber is a long, so leading zeros of the national part are dropped
				// before the country code is prepended; with countryCode "+33" and national number
				// 612345678, resultNumber becomes "+33612345678", which is parsed again to
				// validate it.
				long nationalNumber = number.getNationalNumber();

				resultNumber = countryCode + nationalNumber;

				number = phoneUtil.parse(resultNumber, countryCodeIso);
				isValid = phoneUtil.isValidNumber(number);
			} catch (Exception e) {
				// On any failure the caller gets the original argument back with false, as in the
				// empty-input branch.
				isValid = false;
				resultNumber = internationalNumberArg;
				Logger.d(TAG, "Invalid phone number format: "
						+ internationalNumberArg);
			}
		} else {
			resultNumber = internationalNumberArg;
			Logger.w(
					TAG,
					"checkPhoneNumberValidityForLogin : internationalNumber and/or countryIsoCode is empty!");
		}
		return new Pair<Boolean, String>(isValid, resultNumber);
	}

	/**
	 * True for TYPE_MOBILE and TYPE_FIXED_LINE_OR_MOBILE, so numbers that could be either count as
	 * mobile; unparseable input maps to TYPE_UNKNOWN and gives false.
	 */
	public static boolean isMobilePhoneNumber(Context context, String number) {
		boolean result = false;
		int phoneNumberType = getPhoneNumberType(context, number);
		if (phoneNumberType == TYPE_MOBILE
				|| TYPE_FIXED_LINE_OR_MOBILE == phoneNumberType) {
			result = true;
		}
		return result;
	}

	/**
	 * Resolves the default region the same way getPhoneNumber does and stores its calling code, so
	 * "FR" sets SIM_REGION_INT_CODE to 33 and an unknown region leaves it 0.
	 */
	public static void refreshSIMRegionCode(Context context) {
		String countryCodeIso = SmartMsPreference.getInstance(context)
				.getString("local_country_iso", "");
		if (StringUtil.isEmpty(countryCodeIso)) {
			countryCodeIso = getSimCountryIso(context);
			if (!StringUtil.isEmpty(countryCodeIso)) {
				SmartMsPreference.getInstance(context).putString(
						"local_country_iso",
						countryCodeIso);
			}
		}
		com.google.i18n.phonenumbers.PhoneNumberUtil phoneUtil = com.google.i18n.phonenumbers.PhoneNumberUtil
				.getInstance();
		SIM_REGION_INT_CODE = phoneUtil.getCountryCodeForRegion(countryCodeIso);
	}
	
    /**
     * Accepts 3 to 6 characters that are all digits: "112" and "36665" pass, "12" and "1234567"
     * fail on length, and "11a" fails the digit check.
     */
    public static Boolean isShortNumber(String str) {
    	if (str == null) {
    		return false;
    	}

    	if (str.length() > 6
    			|| str.length() < 3) {
    		return false;
    	}

    	for (int i = 0; i < str.length(); i++) {
    		if (!PhoneNumberUtil.isDigit(str.charAt(i))) {
    			return false;
    		}
    	}
    	return true;
    }

    /**
     * Only '0' through '9' qualify, unlike Character.isDigit, which also accepts digits from other
     * scripts.
     */
    private static Boolean isDigit(Character c) {
    	return (((c.compareTo('0') == 0)
    			||(c.compareTo('1') == 0)
    			||(c.compareTo('2') == 0)
    			||(c.compareTo('3') == 0)
    			||(c.compareTo('4') == 0)
    			||(c.compareTo('5') == 0)
    			||(c.compareTo('6') == 0)
    			||(c.compareTo('7') == 0)
    			||(c.compareTo('8') == 0)
    			||(c.compareTo('9') == 0)
    			) ? true:false);
    }

    /**
     * Unless CommonUtil.isLowVersion is true, a valid associated account number beginning with +
     * wins over phoneNumber; otherwise phoneNumber is used if valid. When neither qualifies, the
     * pair holds phoneNumber unchanged and false.
     */
    public static Pair<String,Boolean> retrieveInternationalPhoneNumberValidPair(Context context, String phoneNumber, String associatedPhoneNumberAccount){
    	
		String internationalPhoneNumber = phoneNumber;
		Boolean isValidPhoneNumber = false;
		if (!CommonUtil.isLowVersion(context)) {
			if (PhoneNumberUtil.isValidPhoneNumber(context,
					associatedPhoneNumberAccount) && associatedPhoneNumberAccount.startsWith("+")) {
				internationalPhoneNumber = PhoneNumberUtil.getInternationalNumber(
						context, associatedPhoneNumberAccount);
				isValidPhoneNumber = true;
			} else if (PhoneNumberUtil.isValidPhoneNumber(
					context, phoneNumber)) {
				internationalPhoneNumber = PhoneNumberUtil
						.getInternationalNumber(context, phoneNumber);
				isValidPhoneNumber = true;
			}
		} else {
			if (PhoneNumberUtil.isValidPhoneNumber(
					context, phoneNumber)) {
				internationalPhoneNumber = PhoneNumberUtil
						.getInternationalNumber(context, phoneNumber);
				isValidPhoneNumber = true;
			}
		}
		
		return new Pair<String, Boolean>(
				internationalPhoneNumber, isValidPhoneNumber);
    }
	

	/**
	 * A + is prepended when missing and the result normalized through getInternationalNumber, so
	 * "33612345678" becomes "+33612345678"; strings already starting with + are returned as they
	 * are, without validation.
	 */
	public static String getInternationalNumberFromServer(Context context, String phoneNumber) {
		String resultNumber = null;
		if (StringUtil.isEmpty(phoneNumber)) {
			resultNumber = null;
		} else {
			if (phoneNumber.startsWith("+") == false) {
				StringBuffer sBuffernumber = new StringBuffer();
				sBuffernumber.append("+");
				sBuffernumber.append(phoneNumber);
				phoneNumber = getInternationalNumber(context, sBuffernumber.toString());
			}
			resultNumber = phoneNumber;
		}
		return resultNumber;
	}
}
