/*
 * Turns VoIP session event payloads, already decoded into nested string-keyed maps, into PhoneItem
 * objects and plain values. Each contact string is split by RecipientUtil into a number part and
 * an fqdn part. The number is normalised by PhoneNumberUtil and then looked up or created through
 * the PhoneDataProvider singleton. Some paths also write mgm_type and fqdn onto phones they had to
 * create. The local user's phone from getMyPhone is used to drop the user from participant lists
 * and to pick the user's own entry from per-contact invitation and in-call maps, matched on the
 * part of each key before "@".
 */
package com.dormeren.smartms.data.helper;

import android.content.ContentValues;
import android.content.Context;
import android.util.Pair;

import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.VoipParticipantList;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.util.DateUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.PhoneNumberUtil;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every member is static and the class holds no state besides TAG, so callers use it without
 * creating an instance.
 */
public class VoipParticipantParseHelper {
    /**
     * The tag is derived from VoipParticipantList rather than from this helper, so these log lines
     * appear under that class's tag.
     */
    private static final String TAG = Logger.getTagForClass(VoipParticipantList.class);

    /**
     * Returns null only for a null voipMap. Otherwise it returns a list whose caller is always set
     * to the given caller, even when the "ParticipantList" key is missing; in that case no status
     * list is set at all. Each of the nine status keys is parsed independently with the same
     * removeMySelf flag.
     */
    public static VoipParticipantList getVoipParticipantList(Map<String, Object> voipMap, Context context,
                                                             boolean removeMySelf, PhoneItem caller) {
        if (voipMap == null) {
            Logger.w(TAG, "getVoipParticipantList : voipMap is null");
            return null;
        }
        VoipParticipantList voipParticipantList = new VoipParticipantList();
        // Unchecked cast: a "ParticipantList" value that is present but not a map throws
        // ClassCastException here.
        Map<String, Object> participantListMap = (Map<String, Object>) voipMap.get("ParticipantList");
        if (participantListMap != null) {
            // A status key that is missing or empty yields an empty list, not null, so each setter
            // below receives a non-null list whenever the participant map exists.
            ArrayList<PhoneItem> voipParicipantInvited = getParticipantListByTag(participantListMap, "INVITED", context, removeMySelf);
            ArrayList<PhoneItem> voipParicipantAttending = getParticipantListByTag(participantListMap, "ATTENDING", context, removeMySelf);
            ArrayList<PhoneItem> voipParicipantHungup = getParticipantListByTag(participantListMap, "HUNGUP", context, removeMySelf);
            ArrayList<PhoneItem> voipParicipantAway = getParticipantListByTag(participantListMap, "AWAY", context, removeMySelf);
            ArrayList<PhoneItem> voipParicipantDeclined = getParticipantListByTag(participantListMap, "DECLINED", context, removeMySelf);
            ArrayList<PhoneItem> voipParicipantBusy = getParticipantListByTag(participantListMap, "BUSY", context, removeMySelf);
            ArrayList<PhoneItem> voipParicipantSpeaking = getParticipantListByTag(participantListMap, "SPEAKING", context, removeMySelf);
            ArrayList<PhoneItem> voipParicipantUnanswering = getParticipantListByTag(participantListMap, "UNANSWERING", context, removeMySelf);
            ArrayList<PhoneItem> voipParicipantFeautureNotAllowed = getParticipantListByTag(participantListMap, "FEATURE_NOT_ALLOWED", context, removeMySelf);

            voipParticipantList.setVoipInvitedParticipant(voipParicipantInvited);
            voipParticipantList.setVoipAttendingParticipant(voipParicipantAttending);
            voipParticipantList.setVoipParicipantHungup(voipParicipantHungup);
            voipParticipantList.setVoipAwayParticipant(voipParicipantAway);
            voipParticipantList.setVoipDeclinedParticipant(voipParicipantDeclined);
            voipParticipantList.setVoipBusyParticipant(voipParicipantBusy);
            voipParticipantList.setVoipSpeakingParticipant(voipParicipantSpeaking);
            voipParticipantList.setVoipUnansweringParticipant(voipParicipantUnanswering);
            voipParticipantList.setVoipFeatureNotAllowedParticipant(voipParicipantFeautureNotAllowed);
        }
        voipParticipantList.setCallerPhoneItem(caller);
        return voipParticipantList;
    }

