package com.dormeren.smartms.data.item;

/**
 * Position of a location attachment, kept as JSON in the attachment's extra column.
 */
public class LocationItem {

    private String address;
    private String latitude;
    private String longitude;
    private boolean addressType;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public boolean isAddressType() {
        return addressType;
    }

    public void setAddressType(boolean addressType) {
        this.addressType = addressType;
    }
}
