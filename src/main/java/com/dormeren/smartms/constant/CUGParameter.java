package com.dormeren.smartms.constant;

/**
 * Values of the closed user group (organisation) parameters.
 */
public class CUGParameter {

    /**
     * How the organisation collects the subscriber's data (pref SubscriberDataStatus holds the
     * value); the name is the SIP "Reason" of a subscriber data message.
     */
    public enum SubscriberDataStatusEnum {
        OFF(0, "Off"),
        ON_REQUEST(1, "OnRequest"),
        ON_TRACKING(2, "OnTracking");

        private final long mValue;
        private final String mName;

        SubscriberDataStatusEnum(long value, String name) {
            mValue = value;
            mName = name;
        }

        public long getValue() {
            return mValue;
        }

        public String getName() {
            return mName;
        }
    }

    /**
     * The fields of the subscriber data, named as in the pref listing the fields to send.
     */
    public enum SubscriberDataToSendEnum {
        GEOLOCATION_ADDRESS("GeolocationAddress");

        private final String mName;

        SubscriberDataToSendEnum(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }

    /**
     * The subscriber's device; the type is the phones.device_type value (0 unknown / app not
     * installed, 1 android, 2 ios, 3 webchat).
     */
    public enum SubscriberTypeEnum {
        NOT(0),
        ANDROID(1),
        IOS(2),
        WEBCHAT(3);

        private final int mType;

        SubscriberTypeEnum(int type) {
            mType = type;
        }

        public int getType() {
            return mType;
        }
    }
}
