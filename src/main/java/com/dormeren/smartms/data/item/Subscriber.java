/*
 * Holds one subscriber's fqdn, msisnd, subscriber type and a ContentValues set, all filled through
 * setters after the no-argument constructor. The static keyMap is filled once when the class loads
 * and maps eight capitalized key names to snake_case names. The last three of those names equal
 * column names read by PhoneItem's cursor constructor.
 */
package com.dormeren.smartms.data.item;

import android.content.ContentValues;

import com.dormeren.smartms.constant.CUGParameter;

import java.util.HashMap;
import java.util.Map;

public class Subscriber {

    private String fqdn;

    private String msisnd;
    
    /**
     * Stored and returned by reference, so changes a caller makes to the ContentValues are seen
     * through this object.
     */
    private ContentValues contactValues;
    
    public static final long PICTURE_TIMESTAMP_NOT_UPDATED = -1;

    /**
     * Public and mutable, so entries added anywhere are shared by every user of the class; a key
     * not listed gives null.
     */
    public static final Map<String, String> keyMap = new HashMap<String, String>();

    public Subscriber() {
        // do nothing
    }

    private CUGParameter.SubscriberTypeEnum subscriberType;

    public CUGParameter.SubscriberTypeEnum getSubscriberType() {
        return subscriberType;
    }

    public void setSubscriberType(CUGParameter.SubscriberTypeEnum type_subscriber) {
        this.subscriberType = type_subscriber;
    }

    public String getFqdn() {
        return fqdn;
    }

    public void setFqdn(String fqdn) {
        this.fqdn = fqdn;
    }

    public String getMsisnd() {
        return msisnd;
    }

    public void setMsisnd(String msisnd) {
        this.msisnd = msisnd;
    }

    public ContentValues getContactValues() {
        return contactValues;
    }

    public void setContactValues(ContentValues contactValues) {
        this.contactValues = contactValues;
    }

    static {
        // Runs once when the class is loaded, before any code can read keyMap through this class.
        keyMap.put("FirstName", "first_name");
        keyMap.put("LastName", "last_name");
        keyMap.put("PictureTimestamp", "picture_timestamp");
        keyMap.put("Email", "email");
        keyMap.put("Position", "position");

        keyMap.put("AllowVoip", "allow_voip");
        keyMap.put("AllowWalkieTalkie", "allow_walkie_talkie");
        keyMap.put("AllowCallOut", "allow_call_out");

    }

}
