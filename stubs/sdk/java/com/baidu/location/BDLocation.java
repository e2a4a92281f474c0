// Stand-in for the Baidu Location SDK (BDLocation), written for this project: one result of
// LocationClient. getLocType() is TypeGpsLocation or TypeNetWorkLocation for a position, or
// TypeCriteriaException when none is available (latitude and longitude are then 0).
package com.baidu.location;

public class BDLocation {

    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeNetWorkLocation = 161;

    private int locType = TypeCriteriaException;
    private String locTypeDescription = "";
    private double latitude = 0;
    private double longitude = 0;
    private String country = null;
    private String province = null;
    private String city = null;

    BDLocation(int locType, String locTypeDescription) {
        this.locType = locType;
        this.locTypeDescription = locTypeDescription;
    }

    void setPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    void setAddress(String country, String province, String city) {
        this.country = country;
        this.province = province;
        this.city = city;
    }

    public int getLocType() {
        return locType;
    }

    public String getLocTypeDescription() {
        return locTypeDescription;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    // Address parts are null unless the option asked for the address and the device's Geocoder
    // found one.
    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }
}
