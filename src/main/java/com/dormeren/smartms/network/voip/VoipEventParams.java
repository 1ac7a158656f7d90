/*
 * Shared string and integer constants for the VoIP layer: event names, parameter keys,
 * floor-request failure reasons, refusal reasons and configuration values. The one piece of logic
 * is CLIENT_STACK_REASON_MAP, which translates a refusal reason string from VoipSIPRefusedReason
 * into the matching integer code on VoipSessionItem. All members are static constants, so the file
 * holds no state of its own.
 */
package com.dormeren.smartms.network.voip;

import com.dormeren.smartms.data.item.VoipSessionItem;

import java.util.HashMap;

public class VoipEventParams {
    /**
     * Keys naming participant events; compared as exact, case-sensitive strings.
     */
    public static final String PARTICIPANT_JOINED_KEY = "ParticipantJoined";
    public static final String PARTICIPANT_LEFT_KEY = "ParticipantLeft";
    public static final String PARTICIPANT_REFUSED_KEY = "ParticipantRefused";
    public static final String PARTICIPANT_REACHED_KEY = "ParticipantReached";
    public static final String PARTICIPANT_INVITED_KEY = "ParticipantInvited";
    public static final String REASON = "Reason";
    /**
     * Event names for the result of requesting or releasing the media burst, one OK and one FAIL
     * value for each.
     */
    public static final String SW_SIP_EVENT_MEDIABURST_REQUEST_OK = "SW_SIP_EVENT_MEDIABURST_REQUEST_OK";
    public static final String SW_SIP_EVENT_MEDIABURST_REQUEST_FAIL = "SW_SIP_EVENT_MEDIABURST_REQUEST_FAIL";
    public static final String SW_SIP_EVENT_MEDIABURST_RELEASE_OK = "SW_SIP_EVENT_MEDIABURST_RELEASE_OK";
    public static final String SW_SIP_EVENT_MEDIABURST_RELEASE_FAIL = "SW_SIP_EVENT_MEDIABURST_RELEASE_FAIL";
    /**
     * Media-burst state names, separate from the request and release result events above.
     */
    public static final String MEDIA_BURST_TAKEN = "MediaBurstTaken";
    public static final String MEDIA_BURST_REVOKE = "MediaBurstRevoke";
    public static final String MEDIA_BURST_IDLE = "MediaBurstIdle";
    public static final String SESSION_GROUP_ID = "SessionGroupId";
    public static final String CONTACT = "Contact";
    public static final String CONTACTS = "Contacts";
    public static final String PARTICIPANT_LIST = "ParticipantList";
    public static final String GROUP_NAMES = "GroupNames";
    public static final String GROUP_USERS_LIST = "GroupUsersList";
    public static final String GROUP_ADDED_USERS = "GroupAddedUsers";
    public static final String FLOOR_OWNER = "FloorOwner";
    /**
     * Key value is the lowercase word "error", unlike the capitalised keys above it.
     */
    public static final String ERROR_REASON = "error";

    /**
     * Each failure reason exists twice, once as a string key and once as an int code with the same
     * name minus _KEY. Nothing in this file maps one form to the other.
     */
    public static interface VoipPocFloorFailReason {

        public static final String BURST_DENIED_FLOOR_BUSY_KEY = "BURST_DENIED_FLOOR_BUSY";
        public static final String BURST_DENIED_ALONE_KEY = "BURST_DENIED_ALONE";
        public static final String BURST_DENIED_NO_BURST_CREDIT_KEY = "BURST_DENIED_NO_BURST_CREDIT";
        public static final String BURST_DENIED_INTERNAL_ERROR_KEY = "BURST_DENIED_INTERNAL_ERROR";
        public static final String BURST_FLOOR_ALREADY_IDLE_KEY = "BURST_FLOOR_ALREADY_IDLE";
        public static final String BURST_INVALID_RELEASE_UNAUTHORIZED_KEY = "BURST_INVALID_RELEASE_UNAUTHORIZED";
        /**
         * Codes run 0 to 5 in the same order as the string keys above.
         */
        public static final int BURST_DENIED_FLOOR_BUSY = 0;
        public static final int BURST_DENIED_ALONE = 1;
        public static final int BURST_DENIED_NO_BURST_CREDIT = 2;
        public static final int BURST_DENIED_INTERNAL_ERROR = 3;
        public static final int BURST_FLOOR_ALREADY_IDLE = 4;
        public static final int BURST_INVALID_RELEASE_UNAUTHORIZED = 5;
        /**
         * Sits outside the 0 to 5 range so it cannot collide with a specific reason.
         */
        public static final int VOIP_POC_DEFAULT_ERROR = -1;

    }

    public static interface VoipStopClientReason {

        /**
         * An anonymous HashMap subclass filled by an instance initializer. It is public and
         * mutable, so any code can change it for every reader. get returns null for a reason
         * string that is not listed, and assigning that result to an int unboxes it and throws
         * NullPointerException.
         */
        public static final HashMap<String, Integer> CLIENT_STACK_REASON_MAP = new HashMap<String, Integer>() {
            {
                put(VoipSIPRefusedReason.UNKNOWN_SUBSCRIBER, VoipSessionItem.UNKNOWN_SUBSCRIBER);
                put(VoipSIPRefusedReason.UNANSWERING, VoipSessionItem.UNANSWERING);
                put(VoipSIPRefusedReason.DECLINED, VoipSessionItem.DECLINED);
                put(VoipSIPRefusedReason.BUSY, VoipSessionItem.BUSY);
                put(VoipSIPRefusedReason.INTERNAL_ERROR, VoipSessionItem.INTERNAL_ERROR);
                // The constant is named NOT_ALLOWED, but its string value is
                // "FEATURE_NOT_ALLOWED", and it maps to VoipSessionItem.FEATURE_NOT_ALLOWED.
                put(VoipSIPRefusedReason.NOT_ALLOWED, VoipSessionItem.FEATURE_NOT_ALLOWED);
                put(VoipSIPRefusedReason.CUG_DENIED, VoipSessionItem.CUG_DENIED);
                // Keyed by the exact text "no network", lowercase with a space, so only that
                // spelling matches.
                put(VoipSIPRefusedReason.NO_NETWORK, VoipSessionItem.NO_NETWORK);
            }
        };
    }

    /**
     * Compile-time string constants, so the map above can use them even though this interface is
     * declared after it.
     */
    public static interface VoipSIPRefusedReason {
        public static final String UNKNOWN_SUBSCRIBER = "UNKNOWN_SUBSCRIBER";
        public static final String UNANSWERING = "UNANSWERING";
        public static final String DECLINED = "DECLINED";
        public static final String BUSY = "BUSY";
        public static final String INTERNAL_ERROR = "INTERNAL_ERROR";
        public static final String NOT_ALLOWED = "FEATURE_NOT_ALLOWED";
        public static final String CUG_DENIED = "CUG_DENIED";
        public static final String NO_NETWORK = "no network";
    }


    /**
     * VoIP configuration params
     */
    public interface VoipConfigParam {
        /**
         * Values compared against configuration entries; "PoC" is mixed case and must match
         * exactly.
         */
        String LIVE = "live";

        String POC = "PoC";

        /**
         * Media type names for a session, lowercase.
         */
        String SESSION_MEDIA_VIDEO = "video";
        String SESSION_MEDIA_AUDIO = "audio";
    }
}
