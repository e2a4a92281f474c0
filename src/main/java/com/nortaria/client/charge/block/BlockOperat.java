/*
 * Drives four sub-layouts (QWU, CJR, YDC, WCG) from one block, each with its own mask. The
 * list-based setDatatoView loads the TLS time span into the WCG date and time fields and the DPC
 * choice into the CJR radio group, each only once per record object. The int-based setDatatoView
 * sets the MTC, RLS, FMC and TPT radio groups from counts, replacing zero with Flsdef defaults,
 * and the get methods read those four back. isCanSign writes DPC and TLS back into their records
 * and fills mBlockFlschgList; uploadData runs it first and reaches the parent upload only when it
 * returns true.
 */
package com.nortaria.client.charge.block;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.nortaria.client.cgo.R;
import com.nortaria.client.charge.FlschgInfo;
import com.nortaria.client.charge.Flsdef;
import com.nortaria.client.util.GseUtil;

import java.util.List;

public class BlockOperat extends BlockBase {

	private View mViewQwu;
	private View mViewCjr;
	private View mViewYdc;
	private View mViewWcg;

	/**
	 * Radio ids in button order: MTC and RLS buttons stand for counts 1 to 3 (index count - 1),
	 * DPC buttons for counts 0 to 2 (index equal to count).
	 */
	private static final int[] mtcids = { R.id.RADIO_BTN_MTC_0,
			R.id.RADIO_BTN_MTC_1, R.id.RADIO_BTN_MTC_2 };
	private static final int[] rlsids = { R.id.RADIO_BTN_RLS_0,
			R.id.RADIO_BTN_RLS_1, R.id.RADIO_BTN_RLS_2 };
	private static final int[] dpcids = { R.id.RADIO_BTN_DPC_0,
			R.id.RADIO_BTN_DPC_1, R.id.RADIO_BTN_DPC_2 };

	/**
	 * FMC and TPT records are public and taken from the list, but isCanSign does not add them to
	 * mBlockFlschgList.
	 */
	public FlschgInfo mFcFMC = null;
	public FlschgInfo mFcTPT = null;
	private FlschgInfo mFcTLS = null;
	private FlschgInfo mFcDPC = null;

	private EditText mEdSd;
	private EditText mEdSt;
	private EditText mEdEd;
	private EditText mEdEt;

	private RadioGroup mRdGpDPC;

	private RadioGroup mRdGpMTC;
	private RadioGroup mRdGpRLS;

	private RadioGroup mRdGpFMC;
	private RadioGroup mRdGpTPT;

	public BlockOperat(Context context, View v) {
		super(context, v);

		mViewQwu = v.findViewById(R.id.LAYOUT_CHARGE_QWU);
		mViewCjr = v.findViewById(R.id.LAYOUT_CHARGE_CJR);
		mViewYdc = v.findViewById(R.id.LAYOUT_CHARGE_YDC);
		mViewWcg = v.findViewById(R.id.LAYOUT_CHARGE_WCG);

		mRdGpMTC = (RadioGroup) mViewQwu.findViewById(R.id.RADIOGRP_MTC);
		mRdGpRLS = (RadioGroup) mViewQwu.findViewById(R.id.RADIOGRP_RLS);

		mEdSd = (EditText) mViewWcg.findViewById(R.id.EDIT_START_DATE);
		mEdSt = (EditText) mViewWcg.findViewById(R.id.EDIT_START_TIME);
		mEdEd = (EditText) mViewWcg.findViewById(R.id.EDIT_END_DATE);
		mEdEt = (EditText) mViewWcg.findViewById(R.id.EDIT_END_TIME);

		mRdGpDPC = (RadioGroup) mViewCjr.findViewById(R.id.RADIOGRP_DPC);

		mRdGpFMC = (RadioGroup) mViewYdc.findViewById(R.id.RADIOGRP_FMC);
		mRdGpTPT = (RadioGroup) mViewYdc.findViewById(R.id.RADIOGRP_TPT);

		// Only DPC, FMC and TPT are cleared here; MTC and RLS are cleared by setDatatoView(int...)
		// when their count is out of range.
		mRdGpDPC.clearCheck();
		mRdGpFMC.clearCheck();
		mRdGpTPT.clearCheck();
	}

