/*
 * Builds the device dispatch detail screen with three tabs: dispatch detail, charge info and work
 * sheet. It reads the task that the base activity holds in mTaskInfo and copies its flight fields
 * into a ChargeParam for the charge page. It then fills the base class's title and fragment lists
 * in matching order.
 */
package com.nortaria.client.device;

import android.os.Bundle;

import com.nortaria.client.charge.ChargeFragment;
import com.nortaria.client.charge.ChargeParam;
import com.nortaria.client.dispcomm.DispDetailActivity;
import com.nortaria.client.dispcomm.DispDetailFragment;

/**
 * 设备调度工作详情页。设备调度业务中，详情页分为调度详情、收费信息和工作单三个页面，
 * 工作单页面显示设备调度的工作单内容。
 */
public class DispDetailDeviceActivity extends DispDetailActivity {

    /**
     * 创建Activity主函数，实例化三个页面对应的Fragment类，将mTaskInfo和mTaskElem传到调度详情fragment。
     * 另由mTaskInfo中获得收费信息所需的内容组合成ChargeParam对象，传到收费信息fragment。
     * 最后装配三个Fragment
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // This must run first, because every field read below comes from mTaskInfo, which this
        // class never assigns itself.
        super.onCreate(savedInstanceState);

        // Several fields change names in the copy; for example, the arrival and leave times come
        // from strTimeIn and strTimeOu, and the site type comes from nFlightSiteType.
        ChargeParam param = new ChargeParam();
        param.nCmbID = mTaskInfo.nCmbID;
        param.strFlsite = mTaskInfo.strFlightSite;
        param.strFlightNoIn = mTaskInfo.strFlightNoIn;
        param.strFlightNoOu = mTaskInfo.strFlightNoOu;
        param.strFStateIn = mTaskInfo.strFStateIn;
        param.strFStateOu = mTaskInfo.strFStateOu;
        param.nFlsiteType = mTaskInfo.nFlightSiteType;
        param.strArrvTime = mTaskInfo.strTimeIn;
        param.strLeavTime = mTaskInfo.strTimeOu;

        //生成调度详情Fragment
        mDetailFragment = DispDetailFragment.newInstance(mTaskInfo, mTaskElem);

        //生成收费信息Fragment
        mChargeFragment = ChargeFragment.newInstance(mTaskInfo, param);

        // The titles are added in the same order as the fragments below, so index i in mTitleList
        // names the page at index i in mFragmentList. Reordering only one of the two lists would
        // put the wrong label on a page.
        mTitleList.add("调度详情");
        mTitleList.add("收费信息");
        mTitleList.add("工作单");

        mFragmentList.add(mDetailFragment);
        mFragmentList.add(mChargeFragment);
        mFragmentList.add(DispDetailDevworkFragment.newInstance(mTaskInfo)); //工作单Fragment
    }

}
