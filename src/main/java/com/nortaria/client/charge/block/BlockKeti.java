/*
 * Links one charge-entry screen, split into six section views, to a set of FlschgInfo records
 * keyed by service type, and writes the user's edits back into them. setDatatoView picks the
 * record for each type out of the list, creating an empty one when a type is missing. It then
 * fills date/time pairs, counts and one radio choice, and hides empty items in any section whose
 * mask is still showing. isCanSign copies the current widget values back into those same record
 * objects, rebuilds mBlockFlschgList with the ones to send, and returns the base result.
 * setDatatoView must run before isCanSign, because isCanSign dereferences the records with no null
 * checks.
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

/**
 * Depends on members inherited from BlockBase: mScroToView, mBlockFlschgList, the FSITE_CHGTYPE_
 * constants and the initEdit helpers; only the type-specific binding is done here.
 */
public class BlockKeti extends BlockBase {

    /**
     * Radio button IDs in index order. In setDatatoView a DPC nUseCount of 0, 1 or 2 checks the
     * button at that index, and isCanSign passes this array to getRdCntComm to turn the checked
     * button back into a count. A stored count outside 0..2 would throw when it indexes this
     * array.
     */
    private static final int dpcids[] = {R.id.RADIO_BTN_DPC_0, R.id.RADIO_BTN_DPC_1, R.id.RADIO_BTN_DPC_2};

    /**
     * Each field holds the record last matched for its type in setDatatoView. isCanSign edits that
     * same object in place and queues it, so the object is state shared by both calls. A field
     * keeps its old record when a later list has no entry of that type, because only matches or
     * nulls reassign it.
     */
    private FlschgInfo mFcGPU = null;
    private FlschgInfo mFcGPS = null;
    private FlschgInfo mFcACU = null;
    private FlschgInfo mFcARS = null;
    private FlschgInfo mFcPGS = null;
    private FlschgInfo mFcPSS = null;
    private FlschgInfo mFcPST = null;
    private FlschgInfo mFcPSF = null;
    private FlschgInfo mFcPGB = null;

    private FlschgInfo mFcDPC = null;
    /**
     * Only ever assigned from the list. No empty record is created for these two, so each stays
     * null when the list lacks its type.
     */
    public FlschgInfo mFcFMC = null;
    public FlschgInfo mFcTPT = null;

    private FlschgInfo mFcLWB = null;

    private FlschgInfo mFcTLS = null;

    private FlschgInfo mFcSKW = null;

    /**
     * Six section containers. Each has a LAYOUT_CHARGE_MASK child whose visibility decides whether
     * empty items get hidden; CJR, WCG and SKW also have a LAYOUT_BLOCK_CONTENT area that is shown
     * or hidden as a whole.
     */
    private View mViewQwu;
    private View mViewKet;
    private View mViewCjr;
    private View mViewYdc;
    private View mViewWcg;
    private View mViewSkw;

    //GPU
    private EditText mEdGPUSd;
    /**
     * With mEdGPUSd these are the start-date, start-time, end-date and end-time fields bound in
     * the constructor; each time-range type below repeats this four-field pattern.
     */
    private EditText mEdGPUSt;
    private EditText mEdGPUEd;
    private EditText mEdGPUEt;

    //GPS
    private EditText mEdGPSSd;
    private EditText mEdGPSSt;
    private EditText mEdGPSEd;
    private EditText mEdGPSEt;

    //ACU
    private EditText mEdACUSd;
    private EditText mEdACUSt;
    private EditText mEdACUEd;
    private EditText mEdACUEt;

    //ARS
    private EditText mEdARSSd;
    private EditText mEdARSSt;
    private EditText mEdARSEd;
    private EditText mEdARSEt;

    //PGS
    private EditText mEdPGSSd;
    private EditText mEdPGSSt;
    private EditText mEdPGSEd;
    private EditText mEdPGSEt;

    //PSS
    private EditText mEdPSSSd;
    private EditText mEdPSSSt;
    private EditText mEdPSSEd;
    private EditText mEdPSSEt;

    //PST
    private EditText mEdPSTSd;
    private EditText mEdPSTSt;
    private EditText mEdPSTEd;
    private EditText mEdPSTEt;

    //PSF
    private EditText mEdPSFSd;
    private EditText mEdPSFSt;
    private EditText mEdPSFEd;
    private EditText mEdPSFEt;

    //PGB
    private EditText mEdPGB;

    //DPC
    private RadioGroup mRdGpDPC;

    //FMC
    private RadioGroup mRdGpFMC;

    //TPT
    private RadioGroup mRdGpTPT;

    //LWB
    private EditText mEdLWB;

    //TLS
    private EditText mEdSd;
    /**
     * The TLS fields sit in the WCG section and use the ID names without a type suffix, unlike the
     * KET ones.
     */
    private EditText mEdSt;
    private EditText mEdEd;
    private EditText mEdEt;