    /**
     * Resolves every contact string listed under tagValue into a PhoneItem, in the order given,
     * keeping duplicates. The result is always a fresh list; it is empty for a null map, a missing
     * key or an empty list.
     */
    @SuppressWarnings("unchecked")
    private static ArrayList<PhoneItem> getParticipantListByTag(Map<String, Object> participantListMap, String tagValue, Context context, boolean removeMySelf) {
        if (participantListMap == null)
            return new ArrayList<PhoneItem>();
        ArrayList<PhoneItem> phoneItems = new ArrayList<PhoneItem>();
        // The value under the tag is assumed to be an ArrayList of strings; any other type fails
        // the cast.
        ArrayList<String> participantList = (ArrayList<String>) participantListMap.get(tagValue);
        if (participantList != null && participantList.size() != 0) {
            for (String msisdnFqdn : participantList) {
                // The first element of the pair is the number part of the contact string and the
                // second is its fqdn part.
                Pair<String, String> internationalNumberFqdnPair = RecipientUtil.getInternationalNumberAndFqdnFromRecipient(msisdnFqdn);

                // getMyPhone is read again on every iteration and must return a phone, because its
                // number is read right away.
                PhoneItem myPhone = PhoneDataProvider.getInstance(context).getMyPhone();
                String myInternationalNumber = myPhone.getInternationalNumber();
                // The raw number is normalised with the server-side conversion before lookup, so
                // that it matches the format used to store phones.
                String internationalNumber = PhoneNumberUtil.getInternationalNumberFromServer(context, internationalNumberFqdnPair.first);
                PhoneItem phoneItem = PhoneDataProvider.getInstance(context)
                        .getPhoneItemByNumber(internationalNumber);

                // Only phones that did not exist yet are created and tagged with MGM_TYPE_MGM and
                // the contact's fqdn. Phones that already exist keep their stored fqdn and type
                // untouched.
                if (phoneItem == null) {
                    phoneItem = PhoneDataProvider
                            .getInstance(context).getOrCreatePhoneWithRecipientByNumber(internationalNumber);
                    ContentValues fromValues = new ContentValues();
                    fromValues.put("mgm_type", LocalDB.TablePhones.MGM_TYPE_MGM);
                    fromValues.put("fqdn", internationalNumberFqdnPair.second);
                    PhoneDataProvider.getInstance(context).updatePhoneItem(phoneItem, fromValues);
                }
                // The user's own entry is skipped only when removeMySelf is true. With false, the
                // user appears in the list like any other participant. The check compares the
                // stored international numbers exactly.
                if (phoneItem == null || (phoneItem.getInternationalNumber().equals(myInternationalNumber) && removeMySelf))
                    continue;
                if (phoneItems == null)
                    phoneItems = new ArrayList<PhoneItem>();
                phoneItems.add(phoneItem);
            }
        }
        return phoneItems;
    }

    /** ============================================================================================
     * ============================= PARTICIPANT LEFT ==============================================
     * ==================================================================================== */

    public static PhoneItem getParticipantLeft(Map<String, Object> participantLeftMap, Context context) {
        // Returns null for a null map or for an empty or missing "Contact". Unlike the list
        // parsers, this uses PhoneNumberUtil.getInternationalNumber rather than the server
        // variant, and it writes no mgm_type or fqdn to a created phone.
        if (participantLeftMap == null)
            return null;
        PhoneItem phoneItem = null;
        // "Contact" holds a single contact string, not a list.
        String msisdnFqdn = (String) participantLeftMap.get("Contact");
        if (!StringUtil.isEmpty(msisdnFqdn)) {
            Pair<String, String> internationalNumberFqdnPair = RecipientUtil.getInternationalNumberAndFqdnFromRecipient(msisdnFqdn);

            phoneItem = PhoneDataProvider
                    .getInstance(context).getOrCreatePhoneWithRecipientByNumber(PhoneNumberUtil.getInternationalNumber(context, internationalNumberFqdnPair.first));
        }
        return phoneItem;
    }

