/*
 * Shows and collects the charge items of one layout: a time span record (DIU) and two count
 * records with a model choice (DIL, PIL). setDatatoView picks each record out of the server list
 * by its nSvrType and creates an empty record for any type that is absent. It fills the date,
 * time, model and count fields, and while the layout's mask is shown it hides the rows of any item
 * with nothing recorded. isCanSign copies the fields back into those same records, puts the ones
 * worth sending into mBlockFlschgList and leaves the verdict to BlockBase.isCanSign, so it expects
 * setDatatoView to have run first.
 */
package com.nortaria.client.charge.block;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.nortaria.client.cgo.R;
import com.nortaria.client.charge.FlschgInfo;
import com.nortaria.client.util.GseUtil;

import java.util.List;

public class BlockIcewipe extends BlockBase {

	private View mView;
	/**
	 * A record is replaced only when a list passed to setDatatoView holds its type, or created
	 * there while still null, so a later list lacking that type keeps the earlier record.
	 */
	private FlschgInfo mFcDIU = null;
	private FlschgInfo mFcDIL = null;
	private FlschgInfo mFcPIL = null;

	private EditText mEdSd, mEdSt;
	private EditText mEdEd, mEdEt;

	private EditText mEdModDIL;
	private EditText mEdCntDIL;
	private EditText mEdModPIL;
	private EditText mEdCntPIL;

	public BlockIcewipe(Context context, View v) {
		super(context, v);

		mView = v.findViewById(R.id.LAYOUT_CHARGE_ICE);
		mScroToView = mView;

		mEdSd = (EditText) mView.findViewById(R.id.EDIT_START_DATE);
		mEdSt = (EditText) mView.findViewById(R.id.EDIT_START_TIME);
		mEdEd = (EditText) mView.findViewById(R.id.EDIT_END_DATE);
		mEdEt = (EditText) mView.findViewById(R.id.EDIT_END_TIME);

		mEdModDIL = (EditText) mView.findViewById(R.id.EDIT_CHARGE_MODEL_DIL);
		mEdCntDIL = (EditText) mView.findViewById(R.id.EDIT_CHARGE_COUNT_DIL);
		mEdModPIL = (EditText) mView.findViewById(R.id.EDIT_CHARGE_MODEL_PIL);
		mEdCntPIL = (EditText) mView.findViewById(R.id.EDIT_CHARGE_COUNT_PIL);

		setEdit0(mEdCntDIL);
		setEdit0(mEdCntPIL);
	}