    //SKW
    private EditText mEdPsnSKW;
    /**
     * isCanSign reads the persons field's tag as an Integer and the count field's tag as a Float,
     * not their text.
     */
    private EditText mEdCntSKW;

    /**
     * Looks up every widget once and keeps it for the later calls. A missing ID yields null here,
     * and the failure only shows up later when that field is used.
     */
    public BlockKeti(Context context, View view) {
        super(context, view);

        // Every later lookup searches inside one of these sections, so each ID must exist within
        // the section used for it, not just somewhere in view.
        mViewQwu = view.findViewById(R.id.LAYOUT_CHARGE_QWU);
        mViewKet = view.findViewById(R.id.LAYOUT_CHARGE_KET);
        mViewCjr = view.findViewById(R.id.LAYOUT_CHARGE_CJR);
        mViewYdc = view.findViewById(R.id.LAYOUT_CHARGE_YDC);
        mViewWcg = view.findViewById(R.id.LAYOUT_CHARGE_WCG);
        mViewSkw = view.findViewById(R.id.LAYOUT_CHARGE_SKW);

        //滚动定位到渐损控污
        mScroToView = mViewSkw;

        //GPU
        mEdGPUSd = (EditText) mViewKet.findViewById(R.id.EDIT_START_DATE_GPU);
        mEdGPUSt = (EditText) mViewKet.findViewById(R.id.EDIT_START_TIME_GPU);
        mEdGPUEd = (EditText) mViewKet.findViewById(R.id.EDIT_END_DATE_GPU);
        mEdGPUEt = (EditText) mViewKet.findViewById(R.id.EDIT_END_TIME_GPU);

        //GPS
        mEdGPSSd = (EditText) mViewKet.findViewById(R.id.EDIT_START_DATE_GPS);
        mEdGPSSt = (EditText) mViewKet.findViewById(R.id.EDIT_START_TIME_GPS);
        mEdGPSEd = (EditText) mViewKet.findViewById(R.id.EDIT_END_DATE_GPS);
        mEdGPSEt = (EditText) mViewKet.findViewById(R.id.EDIT_END_TIME_GPS);

        //ACU
        mEdACUSd = (EditText) mViewKet.findViewById(R.id.EDIT_START_DATE_ACU);
        mEdACUSt = (EditText) mViewKet.findViewById(R.id.EDIT_START_TIME_ACU);
        mEdACUEd = (EditText) mViewKet.findViewById(R.id.EDIT_END_DATE_ACU);
        mEdACUEt = (EditText) mViewKet.findViewById(R.id.EDIT_END_TIME_ACU);

        //ARS
        mEdARSSd = (EditText) mViewKet.findViewById(R.id.EDIT_START_DATE_ARS);
        mEdARSSt = (EditText) mViewKet.findViewById(R.id.EDIT_START_TIME_ARS);
        mEdARSEd = (EditText) mViewKet.findViewById(R.id.EDIT_END_DATE_ARS);
        mEdARSEt = (EditText) mViewKet.findViewById(R.id.EDIT_END_TIME_ARS);

        //PGS
        mEdPGSSd = (EditText) mViewKet.findViewById(R.id.EDIT_START_DATE_PGS);
        mEdPGSSt = (EditText) mViewKet.findViewById(R.id.EDIT_START_TIME_PGS);
        mEdPGSEd = (EditText) mViewKet.findViewById(R.id.EDIT_END_DATE_PGS);
        mEdPGSEt = (EditText) mViewKet.findViewById(R.id.EDIT_END_TIME_PGS);

        //PSS
        mEdPSSSd = (EditText) mViewKet.findViewById(R.id.EDIT_START_DATE_PSS);
        mEdPSSSt = (EditText) mViewKet.findViewById(R.id.EDIT_START_TIME_PSS);
        mEdPSSEd = (EditText) mViewKet.findViewById(R.id.EDIT_END_DATE_PSS);
        mEdPSSEt = (EditText) mViewKet.findViewById(R.id.EDIT_END_TIME_PSS);

        //PST
        mEdPSTSd = (EditText) mViewKet.findViewById(R.id.EDIT_START_DATE_PST);
        mEdPSTSt = (EditText) mViewKet.findViewById(R.id.EDIT_START_TIME_PST);
        mEdPSTEd = (EditText) mViewKet.findViewById(R.id.EDIT_END_DATE_PST);
        mEdPSTEt = (EditText) mViewKet.findViewById(R.id.EDIT_END_TIME_PST);

        //PSF
        mEdPSFSd = (EditText) mViewKet.findViewById(R.id.EDIT_START_DATE_PSF);
        mEdPSFSt = (EditText) mViewKet.findViewById(R.id.EDIT_START_TIME_PSF);
        mEdPSFEd = (EditText) mViewKet.findViewById(R.id.EDIT_END_DATE_PSF);
        mEdPSFEt = (EditText) mViewKet.findViewById(R.id.EDIT_END_TIME_PSF);

        //PGB
        mEdPGB = (EditText) mViewKet.findViewById(R.id.EDIT_SELCOUNT_PGB);

        //DPC
        mRdGpDPC = (RadioGroup) mViewCjr.findViewById(R.id.RADIOGRP_DPC);

        //FMC
        mRdGpFMC = (RadioGroup) mViewYdc.findViewById(R.id.RADIOGRP_FMC);

        //TPT
        mRdGpTPT = (RadioGroup) mViewYdc.findViewById(R.id.RADIOGRP_TPT);

        //LWB
        mEdLWB = (EditText) mViewKet.findViewById(R.id.EDIT_SELCOUNT_LWB);

        //TLS
        mEdSd = (EditText) mViewWcg.findViewById(R.id.EDIT_START_DATE);
        mEdSt = (EditText) mViewWcg.findViewById(R.id.EDIT_START_TIME);
        mEdEd = (EditText) mViewWcg.findViewById(R.id.EDIT_END_DATE);
        mEdEt = (EditText) mViewWcg.findViewById(R.id.EDIT_END_TIME);

        //SKW
        mEdPsnSKW = (EditText) mViewSkw.findViewById(R.id.EDIT_CHARGE_PERSONS_SKW);
        mEdCntSKW = (EditText) mViewSkw.findViewById(R.id.EDIT_CHARGE_COUNT_SKW);
    }