	/**
	 * Unlike the single-layout blocks, the caller's sign is passed on unchanged after all four
	 * masks are hidden.
	 */
	@Override
	public void initView(int sign) {
		mViewQwu.findViewById(R.id.LAYOUT_CHARGE_MASK).setVisibility(View.GONE);
		mViewCjr.findViewById(R.id.LAYOUT_CHARGE_MASK).setVisibility(View.GONE);
		mViewYdc.findViewById(R.id.LAYOUT_CHARGE_MASK).setVisibility(View.GONE);
		mViewWcg.findViewById(R.id.LAYOUT_CHARGE_MASK).setVisibility(View.GONE);
		super.initView(sign);
	}

	@Override
	public void uploadData(OnUploadFlsChgListener onUploadFlsChgListener) {
		// Validation runs here, so a false result returns before the parent upload is reached.
		if (!isCanSign(mContext))
			return;
		super.uploadData(onUploadFlsChgListener);
	}

	@Override
	public void setDatatoView(List<FlschgInfo> list) {
		super.setDatatoView(list);
		boolean isEditableQwu = mViewQwu.findViewById(R.id.LAYOUT_CHARGE_MASK)
				.getVisibility() == View.GONE;
		boolean isEditableCjr = mViewCjr.findViewById(R.id.LAYOUT_CHARGE_MASK)
				.getVisibility() == View.GONE;
		boolean isEditableYdc = mViewYdc.findViewById(R.id.LAYOUT_CHARGE_MASK)
				.getVisibility() == View.GONE;
		boolean isEditableWcg = mViewWcg.findViewById(R.id.LAYOUT_CHARGE_MASK)
				.getVisibility() == View.GONE;

		for (FlschgInfo flschgInfo : list) {
			if (flschgInfo.nSvrType == FSITE_CHGTYPE_FMC)
				mFcFMC = flschgInfo;
			else if (flschgInfo.nSvrType == FSITE_CHGTYPE_TPT)
				mFcTPT = flschgInfo;
			else if (flschgInfo.nSvrType == FSITE_CHGTYPE_TLS)
				mFcTLS = flschgInfo;
			else if (flschgInfo.nSvrType == FSITE_CHGTYPE_DPC)
				mFcDPC = flschgInfo;
		}

		if (mFcTLS == null)
			mFcTLS = new FlschgInfo(FSITE_CHGTYPE_TLS, "", "");
		// Once isInited is set on a record object, later calls with that same object leave the
		// user's entries alone; a fresh record from a new list is loaded again.
		if (!mFcTLS.isInited) {
			initEditDatetime(mEdSd, mEdSt, mFcTLS.strUseStartTime);
			initEditDatetime(mEdEd, mEdEt, mFcTLS.strUseEndTime);
			// WCG content is hidden only when not editable with both times empty, and made visible
			// otherwise, so a later load can bring it back.
			if (!isEditableWcg
					&& GseUtil.isEmpty(mFcTLS.strUseStartTime)
					&& GseUtil.isEmpty(mFcTLS.strUseEndTime)) {
				mViewWcg.findViewById(R.id.LAYOUT_BLOCK_CONTENT).setVisibility(
						View.GONE);
			} else {
				mViewWcg.findViewById(R.id.LAYOUT_BLOCK_CONTENT)
						.setVisibility(View.VISIBLE);
			}
			mFcTLS.isInited = true;
		}
		if (mFcDPC == null)
			mFcDPC = new FlschgInfo(FSITE_CHGTYPE_DPC, 0);
		if (!mFcDPC.isInited) {
			// nUseCount is used directly as the index into dpcids, so only 0, 1 or 2 work; any
			// other value throws ArrayIndexOutOfBoundsException.
			mRdGpDPC.check(dpcids[mFcDPC.nUseCount]);
			if (!isEditableCjr && mFcDPC.nUseCount == 0) {
				mViewCjr.findViewById(R.id.LAYOUT_BLOCK_CONTENT).setVisibility(
						View.GONE);
			} else {
				mViewCjr.findViewById(R.id.LAYOUT_BLOCK_CONTENT)
						.setVisibility(View.VISIBLE);
			}
			mFcDPC.isInited = true;
		}
	}

