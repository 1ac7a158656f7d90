package com.dormeren.smartms.data.item;

import android.os.Parcel;

/**
 * Declares its own body and hidden fields. getBody and isHidden override the SmsMessage ones, so a
 * body from the SmsMessage constructors, or a value from setHidden, is not seen through them here.
 */
public class SystemSmsMessage extends SmsMessage {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public String getBody() {
        return body;
    }

    public void _setBody(String body) {
        this.body = body;
    }

    private String body;
    private boolean hidden = false;

    public boolean isHidden() {
        return hidden;
    }

    public void _setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getAddress() {
        return address;
    }

    public void _setAddress(String address) {
        this.address = address;
    }

    private String address;

    private int delivery;

    public int getDelivery() {
        return delivery;
    }

    public void _setDelivery(int delivery) {
        this.delivery = delivery;
    }
}