    /**
     * Clears all six masks, which makes every section count as editable when setDatatoView checks
     * them.
     */
    @Override
    public void initView(int signtype) {
        (mViewQwu.findViewById(R.id.LAYOUT_CHARGE_MASK)).setVisibility(View.GONE);
        (mViewKet.findViewById(R.id.LAYOUT_CHARGE_MASK)).setVisibility(View.GONE);
        (mViewCjr.findViewById(R.id.LAYOUT_CHARGE_MASK)).setVisibility(View.GONE);
        (mViewYdc.findViewById(R.id.LAYOUT_CHARGE_MASK)).setVisibility(View.GONE);
        (mViewWcg.findViewById(R.id.LAYOUT_CHARGE_MASK)).setVisibility(View.GONE);
        (mViewSkw.findViewById(R.id.LAYOUT_CHARGE_MASK)).setVisibility(View.GONE);

        // The masks are hidden before the base call, so whatever the base does to them happens
        // last.
        super.initView(signtype);
    }

    /**
     * Adds nothing to the base behaviour; the records to send are gathered in isCanSign.
     */
    @Override
    public void uploadData(OnUploadFlsChgListener onUploadFlsChgListener) {
        super.uploadData(onUploadFlsChgListener);
    }

    /**
     * Runs in three stages: match records by nSvrType, create empty ones for missing types, then
     * push values into the widgets and decide what to hide. A section counts as editable only when
     * its mask is GONE at this point.
     */
    @Override
    public void setDatatoView(List<FlschgInfo> listAll) {
        // The base runs first, so the mask states read below already reflect anything it changed.
        super.setDatatoView(listAll);

        // True means the mask is hidden and the section is editable; in that case empty items stay
        // visible so they can be filled in.
        boolean bQwu = mViewQwu.findViewById(R.id.LAYOUT_CHARGE_MASK).getVisibility() == View.GONE;
        boolean bKet = mViewKet.findViewById(R.id.LAYOUT_CHARGE_MASK).getVisibility() == View.GONE;
        boolean bCjr = mViewCjr.findViewById(R.id.LAYOUT_CHARGE_MASK).getVisibility() == View.GONE;
        boolean bYdc = mViewYdc.findViewById(R.id.LAYOUT_CHARGE_MASK).getVisibility() == View.GONE;
        boolean bWcg = mViewWcg.findViewById(R.id.LAYOUT_CHARGE_MASK).getVisibility() == View.GONE;
        boolean bSkw = mViewSkw.findViewById(R.id.LAYOUT_CHARGE_MASK).getVisibility() == View.GONE;

        FlschgInfo fc;
        // When two entries share a type, the later one wins. Types with no branch are ignored.
        for (int i = 0; i < listAll.size(); i++) {
            fc = listAll.get(i);
            if (fc.nSvrType == FSITE_CHGTYPE_GPU) {
                mFcGPU = fc;
            } else if (fc.nSvrType == FSITE_CHGTYPE_GPS) {
                mFcGPS = fc;
            } else if (fc.nSvrType == FSITE_CHGTYPE_ACU) {
                mFcACU = fc;
            } else if (fc.nSvrType == FSITE_CHGTYPE_ARS) {
                mFcARS = fc;
            } else if (fc.nSvrType == FSITE_CHGTYPE_PGS) {
                mFcPGS = fc;
            } else if (fc.nSvrType == FSITE_CHGTYPE_PGB) {
                mFcPGB = fc;
            } else if (fc.nSvrType == FSITE_CHGTYPE_DPC) {
                mFcDPC = fc;
            } else if (fc.nSvrType == FSITE_CHGTYPE_PSS) {
                mFcPSS = fc;
            } else if (fc.nSvrType == FSITE_CHGTYPE_PST) {
                mFcPST = fc;
            } else if (fc.nSvrType == FSITE_CHGTYPE_PSF) {
                mFcPSF = fc;
            } else if (fc.nSvrType == FSITE_CHGTYPE_LWB) {
                mFcLWB = fc;
            } else if (fc.nSvrType == FSITE_CHGTYPE_TLS) {
                mFcTLS = fc;
            } else if (fc.nSvrType == FSITE_CHGTYPE_SKW) {  //渐损控污的类型
                mFcSKW = fc;
                // Moves the stored remarks and count into the start/end data fields so the SKW
                // code below reads one layout. For example, nUseCount 3 with remarks "5" gives
                // strUseStartData "5" and strUseEndData "3", so nPerCount becomes 5 and the count
                // field gets 3.0. With nUseCount 0 the start/end data are left as received.
                if (mFcSKW.nUseCount != 0) {  //把备注和数量转存到起止数据上
                    mFcSKW.strUseStartData = mFcSKW.strRemarks;
                    mFcSKW.strUseEndData = "" + mFcSKW.nUseCount;
                }
            } else if (fc.nSvrType == FSITE_CHGTYPE_FMC) {
                mFcFMC = fc;
            } else if (fc.nSvrType == FSITE_CHGTYPE_TPT) {
                mFcTPT = fc;
            }
        }

        //GPU
        if (mFcGPU == null) {
            // The placeholder lets the rest of this method and isCanSign use the field without
            // null checks.
            mFcGPU = new FlschgInfo(FSITE_CHGTYPE_GPU, "", "");
        }
        // Refilled on every call, unlike DPC, TLS and SKW. The item's four views are hidden only
        // when KET is not editable and both times are empty; nothing here makes them visible
        // again.
        initEditDatetime(mEdGPUSd, mEdGPUSt, mFcGPU.strUseStartTime);
        initEditDatetime(mEdGPUEd, mEdGPUEt, mFcGPU.strUseEndTime);
        //没有数据时，隐藏这一项目
        if (!bKet && (GseUtil.isEmpty(mFcGPU.strUseStartTime) && GseUtil.isEmpty(mFcGPU.strUseEndTime))) {
            (mViewKet.findViewById(R.id.TEXT_CHGLINE_GPU)).setVisibility(View.GONE);
            (mViewKet.findViewById(R.id.TEXT_CHGTITLE_GPU)).setVisibility(View.GONE);
            (mViewKet.findViewById(R.id.TEXT_CHGLINE_GPU_IN)).setVisibility(View.GONE);
            (mViewKet.findViewById(R.id.LAYOUT_CHGITEM_GPU)).setVisibility(View.GONE);
        }

        //GPS
        if (mFcGPS == null) {
            mFcGPS = new FlschgInfo(FSITE_CHGTYPE_GPS, "", "");
        }
        initEditDatetime(mEdGPSSd, mEdGPSSt, mFcGPS.strUseStartTime);
        initEditDatetime(mEdGPSEd, mEdGPSEt, mFcGPS.strUseEndTime);
        //没有数据时，隐藏这一项目
        if (!bKet && (GseUtil.isEmpty(mFcGPS.strUseStartTime) && GseUtil.isEmpty(mFcGPS.strUseEndTime))) {
            (mViewKet.findViewById(R.id.TEXT_CHGLINE_GPS)).setVisibility(View.GONE);
            (mViewKet.findViewById(R.id.TEXT_CHGTITLE_GPS)).setVisibility(View.GONE);
            (mViewKet.findViewById(R.id.TEXT_CHGLINE_GPS_IN)).setVisibility(View.GONE);
            (mViewKet.findViewById(R.id.LAYOUT_CHGITEM_GPS)).setVisibility(View.GONE);
        }

        //ACU
        if (mFcACU == null) {
            mFcACU = new FlschgInfo(FSITE_CHGTYPE_ACU, "", "");
        }
        initEditDatetime(mEdACUSd, mEdACUSt, mFcACU.strUseStartTime);
        initEditDatetime(mEdACUEd, mEdACUEt, mFcACU.strUseEndTime);
        //没有数据时，隐藏这一项目
        if (!bKet && (GseUtil.isEmpty(mFcACU.strUseStartTime) && GseUtil.isEmpty(mFcACU.strUseEndTime))) {
            (mViewKet.findViewById(R.id.TEXT_CHGLINE_ACU)).setVisibility(View.GONE);
            (mViewKet.findViewById(R.id.TEXT_CHGTITLE_ACU)).setVisibility(View.GONE);
            (mViewKet.findViewById(R.id.TEXT_CHGLINE_ACU_IN)).setVisibility(View.GONE);
            (mViewKet.findViewById(R.id.LAYOUT_CHGITEM_ACU)).setVisibility(View.GONE);
        }

        //ARS
        if (mFcARS == null) {
            mFcARS = new FlschgInfo(FSITE_CHGTYPE_ARS, "", "");
        }
        initEditDatetime(mEdARSSd, mEdARSSt, mFcARS.strUseStartTime);
        initEditDatetime(mEdARSEd, mEdARSEt, mFcARS.strUseEndTime);
        //没有数据时，隐藏这一项目
        if (!bKet && (GseUtil.isEmpty(mFcARS.strUseStartTime) && GseUtil.isEmpty(mFcARS.strUseEndTime))) {
            (mViewKet.findViewById(R.id.TEXT_CHGLINE_ARS)).setVisibility(View.GONE);
            (mViewKet.findViewById(R.id.TEXT_CHGTITLE_ARS)).setVisibility(View.GONE);
            (mViewKet.findViewById(R.id.TEXT_CHGLINE_ARS_IN)).setVisibility(View.GONE);
            (mViewKet.findViewById(R.id.LAYOUT_CHGITEM_ARS)).setVisibility(View.GONE);
        }

        //PGS
        if (mFcPGS == null) {
            mFcPGS = new FlschgInfo(FSITE_CHGTYPE_PGS, "", "");
        }
        initEditDatetime(mEdPGSSd, mEdPGSSt, mFcPGS.strUseStartTime);
        initEditDatetime(mEdPGSEd, mEdPGSEt, mFcPGS.strUseEndTime);
        //没有数据时，隐藏这一项目
        if (!bKet && (GseUtil.isEmpty(mFcPGS.strUseStartTime) && GseUtil.isEmpty(mFcPGS.strUseEndTime))) {
            (mViewKet.findViewById(R.id.TEXT_CHGLINE_PGS)).setVisibility(View.GONE);
            (mViewKet.findViewById(R.id.TEXT_CHGTITLE_PGS)).setVisibility(View.GONE);
            (mViewKet.findViewById(R.id.TEXT_CHGLINE_PGS_IN)).setVisibility(View.GONE);
            (mViewKet.findViewById(R.id.LAYOUT_CHGITEM_PGS)).setVisibility(View.GONE);
        }

        //PSS
        if (mFcPSS == null) {
            mFcPSS = new FlschgInfo(FSITE_CHGTYPE_PSS, "", "");
        }
        initEditDatetime(mEdPSSSd, mEdPSSSt, mFcPSS.strUseStartTime);
        initEditDatetime(mEdPSSEd, mEdPSSEt, mFcPSS.strUseEndTime);
        //没有数据时，隐藏这一项目
        if (!bKet && (GseUtil.isEmpty(mFcPSS.strUseStartTime) && GseUtil.isEmpty(mFcPSS.strUseEndTime))) {
            (mViewKet.findViewById(R.id.TEXT_CHGLINE_PSS)).setVisibility(View.GONE);
            (mViewKet.findViewById(R.id.TEXT_CHGTITLE_PSS)).setVisibility(View.GONE);
            (mViewKet.findViewById(R.id.TEXT_CHGLINE_PSS_IN)).setVisibility(View.GONE);
            (mViewKet.findViewById(R.id.LAYOUT_CHGITEM_PSS)).setVisibility(View.GONE);
        }

        //PST
        if (mFcPST == null) {
            mFcPST = new FlschgInfo(FSITE_CHGTYPE_PST, "", "");
        }
        initEditDatetime(mEdPSTSd, mEdPSTSt, mFcPST.strUseStartTime);
        initEditDatetime(mEdPSTEd, mEdPSTEt, mFcPST.strUseEndTime);
        //没有数据时，隐藏这一项目
        if (!bKet && (GseUtil.isEmpty(mFcPST.strUseStartTime) && GseUtil.isEmpty(mFcPST.strUseEndTime))) {
            (mViewKet.findViewById(R.id.TEXT_CHGLINE_PST)).setVisibility(View.GONE);
            (mViewKet.findViewById(R.id.TEXT_CHGTITLE_PST)).setVisibility(View.GONE);
            (mViewKet.findViewById(R.id.TEXT_CHGLINE_PST_IN)).setVisibility(View.GONE);
            (mViewKet.findViewById(R.id.LAYOUT_CHGITEM_PST)).setVisibility(View.GONE);
        }

        //PSF
        if (mFcPSF == null) {
            mFcPSF = new FlschgInfo(FSITE_CHGTYPE_PSF, "", "");
        }
        initEditDatetime(mEdPSFSd, mEdPSFSt, mFcPSF.strUseStartTime);
        initEditDatetime(mEdPSFEd, mEdPSFEt, mFcPSF.strUseEndTime);
        //没有数据时，隐藏这一项目
        if (!bKet && (GseUtil.isEmpty(mFcPSF.strUseStartTime) && GseUtil.isEmpty(mFcPSF.strUseEndTime))) {
            (mViewKet.findViewById(R.id.TEXT_CHGLINE_PSF)).setVisibility(View.GONE);
            (mViewKet.findViewById(R.id.TEXT_CHGTITLE_PSF)).setVisibility(View.GONE);
            (mViewKet.findViewById(R.id.TEXT_CHGLINE_PSF_IN)).setVisibility(View.GONE);
            (mViewKet.findViewById(R.id.LAYOUT_CHGITEM_PSF)).setVisibility(View.GONE);
        }

        //PGB
        if (mFcPGB == null) {
            // Count types use the two-argument constructor, so the placeholder starts at zero.
            mFcPGB = new FlschgInfo(FSITE_CHGTYPE_PGB, 0);
        }
        // isCanSign later reads the count back from this field's tag, not its text.
        initEditCount(mEdPGB, mFcPGB.nUseCount, 10);
        //如果也没有数据的，也不显示
        if (!bKet && mFcPGB.nUseCount == 0) {
            (mViewKet.findViewById(R.id.TEXT_CHGLINE_PGB)).setVisibility(View.GONE);
            (mViewKet.findViewById(R.id.LAYOUT_CHGITEM_PGB)).setVisibility(View.GONE);
        }

        //DPC
        if (mFcDPC == null) {
            // DPC starts at 0, which selects the first radio button.
            mFcDPC = new FlschgInfo(FSITE_CHGTYPE_DPC, 0);
        }
        //只配置一次，不要每次均配置，版面闪动有点寒碜
        if (!mFcDPC.isInited) {
            // Uses nUseCount directly as the array index, which is why it must stay within 0..2.
            mRdGpDPC.check(dpcids[mFcDPC.nUseCount]);
            // Count 0 on a non-editable CJR section hides the whole content area. The else branch
            // shows it again explicitly, so a view hidden earlier does not stay hidden.
            if (!bCjr && (mFcDPC.nUseCount == 0)) {
                (mViewCjr.findViewById(R.id.LAYOUT_BLOCK_CONTENT)).setVisibility(View.GONE);
            } else {
                (mViewCjr.findViewById(R.id.LAYOUT_BLOCK_CONTENT)).setVisibility(View.VISIBLE);
            }
            // The flag lives on the record, not on this block, so the radio group is set only for
            // the first call that sees this record.
            mFcDPC.isInited = true;
        }

        //LWB
        if (mFcLWB == null) {
            // Same rule as PGB, except that only the item layout is hidden; LWB has no separate
            // line view here.
            mFcLWB = new FlschgInfo(FSITE_CHGTYPE_LWB, 0);
        }
        initEditCount(mEdLWB, mFcLWB.nUseCount, 10);
        //如果也没有数据的，也不显示
        if (!bKet && mFcLWB.nUseCount == 0) {
            (mViewKet.findViewById(R.id.LAYOUT_CHGITEM_LWB)).setVisibility(View.GONE);
        }

        //TLS
        if (mFcTLS == null) {
            mFcTLS = new FlschgInfo(FSITE_CHGTYPE_TLS, "", "");
        }
        // Guarded like DPC, so edits the user made to these four fields survive later calls with
        // the same record.
        if (!mFcTLS.isInited) {
            initEditDatetime(mEdSd, mEdSt, mFcTLS.strUseStartTime);
            initEditDatetime(mEdEd, mEdEt, mFcTLS.strUseEndTime);
            // The content area is hidden only when WCG is not editable and both times are empty;
            // otherwise it is shown.
            if (!bWcg
                    && (GseUtil.isEmpty(mFcTLS.strUseStartTime) && GseUtil.isEmpty(mFcTLS.strUseEndTime))) {
                (mViewWcg.findViewById(R.id.LAYOUT_BLOCK_CONTENT)).setVisibility(View.GONE);
            } else {
                (mViewWcg.findViewById(R.id.LAYOUT_BLOCK_CONTENT)).setVisibility(View.VISIBLE);
            }
            // Set after the widgets are filled, so an exception above would leave the record still
            // unconfigured.
            mFcTLS.isInited = true;
        }

        //SKW，渐损控污框架内容
        if (mFcSKW == null) {
            // The three-argument constructor with zeros gives an empty SKW record.
            mFcSKW = new FlschgInfo(FSITE_CHGTYPE_SKW, 0, 0);
        }
        //只配置一次，不要每次均配置，版面闪动有点寒碜
        if (!mFcSKW.isInited) {
            // Persons come from strUseStartData and the count from strUseEndData, the layout that
            // the transfer step and isCanSign both write.
            mFcSKW.nPerCount = GseUtil.parseInt(mFcSKW.strUseStartData);
            float fEndDate = GseUtil.parseFloat(mFcSKW.strUseEndData);

            // The persons field and the count field get different helpers, matching the Integer
            // and Float tags that isCanSign reads.
            initEditPecnt(mEdPsnSKW, mFcSKW.nPerCount, 10);
            initEditHourf(mEdCntSKW, fEndDate, 10);
            // Only nPerCount decides hiding: zero persons on a non-editable SKW section hides it
            // even when a count is present.
            if (!bSkw && mFcSKW.nPerCount == 0) {
                (mViewSkw.findViewById(R.id.LAYOUT_BLOCK_CONTENT)).setVisibility(View.GONE);
            } else {
                (mViewSkw.findViewById(R.id.LAYOUT_BLOCK_CONTENT)).setVisibility(View.VISIBLE);
            }
            mFcSKW.isInited = true;
        }
    }

