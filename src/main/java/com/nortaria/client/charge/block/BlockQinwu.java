/*
 * Builds a charge block from four sub-layouts: a time-range editor, a persons-and-count editor and
 * two other sections whose views are looked up but not filled here. setDatatoView takes the saved
 * records, keeps one per service type, and fills the time and count editors once per record.
 * isCanSign later reads those editors back into the same records and rebuilds mBlockFlschgList
 * before deferring to the base check. uploadData runs isCanSign first, so an upload never starts
 * from stale list contents.
 */
package com.nortaria.client.charge.block;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.nortaria.client.cgo.R;
import com.nortaria.client.charge.FlschgInfo;
import com.nortaria.client.util.GseUtil;

import java.util.List;

public class BlockQinwu extends BlockBase {
    private FlschgInfo mFcFMC = null;
    private FlschgInfo mFcTPT = null;
    private FlschgInfo mFcTLS = null;
    private FlschgInfo mFcSKW = null;


    private View mViewQwu;
    private View mViewSkw;
    private View mViewYdc;
    private View mViewWcg;

    private EditText mEdSd;
    private EditText mEdSt;
    private EditText mEdEd;
    private EditText mEdEt;

    private EditText mEdPsnSKW;
    private EditText mEdCntSKW;
    
    private RadioGroup mRdGpFMC;
    private RadioGroup mRdGpTPT;

    public BlockQinwu(Context ctx, View viewBlock) {
        super(ctx, viewBlock);

        mViewQwu = viewBlock.findViewById(R.id.LAYOUT_CHARGE_QWU);
        mViewSkw = viewBlock.findViewById(R.id.LAYOUT_CHARGE_SKW);
        mViewYdc = viewBlock.findViewById(R.id.LAYOUT_CHARGE_YDC);
        mViewWcg = viewBlock.findViewById(R.id.LAYOUT_CHARGE_WCG);

        mEdSd = (EditText)mViewWcg.findViewById(R.id.EDIT_START_DATE);
        mEdSt = (EditText)mViewWcg.findViewById(R.id.EDIT_START_TIME);
        mEdEd = (EditText)mViewWcg.findViewById(R.id.EDIT_END_DATE);
        mEdEt = (EditText)mViewWcg.findViewById(R.id.EDIT_END_TIME);

        mEdPsnSKW = (EditText)mViewSkw.findViewById(R.id.EDIT_CHARGE_PERSONS_SKW);
        mEdCntSKW = (EditText)mViewSkw.findViewById(R.id.EDIT_CHARGE_COUNT_SKW);

        mRdGpFMC = (RadioGroup)mViewYdc.findViewById(R.id.RADIOGRP_FMC);
        mRdGpTPT = (RadioGroup)mViewYdc.findViewById(R.id.RADIOGRP_TPT);
    }

    @Override
    public void initView(int signtype) {
        // Hiding each sub-layout's mask marks it as editable, which setDatatoView later tests, so
        // this must run before data is shown.
        mViewQwu.findViewById(R.id.LAYOUT_CHARGE_MASK).setVisibility(View.GONE);
        mViewSkw.findViewById(R.id.LAYOUT_CHARGE_MASK).setVisibility(View.GONE);
        mViewYdc.findViewById(R.id.LAYOUT_CHARGE_MASK).setVisibility(View.GONE);
        mViewWcg.findViewById(R.id.LAYOUT_CHARGE_MASK).setVisibility(View.GONE);

        super.initView(signtype);
    }

    @Override
    public void uploadData(OnUploadFlsChgListener listener) {
        // When validation fails the upload is dropped silently, without calling the listener.
        if(!isCanSign(mContext)) return;

        super.uploadData(listener);
    }



