/*
 * Serializable holder for three bridge readings kept as strings, all set to empty strings by the
 * constructor.
 */
package com.nortaria.client.dispcomm;

import java.io.Serializable;

public class BridgeParam implements Serializable {
    public String BridgeHeight; //登机桥高度
    public String PortAngle;    //接机口角度
    public String WheelAngle;   //前轮角度

    public BridgeParam() {
        BridgeHeight = "";
        PortAngle = "";
        WheelAngle = "";
    }
}