    /**
     * Rebuilds mBlockFlschgList from the current widget values, in this order: DPC, the seven time
     * ranges, PGB, LWB, TLS, SKW. Each record is written in place before it is added. A record is
     * added whenever isNewPosted is false, even when its value is now empty; with isNewPosted true
     * it is added only when something was entered.
     */
    @Override
    public boolean isCanSign(Context ctx) {
        // Cleared first so repeated calls do not pile up duplicates from earlier passes.
        mBlockFlschgList.clear();

        //DPC
        mFcDPC.nUseCount = getRdCntComm(mRdGpDPC, dpcids);
        // For a record with isNewPosted true, a DPC value of 0 is treated as nothing entered and
        // is left out.
        if ((!mFcDPC.isNewPosted) || (mFcDPC.nUseCount != 0)) {
            mBlockFlschgList.add(mFcDPC);
        }

        //GPU
        String st = (mEdGPUSd.getText()).toString() + " " + (mEdGPUSt.getText()).toString() + ":00";
        String et = (mEdGPUEd.getText()).toString() + " " + (mEdGPUEt.getText()).toString() + ":00";
        //日期和时间都填写时，长度为19
        if (!mFcGPU.isNewPosted || st.length() == 19 || et.length() == 19) {
            // Either end alone being complete is enough to send the record; the incomplete end is
            // stored as an empty string rather than as the partial text.
            mFcGPU.strUseStartTime = (st.length() == 19) ? st : "";
            mFcGPU.strUseEndTime = (et.length() == 19) ? et : "";
            mBlockFlschgList.add(mFcGPU);
        }

        //GPS
        st = (mEdGPSSd.getText()).toString() + " " + (mEdGPSSt.getText()).toString() + ":00";
        et = (mEdGPSEd.getText()).toString() + " " + (mEdGPSEt.getText()).toString() + ":00";
        // Same rule as GPU; each type reuses st and et, so they must be rebuilt before they are
        // tested.
        if (!mFcGPS.isNewPosted || st.length() == 19 || et.length() == 19) {
            mFcGPS.strUseStartTime = (st.length() == 19) ? st : "";
            mFcGPS.strUseEndTime = (et.length() == 19) ? et : "";
            mBlockFlschgList.add(mFcGPS);
        }

        //ACU
        st = (mEdACUSd.getText()).toString() + " " + (mEdACUSt.getText()).toString() + ":00";
        et = (mEdACUEd.getText()).toString() + " " + (mEdACUEt.getText()).toString() + ":00";
        if (!mFcACU.isNewPosted || st.length() == 19 || et.length() == 19) {
            mFcACU.strUseStartTime = (st.length() == 19) ? st : "";
            mFcACU.strUseEndTime = (et.length() == 19) ? et : "";
            mBlockFlschgList.add(mFcACU);
        }

        //ARS
        st = (mEdARSSd.getText()).toString() + " " + (mEdARSSt.getText()).toString() + ":00";
        et = (mEdARSEd.getText()).toString() + " " + (mEdARSEt.getText()).toString() + ":00";
        if (!mFcARS.isNewPosted || st.length() == 19 || et.length() == 19) {
            mFcARS.strUseStartTime = (st.length() == 19) ? st : "";
            mFcARS.strUseEndTime = (et.length() == 19) ? et : "";
            mBlockFlschgList.add(mFcARS);
        }

        //PGS
        st = (mEdPGSSd.getText()).toString() + " " + (mEdPGSSt.getText()).toString() + ":00";
        et = (mEdPGSEd.getText()).toString() + " " + (mEdPGSEt.getText()).toString() + ":00";
        if (!mFcPGS.isNewPosted || st.length() == 19 || et.length() == 19) {
            mFcPGS.strUseStartTime = (st.length() == 19) ? st : "";
            mFcPGS.strUseEndTime = (et.length() == 19) ? et : "";
            mBlockFlschgList.add(mFcPGS);
        }

        //PSS
        st = (mEdPSSSd.getText()).toString() + " " + (mEdPSSSt.getText()).toString() + ":00";
        et = (mEdPSSEd.getText()).toString() + " " + (mEdPSSEt.getText()).toString() + ":00";
        if (!mFcPSS.isNewPosted || st.length() == 19 || et.length() == 19) {
            mFcPSS.strUseStartTime = (st.length() == 19) ? st : "";
            mFcPSS.strUseEndTime = (et.length() == 19) ? et : "";
            mBlockFlschgList.add(mFcPSS);
        }

        //PST
        st = (mEdPSTSd.getText()).toString() + " " + (mEdPSTSt.getText()).toString() + ":00";
        et = (mEdPSTEd.getText()).toString() + " " + (mEdPSTEt.getText()).toString() + ":00";
        if (!mFcPST.isNewPosted || st.length() == 19 || et.length() == 19) {
            mFcPST.strUseStartTime = (st.length() == 19) ? st : "";
            mFcPST.strUseEndTime = (et.length() == 19) ? et : "";
            mBlockFlschgList.add(mFcPST);
        }

        //PSF
        st = (mEdPSFSd.getText()).toString() + " " + (mEdPSFSt.getText()).toString() + ":00";
        et = (mEdPSFEd.getText()).toString() + " " + (mEdPSFEt.getText()).toString() + ":00";
        if (!mFcPSF.isNewPosted || st.length() == 19 || et.length() == 19) {
            mFcPSF.strUseStartTime = (st.length() == 19) ? st : "";
            mFcPSF.strUseEndTime = (et.length() == 19) ? et : "";
            mBlockFlschgList.add(mFcPSF);
        }

        //PGB
        mFcPGB.nUseCount = (Integer) mEdPGB.getTag();
        // The tag must hold an Integer. If there is no tag, unboxing on the line above throws
        // before this test is reached.
        if (!mFcPGB.isNewPosted || mFcPGB.nUseCount != 0) {
            mBlockFlschgList.add(mFcPGB);
        }

        //LWB
        mFcLWB.nUseCount = (Integer) mEdLWB.getTag();
        // Same include rule as PGB: a count of zero is dropped only for records with isNewPosted
        // true.
        if (!mFcLWB.isNewPosted || mFcLWB.nUseCount != 0) {
            mBlockFlschgList.add(mFcLWB);
        }
        // Debug trace of the LWB count just read from the tag.
        Log.d("GSETAG", "isCanSign: mFcLWB.nUseCount=" + mFcLWB.nUseCount);

        //TLS
        st = (mEdSd.getText()).toString() + " " + (mEdSt.getText()).toString() + ":00";
        et = (mEdEd.getText()).toString() + " " + (mEdEt.getText()).toString() + ":00";
        Log.d("GSETAG", "isCanSign: mFcTLS.isNewPosted=" + mFcTLS.isNewPosted + ", st=" + st + ", et=" + et);
        // Same length-19 rule as the KET ranges, using the WCG fields.
        if (!mFcTLS.isNewPosted || st.length() == 19 || et.length() == 19) {
            mFcTLS.strUseStartTime = (st.length() == 19) ? st : "";
            mFcTLS.strUseEndTime = (et.length() == 19) ? et : "";
            Log.d("GSETAG", "isCanSign: add mFcTLS!!!");
            mBlockFlschgList.add(mFcTLS);
        }

        //SKW，渐损控污框架内容
        int nPersons = (Integer) mEdPsnSKW.getTag();
        // Both tags must be set, with an Integer for persons and a Float for the count; a missing
        // or differently typed tag makes these casts throw.
        float fCount = (Float) mEdCntSKW.getTag();
        // Sent when either value is non-zero, or always for a record with isNewPosted false.
        if (!mFcSKW.isNewPosted || nPersons != 0 || fCount != 0) {
            // Clears nPerCount and the remarks and writes both values as text. For example, 4
            // persons and a count of 2.5 give strUseStartData "4" and strUseEndData "2.5", and a
            // whole count of 3 is written as "3.0".
            mFcSKW.nPerCount = 0;
            mFcSKW.strRemarks = "";
            mFcSKW.strUseStartData = "" + nPersons;
            mFcSKW.strUseEndData = "" + fCount;
            mBlockFlschgList.add(mFcSKW);
        }
        // Logs the SKW start/end data after the include check, whether or not the record was
        // added.
        Log.d("GSETAG", "isCanSign: mFcSKW.strUseStartData=" + mFcSKW.strUseStartData + ", mFcSKW.strUseEndData=" + mFcSKW.strUseEndData);

        // Runs only after the list has been rebuilt, so the base call comes after every record
        // here has been updated.
        return super.isCanSign(ctx);
    }
}
