/*
 * Binds the cleaning-service charge records (FlschgInfo) to a radio group and a set of edit
 * fields, then reads them back, checks them and collects them for signing. setDatatoView picks one
 * record per service type from the list, makes zero-valued defaults for missing types, fills the
 * widgets, and hides empty rows when the mask layout is visible. isCanSign writes the widget
 * values back into those same record objects, rebuilds mBlockFlschgList, and shows a toast and
 * returns false on bad input before handing over to the base class. isCanSign dereferences the mFc
 * fields without null checks, so setDatatoView must have run first.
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 界面块 输入框内容类 
 * 清洁服务
 */
public class BlockClean extends BlockBase {
	/**
	 * Root of this block's layout inside the fragment view; every widget lookup in this class is
	 * scoped to it.
	 */
	private View mView;
	
	/**
	 * Index i holds the radio button for ACF use count i + 1, so counts 1 to 3 map to indexes 0 to
	 * 2 in both directions.
	 */
	private static final int[] acfids = {R.id.RADIO_BTN_ACF_0, R.id.RADIO_BTN_ACF_1, R.id.RADIO_BTN_ACF_2};
	/**
	 * Each mFc field holds the record for one service type; it is null until setDatatoView assigns
	 * it and is then edited in place by isCanSign.
	 */
	private FlschgInfo mFcACF = null;
	private RadioGroup mRdGpACF;
	private FlschgInfo mFcCCG = null;
	private EditText mEdPsnCCG;
	private EditText mEdCntCCG;
	private FlschgInfo mFcCCC = null;
	private EditText mEdPsnCCC;
	private EditText mEdCntCCC;
	private FlschgInfo mFcCHC = null;
	private EditText mEdPsnCHC;
	private EditText mEdCHCSd;
	private EditText mEdCHCSt;
	private EditText mEdCHCEd;
	private EditText mEdCHCEt;
	private FlschgInfo mFcSCG = null;
	private EditText mEdPsnSCG;
	private EditText mEdCntSCG;
	private FlschgInfo mFcOCM = null;
	private EditText mEdPsnOCM;
	private EditText mEdCntOCM;
	private FlschgInfo mFcTWC = null;
	private EditText mEdPsnTWC;
	private EditText mEdCntTWC;
	private FlschgInfo mFcMGT = null;
	private EditText mEdSelCntMGT;

	/**
	 * 构造函数
	 * @param context Context
	 * @param fragView Fragment View 
	 */
	public BlockClean(Context context, View fragView)
	{
		super(context, fragView);

		this.mView = fragView.findViewById(R.id.LAYOUT_CHARGE_CLN);
		// The block's own layout is handed to the base class field mScroToView.
		mScroToView = mView;
		
		this.mRdGpACF = (RadioGroup) mView.findViewById(R.id.RADIOGRP_ACF);

		this.mEdPsnCCG = (EditText) mView.findViewById(R.id.EDIT_CHARGE_PERSONS_CCG);
		this.mEdCntCCG = (EditText) mView.findViewById(R.id.EDIT_CHARGE_COUNT_CCG);
		this.mEdPsnCCC = (EditText) mView.findViewById(R.id.EDIT_CHARGE_PERSONS_CCC);
		this.mEdCntCCC = (EditText) mView.findViewById(R.id.EDIT_CHARGE_COUNT_CCC);
		this.mEdPsnCHC = (EditText) mView.findViewById(R.id.EDIT_CHARGE_PERSONS_CHC);
		this.mEdCHCSd = (EditText) mView.findViewById(R.id.EDIT_START_DATE_CHC);
		this.mEdCHCSt = (EditText) mView.findViewById(R.id.EDIT_START_TIME_CHC);
		this.mEdCHCEd = (EditText) mView.findViewById(R.id.EDIT_END_DATE_CHC);
		this.mEdCHCEt = (EditText) mView.findViewById(R.id.EDIT_END_TIME_CHC);
		this.mEdPsnSCG = (EditText) mView.findViewById(R.id.EDIT_CHARGE_PERSONS_SCG);
		this.mEdCntSCG = (EditText) mView.findViewById(R.id.EDIT_CHARGE_COUNT_SCG);
		this.mEdPsnOCM = (EditText) mView.findViewById(R.id.EDIT_CHARGE_PERSONS_OCM);
		this.mEdCntOCM = (EditText) mView.findViewById(R.id.EDIT_CHARGE_COUNT_OCM);
		this.mEdPsnTWC = (EditText) mView.findViewById(R.id.EDIT_CHARGE_PERSONS_TWC);
		this.mEdCntTWC = (EditText) mView.findViewById(R.id.EDIT_CHARGE_COUNT_TWC);
		
		this.mEdSelCntMGT   = (EditText) mView.findViewById(R.id.EDIT_SELCOUNT_MGT);
	}
	