    /**
     * Returns null for a null map and also when "Contacts" is missing or empty, so callers must
     * handle null rather than an empty list. Otherwise it returns one PhoneItem per contact,
     * duplicates included. New phones are tagged the same way as in getParticipantListByTag, and
     * the local user is never filtered out.
     */
    public static List<PhoneItem> getParticipantInvited(Map<String, Object> participantInvitedMap, Context context) {
        if (participantInvitedMap == null)
            return null;
        @SuppressWarnings("unchecked")
        ArrayList<String> msisdnFqdns = (ArrayList<String>) participantInvitedMap.get("Contacts");
        List<PhoneItem> phoneList = null;
        if (msisdnFqdns != null && msisdnFqdns.size() > 0) {
            phoneList = new ArrayList<PhoneItem>();
            for (int i = 0; i < msisdnFqdns.size(); i++) {
                Pair<String, String> internationalNumberFqdnPair = RecipientUtil.getInternationalNumberAndFqdnFromRecipient(msisdnFqdns.get(i));
                String internationalPhoneNumber = PhoneNumberUtil.getInternationalNumberFromServer(context, internationalNumberFqdnPair.first);
                PhoneItem phoneItem = PhoneDataProvider.getInstance(context).getPhoneItemByNumber(internationalPhoneNumber);

                if (phoneItem == null) {
                    phoneItem = PhoneDataProvider
                            .getInstance(context).getOrCreatePhoneWithRecipientByNumber(internationalPhoneNumber);
                    ContentValues fromValues = new ContentValues();
                    fromValues.put("mgm_type", LocalDB.TablePhones.MGM_TYPE_MGM);
                    fromValues.put("fqdn", internationalNumberFqdnPair.second);
                    PhoneDataProvider.getInstance(context).updatePhoneItem(phoneItem, fromValues);
                }
                phoneList.add(phoneItem);
            }
        }

        return phoneList;
    }

    /**
     * Reads "SessionGroupId" from the same invited payload. It returns null for a null map or an
     * absent key, and the context is not consulted.
     */
    public static String getSessionGroupId(Map<String, Object> participantInvitedMap, Context context) {
        if (participantInvitedMap == null)
            return null;
        return (String) participantInvitedMap.get("SessionGroupId");
    }

    /** ============================================================================================
     * ============================= PARTICIPANT REFUSED ===========================================
     * ==================================================================================== */

    public static Pair<PhoneItem, String> getParticipantRefused(Map<String, Object> participantRefusedMap, Context context) {
        // Returns null only for a null map. Otherwise it always returns a pair: the first element
        // is null when "Contact" is missing or empty, and the second is null when there is no
        // "Reason".
        if (participantRefusedMap == null)
            return null;
        PhoneItem phoneItem = null;
        String msisdnFqdn = (String) participantRefusedMap.get("Contact");
        String reason = null;
        if (participantRefusedMap.containsKey("Reason")) {
            reason = (String) participantRefusedMap.get("Reason");
        }
        if (!StringUtil.isEmpty(msisdnFqdn)) {
            Pair<String, String> internationalNumberFqdnPair = RecipientUtil.getInternationalNumberAndFqdnFromRecipient(msisdnFqdn);

            // The number is normalised with the server variant, but a phone created here gets no
            // mgm_type or fqdn update.
            String internationalPhoneNumber = PhoneNumberUtil.getInternationalNumberFromServer(context, internationalNumberFqdnPair.first);
            phoneItem = PhoneDataProvider
                    .getInstance(context).getOrCreatePhoneWithRecipientByNumber(internationalPhoneNumber);
        }
        return new Pair<PhoneItem, String>(phoneItem, reason);
    }

    /** ============================================================================================
     * ============================= PARTICIPANT JOINED ============================================
     * ==================================================================================== */

    public static PhoneItem getParticipantJoined(Map<String, Object> participantJoinedMap, Context context) {
        // Same flow as getParticipantLeft: null for a null map or an empty "Contact", otherwise a
        // looked-up or newly created phone with no extra tagging.
        if (participantJoinedMap == null)
            return null;
        PhoneItem phoneItem = null;
        String msisdnFqdn = (String) participantJoinedMap.get("Contact");
        if (!StringUtil.isEmpty(msisdnFqdn)) {
            Pair<String, String> internationalNumberFqdnPair = RecipientUtil.getInternationalNumberAndFqdnFromRecipient(msisdnFqdn);

            phoneItem = PhoneDataProvider
                    .getInstance(context).getOrCreatePhoneWithRecipientByNumber(PhoneNumberUtil.getInternationalNumber(context, internationalNumberFqdnPair.first));
        }
        return phoneItem;
    }