	public void setDatatoView(int mtcCnt, int rlsCnt, int fmcCnt, int tptCnt) {
		// Each zero count is swapped for its Flsdef value, e.g. mtcCnt 0 becomes
		// Flsdef.getJwwork(); a nonzero count is used as given.
		if (mtcCnt == 0)
			mtcCnt = Flsdef.getJwwork();
		if (rlsCnt == 0)
			rlsCnt = Flsdef.getFangx();
		if (fmcCnt == 0)
			fmcCnt = Flsdef.getYindao();
		if (tptCnt == 0)
			tptCnt = Flsdef.getQianyin();

		boolean isEditableQwu = mViewQwu.findViewById(R.id.LAYOUT_CHARGE_MASK)
				.getVisibility() == View.GONE;

		// MTC count 2 checks mtcids[1]; a count outside 1 to 3 clears the group and, while the QWU
		// mask is shown, hides the MTC row.
		if (mtcCnt >= 1 && mtcCnt <= 3)
			mRdGpMTC.check(mtcids[mtcCnt - 1]);
		else {
			mRdGpMTC.clearCheck();
			if (!isEditableQwu) {
				mViewQwu.findViewById(R.id.LAYOUT_CHGITEM_MTC).setVisibility(
						View.GONE);
			}

		}
		// RLS counts 1 to 3 map to index count - 1, as for MTC.
		if (rlsCnt >= 1 && rlsCnt <= 3)
			mRdGpRLS.check(rlsids[rlsCnt - 1]);
		else {
			mRdGpRLS.clearCheck();
			if (!isEditableQwu) {
				mViewQwu.findViewById(R.id.LAYOUT_CHGITEM_RLS).setVisibility(
						View.GONE);
				mViewQwu.findViewById(R.id.TEXT_CHGLINE_RLS).setVisibility(
						View.GONE);
			}
		}
		// FMC and TPT counts 0 to 3 index fmcids and tptids directly, so count 3 needs a fourth
		// entry; a value outside that range leaves the group's check unchanged.
		if (fmcCnt >= 0 && fmcCnt <= 3)
			mRdGpFMC.check(fmcids[fmcCnt]);
		if (tptCnt >= 0 && tptCnt <= 3)
			mRdGpTPT.check(tptids[tptCnt]);
	}

	/**
	 * getMtc and getRls read through the same id arrays that setDatatoView(int...) checks, via the
	 * inherited getRdCntMtc.
	 */
	public int getMtc() {
		return getRdCntMtc(mRdGpMTC, mtcids);
	}

	public int getRls() {
		return getRdCntMtc(mRdGpRLS, rlsids);
	}

	/**
	 * FMC and TPT read through getRdCntFmc with fmcids and tptids, the arrays whose index equals
	 * the count in setDatatoView(int...).
	 */
	public int getFmc() {
		return getRdCntFmc(mRdGpFMC, fmcids);
	}

	public int getTrc() {
		return getRdCntFmc(mRdGpTPT, tptids);
	}

	@Override
	public boolean isCanSign(Context context) {
		mBlockFlschgList.clear();

		// Expects setDatatoView(List) to have run, since mFcDPC and mFcTLS are dereferenced; DPC
		// is added unless the record is new and its count is 0.
		mFcDPC.nUseCount = getRdCntComm(mRdGpDPC, dpcids);
		if (!mFcDPC.isNewPosted || mFcDPC.nUseCount != 0) {
			mBlockFlschgList.add(mFcDPC);
		}

		String flight_day_s = mEdSd.getText().toString();
		String flight_times_s = mEdSt.getText().toString();
		// Date, space, time and ":00" must total 19 characters for a side to be kept, e.g. 10 + 1
		// + 5 + 3.
		String s = flight_day_s + " " + flight_times_s + ":00";
		String flight_day_e = mEdEd.getText().toString();
		String flight_times_e = mEdEt.getText().toString();
		String e = flight_day_e + " " + flight_times_e + ":00";
		// A record not newly posted is always added, with an empty string for any side that failed
		// the test; a new one is added only when at least one side passed.
		if (!mFcTLS.isNewPosted || s.length() == 19 || e.length() == 19) {
			mFcTLS.strUseStartTime = (s.length() == 19) ? s : "";
			mFcTLS.strUseEndTime = (e.length() == 19) ? e : "";
			mBlockFlschgList.add(mFcTLS);
		}
		return super.isCanSign(context);
	}
}