	/**
	 *  初始化控件和变量
	 *  隐藏遮罩层，始终以编辑模式初始化
	 */
	@Override
	public void initView(int signtype) {
		// setDatatoView decides editability from this mask's visibility, so hiding it here keeps
		// every row visible when data is shown afterwards.
		mView.findViewById(R.id.LAYOUT_CHARGE_MASK).setVisibility(View.GONE);
		// The signtype argument is ignored, and the base class always gets 1.
		super.initView(SIGNTYPE_SAVE);
	}
	
	/**
	 * Adds nothing beyond the base upload.
	 */
	@Override
	public void uploadData(OnUploadFlsChgListener flsChgListener)
	{
		super.uploadData(flsChgListener);
	}
	
	/**
	 * 将计费信息逐一显示到界面
	 * @param chglistAll 计费信息列表
	 */
	@Override
	public void setDatatoView(List<FlschgInfo> chglistAll) {
		super.setDatatoView(chglistAll);
	
		// Clears any earlier selection, so a record whose count is outside 1 to 3 shows no button
		// checked.
		mRdGpACF.clearCheck();
		
		// Editability comes from the mask's visibility rather than from a flag.
		boolean isEditable = (mView.findViewById(R.id.LAYOUT_CHARGE_MASK).getVisibility() == View.GONE);
		
		// If several records share a type, the last one in the list wins; records of other types
		// are ignored. The fields are not reset first, so a type missing from a later list keeps
		// the record from an earlier call.
		for (FlschgInfo flsChg : chglistAll) {
			if (flsChg.nSvrType == FSITE_CHGTYPE_ACF) {
				mFcACF = flsChg;
			} else if (flsChg.nSvrType == FSITE_CHGTYPE_CCG) {
				mFcCCG = flsChg;
			} else if (flsChg.nSvrType == FSITE_CHGTYPE_CCC) {
				mFcCCC = flsChg;
			} else if (flsChg.nSvrType == FSITE_CHGTYPE_CHC) {
				mFcCHC = flsChg;
			} else if (flsChg.nSvrType == FSITE_CHGTYPE_SCG) {
				mFcSCG = flsChg;
			} else if (flsChg.nSvrType == FSITE_CHGTYPE_OCM) {
				mFcOCM = flsChg;
			} else if (flsChg.nSvrType == FSITE_CHGTYPE_TWC) {
				mFcTWC = flsChg;
			} else if (flsChg.nSvrType == FSITE_CHGTYPE_MGT) {
				mFcMGT = flsChg;
			}
		}
		
		if (mFcACF == null) {
			mFcACF = new FlschgInfo(FSITE_CHGTYPE_ACF, 0);
		}
		// Example: nUseCount 2 checks acfids[1]; 0 or 4 leaves the group unchecked.
		if (mFcACF.nUseCount >= 1 && mFcACF.nUseCount <= 3) {
			mRdGpACF.check(acfids[mFcACF.nUseCount - 1]);
		}
		// Rows are hidden only in read-only mode and only when nothing was used.
		if (!isEditable && mFcACF.nUseCount == 0) {
			mView.findViewById(R.id.TEXT_CHGTITLE_ACF).setVisibility(View.GONE);
			mView.findViewById(R.id.TEXT_CHGLINE_ACF_IN).setVisibility(View.GONE);
			mView.findViewById(R.id.LAYOUT_CHGITEM_ACF).setVisibility(View.GONE);
		}

		if (mFcCCG == null) {
			// These text-field types use the three-argument constructor, while ACF and MGT use the
			// two-argument one.
			mFcCCG = new FlschgInfo(FSITE_CHGTYPE_CCG, 0, "0");
		}
		initEditPecnt(mEdPsnCCG, mFcCCG.nPerCount, 25);
		initEditCount(mEdCntCCG, mFcCCG.nUseCount, 10);
		if (!isEditable && mFcCCG.nUseCount == 0) {
			mView.findViewById(R.id.TEXT_CHGLINE_CCG).setVisibility(View.GONE);
			mView.findViewById(R.id.LAYOUT_CHGITEM_CCG).setVisibility(View.GONE);
			mView.findViewById(R.id.TEXT_CHGLINE_CCG_IN).setVisibility(View.GONE);
			mView.findViewById(R.id.TEXT_CHGTITLE_CCG).setVisibility(View.GONE);
		}

		if (mFcCCC == null) {
			mFcCCC = new FlschgInfo(FSITE_CHGTYPE_CCC, 0, "0");
		}
		initEditPecnt(mEdPsnCCC, mFcCCC.nPerCount, 25);
		initEditCount(mEdCntCCC, mFcCCC.nUseCount, 10);
		if (!isEditable && mFcCCC.nUseCount == 0) {
			mView.findViewById(R.id.TEXT_CHGLINE_CCC).setVisibility(View.GONE);
			mView.findViewById(R.id.LAYOUT_CHGITEM_CCC).setVisibility(View.GONE);
			mView.findViewById(R.id.TEXT_CHGLINE_CCC_IN).setVisibility(View.GONE);
			mView.findViewById(R.id.TEXT_CHGTITLE_CCC).setVisibility(View.GONE);
		}

		if (mFcCHC == null) {
			mFcCHC = new FlschgInfo(FSITE_CHGTYPE_CHC, 0, "0");
		}
		initEditPecnt(mEdPsnCHC, mFcCHC.nPerCount, 25);
		initEditDatetime(mEdCHCSd, mEdCHCSt, mFcCHC.strUseStartTime);
		initEditDatetime(mEdCHCEd, mEdCHCEt, mFcCHC.strUseEndTime);
		// The CHC row is hidden only when both stored times are empty; its person count is not
		// checked.
		if (!isEditable && GseUtil.isEmpty(mFcCHC.strUseStartTime) && GseUtil.isEmpty(mFcCHC.strUseEndTime)) {
			mView.findViewById(R.id.LAYOUT_CHGITEM_CHC).setVisibility(View.GONE);
			mView.findViewById(R.id.TEXT_CHGLINE_CHC_IN).setVisibility(View.GONE);
			mView.findViewById(R.id.TEXT_CHGTITLE_CHC).setVisibility(View.GONE);
		}
		
		if (mFcSCG == null) {
			mFcSCG = new FlschgInfo(FSITE_CHGTYPE_SCG, 0, "0");
		}
		initEditPecnt(mEdPsnSCG, mFcSCG.nPerCount, 25);
		initEditCount(mEdCntSCG, mFcSCG.nUseCount, 10);
		if (!isEditable && mFcSCG.nUseCount == 0) {
			mView.findViewById(R.id.LAYOUT_CHGITEM_SCG).setVisibility(View.GONE);
			mView.findViewById(R.id.TEXT_CHGLINE_SCG).setVisibility(View.GONE);
			mView.findViewById(R.id.TEXT_CHGLINE_SCG_IN).setVisibility(View.GONE);
			mView.findViewById(R.id.TEXT_CHGTITLE_SCG).setVisibility(View.GONE);
		}
		
		if (mFcOCM == null) {
			mFcOCM = new FlschgInfo(FSITE_CHGTYPE_OCM, 0, "0");
		}
		initEditPecnt(mEdPsnOCM, mFcOCM.nPerCount, 25);
		initEditCount(mEdCntOCM, mFcOCM.nUseCount, 10);
		if (!isEditable && mFcOCM.nUseCount == 0) {
			mView.findViewById(R.id.LAYOUT_CHGITEM_OCM).setVisibility(View.GONE);
			mView.findViewById(R.id.TEXT_CHGLINE_OCM).setVisibility(View.GONE);
			mView.findViewById(R.id.TEXT_CHGLINE_OCM_IN).setVisibility(View.GONE);
			mView.findViewById(R.id.TEXT_CHGTITLE_OCM).setVisibility(View.GONE);
		}

		if (mFcTWC == null) {
			mFcTWC = new FlschgInfo(FSITE_CHGTYPE_TWC, 0, "0");
		}
		initEditPecnt(mEdPsnTWC, mFcTWC.nPerCount, 25);
		initEditCount(mEdCntTWC, mFcTWC.nUseCount, 10);
		if (!isEditable && mFcTWC.nUseCount == 0) {
			mView.findViewById(R.id.LAYOUT_CHGITEM_TWC).setVisibility(View.GONE);
			mView.findViewById(R.id.TEXT_CHGLINE_TWC).setVisibility(View.GONE);
			mView.findViewById(R.id.TEXT_CHGLINE_TWC_IN).setVisibility(View.GONE);
			mView.findViewById(R.id.TEXT_CHGTITLE_TWC).setVisibility(View.GONE);
		}

		if (mFcMGT == null) {
			mFcMGT = new FlschgInfo(FSITE_CHGTYPE_MGT, 0);
		}
		
		initEditCount(mEdSelCntMGT, mFcMGT.nUseCount, 10);
		if (!isEditable && mFcMGT.nUseCount == 0) {
			mView.findViewById(R.id.TEXT_CHGLINE_MGT).setVisibility(View.GONE);
			mView.findViewById(R.id.TEXT_CHGTITLE_MGT).setVisibility(View.GONE);
			mView.findViewById(R.id.TEXT_CHGLINE_MGT_IN).setVisibility(View.GONE);
			mView.findViewById(R.id.LAYOUT_CHGITEM_MGT).setVisibility(View.GONE);
		}
		
	}

