/*
 * Carries the flight details checked before a charge is submitted; isStateCansign returns null
 * when submission may go ahead and otherwise the message to show.
 */
package com.nortaria.client.charge;

import com.nortaria.client.util.GseUtil;

import java.io.Serializable;

public class ChargeParam implements Serializable {
	public String strArrvTime;
	public String strLeavTime;

	public String strFlightNoIn;
	public String strFlightNoOu;
	
	public String strFStateIn = "";			// 进港飞机状态
	public String strFStateOu = "";			// 出港飞机状态
	public int nCmbID = 0;

	public int nFlsiteType;
	public String strFlsite = "";

	/**
	 * The checks run in order and the first hit wins: an inbound flight not yet arrived, an
	 * outbound flight that has taken off, a cancelled inbound flight, and, only when there is no
	 * inbound flight number, a cancelled outbound one. For example, an outbound-only flight with
	 * an empty state passes every check and gets null.
	 */
	public String isStateCansign() {
		if(!GseUtil.isEmpty(strFlightNoIn) && !strFStateIn.equals("到达"))
			return "航班未到达，无法提交";
		
		if(strFStateOu.equals("起飞")) {
			return "航班已起飞，无法提交";
		}
		
		if(strFStateIn.equals("取消")) {
			return "航班已取消，无法提交";
		}
		
		if(GseUtil.isEmpty(strFlightNoIn) && strFStateOu.equals("取消"))
			return "航班已取消，无法提交";
		
		return null;
	}
}
