package com.dormeren.smartms.data.item;

import android.os.Parcel;

/**
 * Declares its own body field. getBody overrides the SmsMessage one, so a body from the SmsMessage
 * constructors is not seen through it here. isHidden and _setHidden use the SmsMessage hidden state,
 * so a value from setHidden is seen here too.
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

    public boolean isHidden() {
        return super.isHidden();
    }

    public void _setHidden(boolean hidden) {
        setHidden(hidden);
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
