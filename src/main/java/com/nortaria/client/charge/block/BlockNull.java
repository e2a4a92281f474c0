/*
 * A block with no layout of its own: it sets no scroll target (mScroToView is null), always passes
 * SIGNTYPE_NULL to BlockBase.initView, and hands loading, upload and the sign check straight to
 * BlockBase.
 */
package com.nortaria.client.charge.block;

import android.content.Context;
import android.view.View;

import com.nortaria.client.charge.FlschgInfo;

import java.util.List;

public class BlockNull extends BlockBase {

	private View mView = null;

	public BlockNull(Context context, View v) {
		super(context, v);
		mScroToView = null;
	}

	@Override
	public void initView(int sign) {
		super.initView(SIGNTYPE_NULL);
	}

	@Override
	public void uploadData(OnUploadFlsChgListener onUploadFlsChgListener) {
		super.uploadData(onUploadFlsChgListener);
	}

	@Override
	public void setDatatoView(List<FlschgInfo> list) {
		super.setDatatoView(list);
	}

	@Override
	public boolean isCanSign(Context context) {
		return super.isCanSign(context);
	}
}
