/*
 * Carries a combination id and the inbound and outbound flight states. isStateCansign allows
 * signing when the inbound state is empty or 到达 and the outbound state is not 起飞.
 */
package com.nortaria.client.dispcomm;

import com.nortaria.client.util.GseUtil;

import java.io.Serializable;

public class ChargeParam implements Serializable {
    public int nCmbID;
    public String strFStateIn;      // 进港航班状态
    public String strFStateOu;      // 出港航班状态

    public ChargeParam() {
        nCmbID = 0;
        strFStateIn = "";
        strFStateOu = "";
    }

    public boolean isStateCansign() {
        if (GseUtil.isEmpty(strFStateIn) || strFStateIn.equals("到达")) {
            return !strFStateOu.equals("起飞");
        } else {
            return false;
        }
    }
}