    @Override
    public void setDatatoView(List<FlschgInfo> flschgList) {
        super.setDatatoView(flschgList);

        // A section counts as editable exactly when its mask is gone.
        boolean isEditableQwu = (mViewQwu.findViewById(R.id.LAYOUT_CHARGE_MASK).getVisibility() == View.GONE);
        boolean isEditableSkw = (mViewSkw.findViewById(R.id.LAYOUT_CHARGE_MASK).getVisibility() == View.GONE);
        boolean isEditableYdc = (mViewYdc.findViewById(R.id.LAYOUT_CHARGE_MASK).getVisibility() == View.GONE);
        boolean isEditableWcg = (mViewWcg.findViewById(R.id.LAYOUT_CHARGE_MASK).getVisibility() == View.GONE);

        // 根据保存收费管理的数据，设置对应的图项
        for(FlschgInfo fcinfo : flschgList)
        {
            switch (fcinfo.nSvrType)
            {
                case FSITE_CHGTYPE_TPT:
                    mFcTPT = fcinfo;
                    break;
                case FSITE_CHGTYPE_FMC:
                    mFcFMC = fcinfo;
                    break;
                case FSITE_CHGTYPE_TLS:
                    mFcTLS = fcinfo;
                    break;
                case FSITE_CHGTYPE_SKW:
                    mFcSKW = fcinfo;
                    // A non-zero use count marks a previously submitted record. Remarks go into
                    // strUseStartData and the count into strUseEndData so the init block below
                    // reads them like fresh input, e.g. nUseCount 3 becomes "3".
                    if(mFcSKW.nUseCount != 0) // 之前提交过，用于恢复
                    {
                        mFcSKW.strUseStartData = mFcSKW.strRemarks;
                        mFcSKW.strUseEndData = ""+mFcSKW.nUseCount;
                    }
                    break;
            }
        }


        // When no record of this type arrives, a placeholder is created so isCanSign always has an
        // object to fill.
        if(mFcTLS == null)
        { // 该服务类型后台未勾选
            mFcTLS = new FlschgInfo(FSITE_CHGTYPE_TLS, "", "");
        }
        // The isInited flag makes the editors load only once per record, so a later call does not
        // overwrite what the user typed.
        if(!mFcTLS.isInited)
        { // 数据未初始化
            initEditDatetime(mEdSd, mEdSt, mFcTLS.strUseStartTime);
            initEditDatetime(mEdEd, mEdEt, mFcTLS.strUseEndTime);

            // Content is hidden only when the section is read-only and both ends are empty.
            if(!isEditableWcg && GseUtil.isEmpty(mFcTLS.strUseStartTime)
                    && GseUtil.isEmpty(mFcTLS.strUseEndTime))
                mViewWcg.findViewById(R.id.LAYOUT_BLOCK_CONTENT).setVisibility(View.GONE);
            else
                mViewWcg.findViewById(R.id.LAYOUT_BLOCK_CONTENT).setVisibility(View.VISIBLE);

            mFcTLS.isInited = true;
        }

        if(mFcSKW == null)
        { // 该服务类型后台未勾选时
            mFcSKW = new FlschgInfo(FSITE_CHGTYPE_SKW, 0, 0);
        }
        if(!mFcSKW.isInited)
        { // 数据未初始化
            // The person count is restored from the string form written above or by a previous
            // isCanSign.
            mFcSKW.nPerCount = GseUtil.parseInt(mFcSKW.strUseStartData);
            float nUserCount = GseUtil.parseFloat(mFcSKW.strUseEndData);

            initEditPecnt(mEdPsnSKW, mFcSKW.nPerCount, 10);
            // 收费次数
            initEditHourf(mEdCntSKW, nUserCount, 10);

            // A read-only section with zero persons is collapsed; otherwise it stays visible.
            if(!isEditableSkw && mFcSKW.nPerCount == 0)
                mViewSkw.findViewById(R.id.LAYOUT_BLOCK_CONTENT).setVisibility(View.GONE);
            else
                mViewSkw.findViewById(R.id.LAYOUT_BLOCK_CONTENT).setVisibility(View.VISIBLE);

            mFcSKW.isInited = true;
        }
    }


    @Override
    public boolean isCanSign(Context context){
        // The list is rebuilt from scratch on every check.
        mBlockFlschgList.clear();

        // A complete value is a 10-character date, a space, a 5-character time and ":00", 19
        // characters in all. With both fields blank the string is " :00", length 4, which is
        // stored as "".
        String datetimest = mEdSd.getText().toString()+" "+mEdSt.getText().toString()+":00";
        String datetimeed = mEdEd.getText().toString()+" "+mEdEt.getText().toString()+":00";
        Log.d("GSETAG", "isCanSign: mFcTLS.isNewPosted="+mFcTLS.isNewPosted+", st="+datetimest+", et="+datetimeed);

        // A newly posted record is skipped when both ends are incomplete. An existing record is
        // always sent, so cleared times reach the server as empty strings.
        if(!mFcTLS.isNewPosted || datetimest.length() == 19 || datetimeed.length() == 19)
        {
            mFcTLS.strUseStartTime = datetimest.length()!=19?"":datetimest;
            mFcTLS.strUseEndTime = datetimeed.length()!=19?"":datetimeed;
            Log.d("GSETAG", "isCanSign: add mFcTLS!!!");
            mBlockFlschgList.add(mFcTLS);
        }

        // The editors' tags carry the numeric values; the casts need an Integer and a Float tag,
        // otherwise they throw.
        int nCntPes = (int) mEdPsnSKW.getTag();
        float nCntCnt = (float) mEdCntSKW.getTag();

        if(!mFcSKW.isNewPosted || nCntPes != 0 || nCntCnt != 0) {
            // Values travel as strings, e.g. 2 persons and 1.5 uses become "2" and "1.5", and a
            // zero count becomes "0.0". nPerCount and the remarks are reset.
            mFcSKW.nPerCount = 0;
            mFcSKW.strRemarks = "";
            mFcSKW.strUseStartData = "" + nCntPes;
            mFcSKW.strUseEndData = "" + nCntCnt;
            mBlockFlschgList.add(mFcSKW);
        }



        return super.isCanSign(context);
    }
}