    /** ============================================================================================
     * ============================= GET INVITATION TIMES ==========================================
     * ==================================================================================== */

    public static long getVoipInvitationTime(Context mContext, Map<String, Object> bodyMap) {
        // Stays 0 when "InvitationTimes" is absent, when no key matches the user, or when the
        // matched value is empty. So callers receive 0 rather than null for "no invitation time".
        long invitationDate = 0;
        @SuppressWarnings("unchecked")
        Map<String, String> invitationTimesMap = (Map<String, String>) bodyMap
                .get("InvitationTimes");
        if (invitationTimesMap != null) {

            PhoneItem myPhone = PhoneDataProvider.getInstance(mContext).getMyPhone();
            // Keys carry the number without "+", so the local number is stripped to match. For
            // example, "+4412" becomes "4412" and matches the key "4412@host".
            String myInternationalNumber = myPhone.getInternationalNumber().replace("+", "");
            String myInvitationDateStringFormat = null;
            Set<String> invitationTimesMapKeys = invitationTimesMap.keySet();
            for (String key : invitationTimesMapKeys) {
                // Only the text before the first "@" is compared. A key with no "@" is compared as
                // a whole.
                String internationalNumber = key.split("@")[0];
                // The first matching key ends the search, and later keys for the same number are
                // ignored.
                if (!StringUtil.isEmpty(internationalNumber) && internationalNumber.equals(myInternationalNumber)) {
                    myInvitationDateStringFormat = invitationTimesMap.get(key);
                    break;
                }
            }
            if (!StringUtil.isEmpty(myInvitationDateStringFormat)) {
                // The value is parsed as a W3C date-time string and returned as epoch
                // milliseconds.
                Date myInvitationDate = DateUtil.getW3CDate(myInvitationDateStringFormat);
                invitationDate = myInvitationDate.getTime();
            }
            return invitationDate;
        } else {
            return invitationDate;
        }
    }

    /** ============================================================================================
     * ============================= GET IN CALL DURATIONS =========================================
     * ==================================================================================== */

    public static Pair<Long, Long> getVoipInCallDuration(Context mContext, Map<String, Object> bodyMap) {
        // The InCallDuration DICT is only available for participants who accepted an invitation
        @SuppressWarnings("unchecked")
        Map<String, Map<String, Object>> inCallDurationMap = (Map<String, Map<String, Object>>) bodyMap
                .get("InCallDurations");
        // Returns null when "InCallDurations" is absent or has no entry for the user, meaning the
        // user never joined. Otherwise it returns a pair of the start time and the duration, both
        // in milliseconds.
        if (inCallDurationMap != null) {

            PhoneItem myPhone = PhoneDataProvider.getInstance(mContext).getMyPhone();
            String myInternationalNumber = myPhone.getInternationalNumber();
            // The "+" is removed because the keys hold the bare number before "@", the same
            // matching rule used for invitation times.
            myInternationalNumber = myInternationalNumber.replace("+", "");
            Map<String, Object> myStartDateAndDurationMap = null;
            Set<String> inCallDurationMapKeys = inCallDurationMap.keySet();
            for (String key : inCallDurationMapKeys) {
                String internationalNumber = key.split("@")[0];
                if (!StringUtil.isEmpty(internationalNumber) && internationalNumber.equals(myInternationalNumber)) {
                    myStartDateAndDurationMap = inCallDurationMap.get(key);
                    break;
                }
            }
            if (myStartDateAndDurationMap == null) {
                Logger.d(TAG, "getVoipInCallDuration : 'myPhoneNumber' doesn't exist in InCallDurations map -> user has no joined the session (busy, unanswering, or declined)");
                return null;
            }
            String startDateStringFormat = (String) myStartDateAndDurationMap
                    .get("StartDate");
            // "Duration" is read as a Double and truncated to whole seconds, so 12.7 becomes 12.
            long durationInSeconds = ((Double) myStartDateAndDurationMap.get("Duration")).longValue();
            Date startDate = DateUtil.getW3CDate(startDateStringFormat);

            // The seconds are scaled to milliseconds to match the start time. For example, a start
            // parsed to 1000000 ms with a duration of 12 seconds yields the pair (1000000, 12000).
            return new Pair<Long, Long>(startDate.getTime(), durationInSeconds * 1000);
        } else {
            return null;
        }
    }

}
