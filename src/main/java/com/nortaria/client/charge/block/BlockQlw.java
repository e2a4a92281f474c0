/*
 * Shows and validates three usage counts, each chosen from a radio group of three buttons.
 * setDatatoView maps the saved records to the groups, using -1 to mean that no choice was made.
 * isCanSign reads the choices back into the records and rejects the form if any group is
 * unanswered or all three counts are zero. Only after that does it defer to the base check.
 */
package com.nortaria.client.charge.block;

import android.content.Context;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.nortaria.client.cgo.R;
import com.nortaria.client.charge.FlschgInfo;

import java.util.List;

public class BlockQlw extends BlockBase {
    /**
     * Index i of each array is the button for count i. The same array is used to check a button
     * and to read the choice back.
     */
    private static final int[] wstids = new int[]{R.id.RADIO_BTN_WST_0, R.id.RADIO_BTN_WST_1, R.id.RADIO_BTN_WST_2};
    private static final int[] ggtids = new int[]{R.id.RADIO_BTN_GGT_0, R.id.RADIO_BTN_GGT_1, R.id.RADIO_BTN_GGT_2};
    private static final int[] sgtids = new int[]{R.id.RADIO_BTN_SGT_0, R.id.RADIO_BTN_SGT_1, R.id.RADIO_BTN_SGT_2};

    private FlschgInfo mFcWST = null;
    private FlschgInfo mFcGGT = null;
    private FlschgInfo mFcSGT = null;

    private View mView;

    private RadioGroup mRdGpWST;
    private RadioGroup mRdGpGGT;
    private RadioGroup mRdGpSGT;

    public BlockQlw(Context ctx, View viewBlock) {
        super(ctx, viewBlock);

        mView = viewBlock.findViewById(R.id.LAYOUT_CHARGE_QLW);
        // This layout is passed to the base class as its mScroToView.
        mScroToView = mView;

        mRdGpWST = (RadioGroup)mView.findViewById(R.id.RADIOGRP_WST);
        mRdGpGGT = (RadioGroup)mView.findViewById(R.id.RADIOGRP_GGT);
        mRdGpSGT = (RadioGroup)mView.findViewById(R.id.RADIOGRP_SGT);
    }

    @Override
    public void initView(int signtype) {
        mView.findViewById(R.id.LAYOUT_CHARGE_MASK).setVisibility(View.GONE);

        // Always passes 1, whatever signtype is.
        super.initView(SIGNTYPE_SAVE);
    }

    @Override
    public void uploadData(OnUploadFlsChgListener listener) {
        // Validation happens only inside isCanSign; nothing is checked here before delegating.
        super.uploadData(listener);
    }

    @Override
    public void setDatatoView(List<FlschgInfo> flschgList) {
        super.setDatatoView(flschgList);
        // The whole block counts as editable when its single mask is gone.
        boolean isEditable = (mView.findViewById(R.id.LAYOUT_CHARGE_MASK).getVisibility() == View.GONE);
        // 根据保存收费管理的数据，设置对应的图项
        for(FlschgInfo fcinfo : flschgList)
        {
            switch (fcinfo.nSvrType)
            {
                case FSITE_CHGTYPE_WST:
                    mFcWST = fcinfo;
                    break;
                case FSITE_CHGTYPE_GGT:
                    mFcGGT = fcinfo;
                    break;
                case FSITE_CHGTYPE_SGT:
                    mFcSGT = fcinfo;
                    break;
            }
        }


        if(mFcWST == null)
        { // 该服务类型后台未勾选
            // The placeholder uses -1, so no button is checked.
            mFcWST = new FlschgInfo(FSITE_CHGTYPE_WST, -1);
        }
        if(mFcWST.nUseCount != -1)
        {
            // nUseCount must lie between 0 and 2 here; any other non-negative value is outside the
            // array and throws.
            mRdGpWST.check(wstids[mFcWST.nUseCount]);
        }
        // A read-only block hides rows that have no recorded count.
        if(!isEditable && mFcWST.nUseCount == -1)
            mView.findViewById(R.id.LAYOUT_CHGITEM_WST).setVisibility(View.GONE);

        if(mFcGGT == null)
        { // 该服务类型后台未勾选
            mFcGGT = new FlschgInfo(FSITE_CHGTYPE_GGT, -1);
        }
        if(mFcGGT.nUseCount != -1)
        {
            mRdGpGGT.check(ggtids[mFcGGT.nUseCount]);
        }
        // Unlike the first row, this one also hides its separator line.
        if(!isEditable && mFcGGT.nUseCount == -1)
        {
            mView.findViewById(R.id.LAYOUT_CHGITEM_GGT).setVisibility(View.GONE);
            mView.findViewById(R.id.TEXT_CHGLINE_GGT).setVisibility(View.GONE);
        }

        if(mFcSGT == null)
        { // 该服务类型后台未勾选
            mFcSGT = new FlschgInfo(FSITE_CHGTYPE_SGT, -1);
        }
        if(mFcSGT.nUseCount != -1)
        {
            mRdGpSGT.check(sgtids[mFcSGT.nUseCount]);
        }
        if(!isEditable && mFcSGT.nUseCount == -1)
        {
            mView.findViewById(R.id.LAYOUT_CHGITEM_SGT).setVisibility(View.GONE);
            mView.findViewById(R.id.TEXT_CHGLINE_SGT).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isCanSign(Context context){
        mBlockFlschgList.clear();

        // Checks run in a fixed order and stop at the first unanswered group, so the list may be
        // left partly filled when false is returned.
        mFcWST.nUseCount = getRdCntQwl(mRdGpWST, wstids);
        if(mFcWST.nUseCount == -1)
        { // 用户未填写,返回
            Toast.makeText(context, "请选择清水车使用次数", Toast.LENGTH_SHORT).show();
            return false;
        }
        // A new record with count 0 is not sent; an existing one is always sent, so a change to 0
        // reaches the server.
        if(!mFcWST.isNewPosted || mFcWST.nUseCount > 0) mBlockFlschgList.add(mFcWST);


        mFcGGT.nUseCount = getRdCntQwl(mRdGpGGT, ggtids);
        if(mFcGGT.nUseCount == -1)
        { // 用户未填写,返回
            Toast.makeText(context, "请选择垃圾车使用次数", Toast.LENGTH_SHORT).show();
            return false;
        }
        if(!mFcGGT.isNewPosted || mFcGGT.nUseCount > 0) mBlockFlschgList.add(mFcGGT);


        mFcSGT.nUseCount = getRdCntQwl(mRdGpSGT, sgtids);
        if(mFcSGT.nUseCount == -1)
        { // 用户未填写,返回
            Toast.makeText(context, "请选择污水车使用次数", Toast.LENGTH_SHORT).show();
            return false;
        }
        if(!mFcSGT.isNewPosted || mFcSGT.nUseCount > 0) mBlockFlschgList.add(mFcSGT);

        // Choices 0, 0, 0 are refused here, while 0, 1, 0 pass on to the base check.
        if(mFcWST.nUseCount <= 0 && mFcGGT.nUseCount <= 0 && mFcSGT.nUseCount <= 0)
        {
            Toast.makeText(context, "清水车、垃圾车、污水车至少需要选择一个次数0次以上", Toast.LENGTH_SHORT).show();
            return false;
        }


        return super.isCanSign(context);
    }
}
