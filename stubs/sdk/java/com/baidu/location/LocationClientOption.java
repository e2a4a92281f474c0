// Stand-in for the Baidu Location SDK (LocationClientOption), written for this project: the
// options LocationClient reads.
package com.baidu.location;

public class LocationClientOption {

    // High accuracy, the only mode the app uses: GPS (when opened) and the network provider.
    public enum LocationMode {
        Hight_Accuracy
    }

    boolean isOpenGps = false;
    int scanSpan = 0;
    boolean isNeedAddress = false;

    public LocationClientOption() {
    }

    public void setOpenGps(boolean openGps) {
        isOpenGps = openGps;
    }

    // Positions are reported as Android's LocationManager gives them (WGS-84 degrees); no
    // conversion to the requested coordinate type is made.
    public void setCoorType(String coorType) {
    }

    // Milliseconds between results; below 1000 a single result is reported per start().
    public void setScanSpan(int span) {
        scanSpan = span;
    }

    public void setLocationMode(LocationMode mode) {
    }

    // Fill country, province and city through android.location.Geocoder.
    public void setIsNeedAddress(boolean needAddress) {
        isNeedAddress = needAddress;
    }
}