	@Override
	public boolean isCanSign(Context context) {
		int nItemCount = 0;
		
		// The list is rebuilt on every call. The records themselves are changed in place even when
		// a later check fails and returns false.
		mBlockFlschgList.clear();
		
		int nUseCount = 0;
		// Any id other than the three buttons, including none checked, leaves nUseCount at 0.
		int checkedId = this.mRdGpACF.getCheckedRadioButtonId();
		if (checkedId == acfids[0]) {
			nUseCount = 1;
		} else if (checkedId == acfids[1]) {
			nUseCount = 2;
		} else if (checkedId == acfids[2]) {
			nUseCount = 3;
		}
		
		// ACF is required; without it no other entry is read.
		if (nUseCount == 0) {
			Toast.makeText(context, "请选择飞机服务工作内容", Toast.LENGTH_SHORT).show();
			return false;
		}
		mFcACF.nUseCount = nUseCount;
		mBlockFlschgList.add(mFcACF);

		// Values come from each field's tag rather than its text, so the tag must hold an Integer
		// or the cast throws.
		mFcCCG.nPerCount = (Integer) mEdPsnCCG.getTag();
		mFcCCG.nUseCount = (Integer) mEdCntCCG.getTag();
		// && binds tighter than ||, so the record is added when it is not new, or when both values
		// are nonzero. A new record with 3 persons and count 0 is not added, yet it still counts
		// below.
		if (!mFcCCG.isNewPosted || mFcCCG.nUseCount != 0 && mFcCCG.nPerCount != 0) {
			mFcCCG.strRemarks = "" + mFcCCG.nPerCount;
			mBlockFlschgList.add(mFcCCG);
		}//客机清洁
		// nItemCount counts CCG, CCC, SCG and OCM entries with either value nonzero; exactly one
		// is required at the end.
		if (mFcCCG.nUseCount != 0 || mFcCCG.nPerCount != 0) {
			nItemCount++;
		}
		
		mFcCCC.nPerCount = (Integer) mEdPsnCCC.getTag();
		mFcCCC.nUseCount = (Integer) mEdCntCCC.getTag();
		if (!mFcCCC.isNewPosted || mFcCCC.nUseCount != 0 && mFcCCC.nPerCount != 0) {
			mFcCCC.strRemarks = "" + mFcCCC.nPerCount;
			mBlockFlschgList.add(mFcCCC);
		}//货机清洁
		if (mFcCCC.nUseCount != 0 || mFcCCC.nPerCount != 0) {
			nItemCount++;
		}
		
		mFcCHC.nPerCount = (Integer) mEdPsnCHC.getTag();
		// A 10-character date plus a space, a 5-character time and ":00" gives 19 characters;
		// empty fields give only " :00", so a length of 19 is the test for a complete entry.
		String UST = mEdCHCSd.getText().toString() + " " + mEdCHCSt.getText().toString() + ":00";
		String UET = mEdCHCEd.getText().toString() + " " + mEdCHCEt.getText().toString() + ":00";
		// The CHC section runs for a record that is not new, or when any of its inputs is given.
		if (!mFcCHC.isNewPosted || UST.length() == 19 || UET.length() == 19 || mFcCHC.nPerCount != 0) {
			mFcCHC.strUseStartTime = UST.length() == 19 ? UST : "";
			mFcCHC.strUseEndTime   = UET.length() == 19 ? UET : "";
			// Hours are computed from the raw strings before the checks, and negative results are
			// clamped to 0.
			long userTimes = GseUtil.getPeriodHours(UST, UET);
			if (userTimes <= 0) {
				userTimes = 0;
			}
			mFcCHC.nUseCount = (int)userTimes;
			mFcCHC.strRemarks = "" + mFcCHC.nPerCount;
			// Once the section is entered, all three inputs are required. A record that is not new
			// therefore always needs full input, even if it was left empty.
			if (mFcCHC.strUseStartTime.length() != 19 || mFcCHC.strUseEndTime.length() != 19 || mFcCHC.nPerCount == 0) {
				Toast.makeText(context, "请完善货舱清洁输入", Toast.LENGTH_LONG).show();
				return false;
			}
			
			// The string compareTo gives time order only when both strings share the same
			// fixed-width, zero-padded layout.
			if (!GseUtil.isEmpty(strArrvTime) && mFcCHC.strUseStartTime.compareTo(strArrvTime) < 0) {
				Toast.makeText(context, "货舱清洁开始时间不能早于航班到达时间，请重新输入", Toast.LENGTH_LONG).show();
				return false;
			}

			if (!GseUtil.isEmpty(strLeavTime) && mFcCHC.strUseEndTime.compareTo(strLeavTime) > 0) {
				Toast.makeText(context, "货舱清洁结束时间不能晚于航班起飞时间，请重新输入", Toast.LENGTH_LONG).show();
				return false;
			}
			
			if (mFcCHC.strUseStartTime.compareTo(mFcCHC.strUseEndTime) > 0) {
				Toast.makeText(context, "货舱清洁开始时间不能晚于结束时间，请重新输入", Toast.LENGTH_LONG).show();
				return false;
			}
			
			// The current time is formatted in the device's default time zone, in the same layout
			// as the entered times.
			Date date = new Date();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String strTime = formatter.format(date);
			if (mFcCHC.strUseEndTime.compareTo(strTime) > 0) {
				Toast.makeText(context, "货舱清洁结束时间不能晚于提交时间，请重新输入", Toast.LENGTH_LONG).show();
				return false;
			}
			
			mBlockFlschgList.add(mFcCHC);
		}//货舱清洁
		
		mFcSCG.nPerCount = (Integer) mEdPsnSCG.getTag();
		mFcSCG.nUseCount = (Integer) mEdCntSCG.getTag();
		if (!mFcSCG.isNewPosted || mFcSCG.nUseCount != 0 && mFcSCG.nPerCount != 0) {
			mFcSCG.strRemarks = "" + mFcSCG.nPerCount;
			mBlockFlschgList.add(mFcSCG);
		}//专机清洁
		if (mFcSCG.nUseCount != 0 || mFcSCG.nPerCount != 0) {
			nItemCount++;
		}
		
		mFcOCM.nPerCount = (Integer) mEdPsnOCM.getTag();
		mFcOCM.nUseCount = (Integer) mEdCntOCM.getTag();
		if (!mFcOCM.isNewPosted || mFcOCM.nUseCount != 0 && mFcOCM.nPerCount != 0) {
			mFcOCM.strRemarks = "" + mFcOCM.nPerCount;
			mBlockFlschgList.add(mFcOCM);
		}//公务机清洁
		if (mFcOCM.nUseCount != 0 || mFcOCM.nPerCount != 0) {
			nItemCount++;
		}
		
		// TWC is not counted in nItemCount, so it may be sent alongside the single required item.
		mFcTWC.nPerCount = (Integer) mEdPsnTWC.getTag();
		mFcTWC.nUseCount = (Integer) mEdCntTWC.getTag();
		if (!mFcTWC.isNewPosted || mFcTWC.nUseCount != 0 && mFcTWC.nPerCount != 0) {
			mFcTWC.strRemarks = "" + mFcTWC.nPerCount;
			mBlockFlschgList.add(mFcTWC);
		}//轮舱清洁

		// MGT is added when its count is above 0 or the record is not new, and it is not counted
		// either.
		mFcMGT.nUseCount = (Integer) mEdSelCntMGT.getTag();
		if (!mFcMGT.isNewPosted || mFcMGT.nUseCount > 0) {
			mBlockFlschgList.add(mFcMGT);
		}
		nUseCount = mFcMGT.nUseCount;
		
		// With no counted item, or with more than one, the check fails before the base class is
		// asked.
		if (nItemCount == 0) {
			Toast.makeText(context, "请输入客机清洁、货机清洁、专机清洁、公务机清洁，其中一项",Toast.LENGTH_LONG).show();
			return false;
		} else if (nItemCount > 1) {
			Toast.makeText(context, "客机清洁、货机清洁、专机清洁、公务机清洁，只能提交其中一项",Toast.LENGTH_LONG).show();
			return false;
		}

		// When all of this block's checks pass, the base class gives the final answer.
		return super.isCanSign(context);
	}
}
