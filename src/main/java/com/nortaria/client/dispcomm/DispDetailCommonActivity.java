/*
 * Fills the base detail screen with two pages, dispatch detail and charge information; the charge
 * page gets flight and stand data copied from the task.
 */
package com.nortaria.client.dispcomm;

import android.os.Bundle;

import com.nortaria.client.charge.ChargeFragment;
import com.nortaria.client.charge.ChargeParam;

public class DispDetailCommonActivity extends DispDetailActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //收费界面
        ChargeParam param=new ChargeParam();
        param.nCmbID = mTaskInfo.nCmbID;
        param.strFlsite = mTaskInfo.strFlightSite;
        param.strFlightNoIn = mTaskInfo.strFlightNoIn;
        param.strFlightNoOu = mTaskInfo.strFlightNoOu;
        param.strFStateIn = mTaskInfo.strFStateIn;
        param.strFStateOu = mTaskInfo.strFStateOu;
        param.nFlsiteType = mTaskInfo.nFlightSiteType;
        param.strArrvTime = mTaskInfo.strTimeIn;
        param.strLeavTime = mTaskInfo.strTimeOu;

        //调度界面
        mDetailFragment = DispDetailFragment.newInstance(mTaskInfo, mTaskElem);
        mChargeFragment = ChargeFragment.newInstance(mTaskInfo, param);

        // Titles and fragments are added in matching order, so index 0 is the detail page that the
        // base class's tab-0 handling drives.
        mTitleList.add("调度详情");
        mTitleList.add("收费信息");

        mFragmentList.add(mDetailFragment);
        mFragmentList.add(mChargeFragment);
    }
}
