/*
 * Serializable holder for one worksheet item (title, content text, CmbID, flight site and sign
 * type), so it can be passed in fragment arguments.
 */
package com.nortaria.client.device;

import java.io.Serializable;

public class WorkshtInfo implements Serializable {
    public String strTitle;
    public String strContent;
    public int nCmbID;
    public String strFlightSite;
    public int nSignType;

    public WorkshtInfo(String strTitle,String strContent,int nCmbID,String strFlightSite,int nSignType){
        this.strTitle=strTitle;
        this.strContent=strContent;
        this.nCmbID=nCmbID;
        this.strFlightSite=strFlightSite;
        this.nSignType=nSignType;
    }

}
