/*
 * Handles two charge items: HJL, a choice between two radio buttons where RADIO_BTN_HJL_0 reveals
 * a count row (LAYOUT_CHGITEM_UCN) and RADIO_BTN_HJL_1 hides it, and PSN, a plain count.
 * setDatatoView picks both records out of the server list, creates empty ones when absent, and
 * maps HJL's strRemarks "1" to button 0 and any other value to button 1. isCanSign reverses this,
 * writing "1" with the entered count or "0" with count 0. It stops with a Toast and false when no
 * button is checked, when button 0 has a zero count, or when the PSN field is empty.
 */
package com.nortaria.client.charge.block;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.nortaria.client.cgo.R;
import com.nortaria.client.charge.FlschgInfo;
import com.nortaria.client.util.GseUtil;

import java.util.List;

public class BlockLvfu extends BlockBase {

	private View mView;
	private EditText mEdHJL;
	private EditText mEdPSN;
	private RadioGroup mRdGpHJL;

	private FlschgInfo mFcHJL = null;
	private FlschgInfo mFcPSN = null;

	public BlockLvfu(Context context, View v) {
		super(context, v);

		mView = v.findViewById(R.id.LAYOUT_CHARGE_LVF);
		mScroToView = mView;

		mRdGpHJL = (RadioGroup) mView.findViewById(R.id.RADIOGRP_HJL);
		mEdHJL = (EditText) mView.findViewById(R.id.EDIT_CHGITEM_UCN);
		mEdPSN = (EditText) mView.findViewById(R.id.EDIT_CHARGE_COUNT_PSN);

		// The count row starts hidden; the listener below toggles it, and check() calls in
		// setDatatoView that change the selection fire it too.
		mView.findViewById(R.id.LAYOUT_CHGITEM_UCN).setVisibility(View.GONE);
		mRdGpHJL.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkId) {
				// Reads the group's current selection rather than checkId; any other id, such as
				// -1 after clearCheck, leaves the row as it was.
				if (group.getCheckedRadioButtonId() == R.id.RADIO_BTN_HJL_0) {
					mView.findViewById(R.id.LAYOUT_CHGITEM_UCN).setVisibility(View.VISIBLE);
				} else if (group.getCheckedRadioButtonId() == R.id.RADIO_BTN_HJL_1) {
					mView.findViewById(R.id.LAYOUT_CHGITEM_UCN).setVisibility(View.GONE);
				}
			}
		});

		setEdit0(mEdHJL);
		setEdit0(mEdPSN);
	}

	/**
	 * The mask is hidden so setDatatoView treats the block as editable, and SIGNTYPE_SAVE replaces
	 * whatever sign the caller passed.
	 */
	@Override
	public void initView(int sign) {
		mView.findViewById(R.id.LAYOUT_CHARGE_MASK).setVisibility(View.GONE);
		super.initView(SIGNTYPE_SAVE);
	}

	@Override
	public void uploadData(OnUploadFlsChgListener onUploadFlsChgListener) {
		super.uploadData(onUploadFlsChgListener);
	}

	@Override
	public void setDatatoView(List<FlschgInfo> list) {
		super.setDatatoView(list);
		boolean isEditable = mView.findViewById(R.id.LAYOUT_CHARGE_MASK).getVisibility() == View.GONE;
		for (FlschgInfo flschgInfo : list) {
			if (flschgInfo.nSvrType == FSITE_CHGTYPE_HJL) {
				mFcHJL = flschgInfo;
			} else if (flschgInfo.nSvrType == FSITE_CHGTYPE_PSN) {
				mFcPSN = flschgInfo;
			}
		}
		if (mFcHJL == null)
			mFcHJL = new FlschgInfo(FSITE_CHGTYPE_HJL, 0, "0");
		// Only the exact text "1" selects RADIO_BTN_HJL_0; "0", an empty string or any other value
		// selects RADIO_BTN_HJL_1.
		if (mFcHJL.strRemarks.equals("1")) {
			mRdGpHJL.check(R.id.RADIO_BTN_HJL_0);
		} else {
			mRdGpHJL.check(R.id.RADIO_BTN_HJL_1);
		}
		mEdHJL.setText(mFcHJL.nUseCount + "");
		// Hidden only for remarks exactly "0", so a record with some other remarks value shows
		// button 1 checked yet stays visible.
		if (!isEditable && mFcHJL.strRemarks.equals("0")) {
			mView.findViewById(R.id.TEXT_CHGTITLE_HJL).setVisibility(View.GONE);
			mView.findViewById(R.id.TEXT_CHGLINE_HJL_IN).setVisibility(View.GONE);
			mView.findViewById(R.id.LAYOUT_CHGITEM_HJL).setVisibility(View.GONE);
			mView.findViewById(R.id.LAYOUT_CHGITEM_UCN).setVisibility(View.GONE);
		}

		if (mFcPSN == null)
			mFcPSN = new FlschgInfo(FSITE_CHGTYPE_PSN, 0);
		mEdPSN.setText(mFcPSN.nUseCount + "");
		// PSN rows are hidden only for a zero count while the mask is shown.
		if (!isEditable && mFcPSN.nUseCount == 0) {
			mView.findViewById(R.id.TEXT_CHGLINE_PSN).setVisibility(View.GONE);
			mView.findViewById(R.id.TEXT_CHGTITLE_PSN).setVisibility(View.GONE);
			mView.findViewById(R.id.TEXT_CHGLINE_PSN_IN).setVisibility(View.GONE);
			mView.findViewById(R.id.LAYOUT_CHGITEM_PSN).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean isCanSign(Context context) {
		// Cleared first; on an early false return the list keeps what was already added, e.g. HJL
		// is in it when the PSN field turns out empty.
		mBlockFlschgList.clear();
		if (mRdGpHJL.getCheckedRadioButtonId() == R.id.RADIO_BTN_HJL_0) {
			mFcHJL.nUseCount = GseUtil.parseInt(mEdHJL.getText().toString());
			// With button 0 checked, a zero count is refused, whether the field held "0" or text
			// for which GseUtil.parseInt returned 0.
			if (mFcHJL.nUseCount == 0) {
				Toast.makeText(mContext, "请输入备降航班旅客使用候机楼设施使用人数", Toast.LENGTH_SHORT).show();
				return false;
			}
			mFcHJL.strRemarks = "1";
		} else if (mRdGpHJL.getCheckedRadioButtonId() == R.id.RADIO_BTN_HJL_1) {
			mFcHJL.nUseCount = 0;
			mFcHJL.strRemarks = "0";
		} else {
			Toast.makeText(mContext, "请选择备降航班旅客使用候机楼设施使用情况", Toast.LENGTH_SHORT).show();
			return false;
		}
		mBlockFlschgList.add(mFcHJL);

		String psnStr = mEdPSN.getText().toString();
		// Only empty text is refused here, so a field holding "0" passes and PSN is always added
		// once this point is reached.
		if (GseUtil.isEmpty(psnStr)) {
			Toast.makeText(mContext, "请输入通程值机旅客人数", Toast.LENGTH_SHORT).show();
			return false;
		}
		mFcPSN.nUseCount = GseUtil.parseInt(psnStr);
		mBlockFlschgList.add(mFcPSN);

		return super.isCanSign(context);
	}
}