	/**
	 * Hides the mask, which makes setDatatoView treat the block as editable, and always passes
	 * SIGNTYPE_SAVE to the parent whatever sign it was given.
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
		// The block counts as editable only while the mask is GONE; with the mask shown, items
		// with nothing recorded are hidden below.
		boolean isEditable = mView.findViewById(R.id.LAYOUT_CHARGE_MASK).getVisibility() == View.GONE;
		for (FlschgInfo flschgInfo : list) {
			if (flschgInfo.nSvrType == FSITE_CHGTYPE_DIU) {
				mFcDIU = flschgInfo;
			} else if (flschgInfo.nSvrType == FSITE_CHGTYPE_DIL) {
				mFcDIL = flschgInfo;
			} else if (flschgInfo.nSvrType == FSITE_CHGTYPE_PIL) {
				mFcPIL = flschgInfo;
			}
		}
		// After this check mFcDIU is never null, so the date and time fields and isCanSign always
		// have a record to work on.
		if (mFcDIU == null)
			mFcDIU = new FlschgInfo(FSITE_CHGTYPE_DIU, "", "");
		initEditDatetime(mEdSd, mEdSt, mFcDIU.strUseStartTime);
		initEditDatetime(mEdEd, mEdEt, mFcDIU.strUseEndTime);
		// The DIU title, line and row are hidden only when the block is not editable and both
		// times are empty; one filled time keeps the item on screen.
		if (!isEditable && GseUtil.isEmpty(mFcDIU.strUseStartTime) && GseUtil.isEmpty(mFcDIU.strUseEndTime)) {
			mView.findViewById(R.id.TEXT_CHGTITLE_DIU).setVisibility(View.GONE);
			mView.findViewById(R.id.TEXT_CHGLINE_DIU_IN).setVisibility(View.GONE);
			mView.findViewById(R.id.LAYOUT_CHGITEM_DIU).setVisibility(View.GONE);
		}
		if (mFcDIL == null)
			mFcDIL = new FlschgInfo(FSITE_CHGTYPE_DIL, "", 0);
		mEdModDIL.setText(mFcDIL.strRemarks);
		// The count is shown as text, so a record with nUseCount 0 puts "0" in the field.
		mEdCntDIL.setText(mFcDIL.nUseCount + "");
		initEditSelect(mEdModDIL, "请选择型号", new String[] { "cleanwing-I" });
		// DIL is hidden only on a zero count, whatever its model text holds.
		if (!isEditable && mFcDIL.nUseCount == 0) {
			mView.findViewById(R.id.TEXT_CHGLINE_DIL).setVisibility(View.GONE);
			mView.findViewById(R.id.TEXT_CHGTITLE_DIL).setVisibility(View.GONE);
			mView.findViewById(R.id.TEXT_CHGLINE_DIL_IN).setVisibility(View.GONE);
			mView.findViewById(R.id.LAYOUT_CHGITEM_DIL).setVisibility(View.GONE);
		}
		if (mFcPIL == null)
			mFcPIL = new FlschgInfo(FSITE_CHGTYPE_PIL, "", 0);
		mEdModPIL.setText(mFcPIL.strRemarks);
		mEdCntPIL.setText(mFcPIL.nUseCount + "");
		initEditSelect(mEdModPIL, "请选择型号", new String[] { "cleanwing-II" });
		if (!isEditable && mFcPIL.nUseCount == 0) {
			mView.findViewById(R.id.TEXT_CHGLINE_PIL).setVisibility(View.GONE);
			mView.findViewById(R.id.TEXT_CHGTITLE_PIL).setVisibility(View.GONE);
			mView.findViewById(R.id.TEXT_CHGLINE_PIL_IN).setVisibility(View.GONE);
			mView.findViewById(R.id.LAYOUT_CHGITEM_PIL).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean isCanSign(Context context) {
		// Each call starts from an empty list, so the parent check sees only what this call adds.
		mBlockFlschgList.clear();

		String flight_day_s = mEdSd.getText().toString();
		String flight_times_s = mEdSt.getText().toString();
		// A 10-character date and a 5-character time give 10 + 1 + 5 + 3 = 19 characters, while
		// two empty fields give " :00" of length 4; the length-19 test is what decides whether a
		// side counts as filled in.
		String s = flight_day_s + " " + flight_times_s + ":00";
		String flight_day_e = mEdEd.getText().toString();
		String flight_times_e = mEdEt.getText().toString();
		String e = flight_day_e + " " + flight_times_e + ":00";
		// A record that is not newly posted is always sent, with an empty string for any side that
		// failed the test; a new record is sent only if at least one side has 19 characters.
		if (!mFcDIU.isNewPosted || s.length() == 19 || e.length() == 19) {
			mFcDIU.strUseStartTime = (s.length() == 19) ? s : "";
			mFcDIU.strUseEndTime = (e.length() == 19) ? e : "";
			mBlockFlschgList.add(mFcDIU);
		}

		mFcDIL.strRemarks = mEdModDIL.getText().toString();
		String cnt = mEdCntDIL.getText().toString();
		mFcDIL.nUseCount = GseUtil.parseInt(cnt);
		// Sent unless it is new with both an empty model and a zero count; for example a new
		// record with model text but count 0 is still sent, and PIL below follows the same rule.
		if (!mFcDIL.isNewPosted || !GseUtil.isEmpty(mFcDIL.strRemarks) || mFcDIL.nUseCount != 0) {
			mBlockFlschgList.add(mFcDIL);
		}

		mFcPIL.strRemarks = mEdModPIL.getText().toString();
		cnt = mEdCntPIL.getText().toString();
		mFcPIL.nUseCount = GseUtil.parseInt(cnt);
		if (!mFcPIL.isNewPosted || !GseUtil.isEmpty(mFcPIL.strRemarks) || mFcPIL.nUseCount != 0) {
			mBlockFlschgList.add(mFcPIL);
		}

		return super.isCanSign(context);
	}
}
