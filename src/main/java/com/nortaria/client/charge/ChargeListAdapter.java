/*
 * Shows a list of ChargeInfo.DevInfo rows, one item_disp_charge layout each. A ViewHolder kept in
 * the row view's tag lets recycled rows skip the findViewById lookups. The adapter holds the
 * caller's list itself rather than a copy, so changes to that list appear after the usual
 * data-set-changed notification.
 */
package com.nortaria.client.charge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nortaria.client.cgo.R;
import com.nortaria.client.util.GseUtil;

import java.util.List;

public class ChargeListAdapter extends BaseAdapter {
	public static String TAG = "GSETAG";

	private Context mContext;
	private LayoutInflater mInflater;
	private List<ChargeInfo.DevInfo> mList;

	public ChargeListAdapter(Context context, List<ChargeInfo.DevInfo> list) {
		mContext = context;
		mList = list;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as IDs, so an ID does not stay with an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A null convertView means no row is being recycled; the holder is created once here and
		// stored as the tag, which the else branch reads back.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_disp_charge, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every field is set on each bind, because a recycled row still shows the previous item's
		// text.
		holder.setData(mList.get(position));

		return convertView;
	}

	class ViewHolder {
		public TextView mTxtDevName;
		public TextView mTxtDevBri;
		public TextView mKeyStartTime;
		public TextView mTxtStartTime;
		public TextView mKeyEndTime;
		public TextView mTxtEndTime;
		public TextView mKeyTimeSpan;
		public TextView mTxtTimeSpan;
		
		public ViewHolder(View view) {
			mTxtDevName = (TextView) view.findViewById(R.id.TEXT_DEVNAME);
			mTxtDevBri = (TextView) view.findViewById(R.id.TEXT_DEV_BRINAME);
			mKeyStartTime = (TextView) view.findViewById(R.id.TEXT_KEY_START);
			mTxtStartTime = (TextView) view.findViewById(R.id.TEXT_CHARGE_START);
			mKeyEndTime = (TextView) view.findViewById(R.id.TEXT_KEY_END);
			mTxtEndTime = (TextView) view.findViewById(R.id.TEXT_CHARGE_END);
			mKeyTimeSpan = (TextView) view.findViewById(R.id.TEXT_KEY_TIMESPAN);
			mTxtTimeSpan = (TextView) view.findViewById(R.id.TEXT_CHARGE_TIMESPAN);
		}

		public void setData(ChargeInfo.DevInfo di) {
			mTxtDevName.setText(di.strDevName);
			mTxtDevBri.setText(di.strDevBri);
			// Any nonzero nChgType is shown as meter readings with a reading unit, and 0 as start
			// and end times with a minutes unit; an empty amount shows "--" in both cases.
			if(di.nChgType != 0) {
				mKeyStartTime.setText("开始使用读数：");
				mKeyEndTime.setText("结束使用读数：");
				mKeyTimeSpan.setText("使用量：");
				mTxtStartTime.setText(di.strDevStart);
				mTxtEndTime.setText(di.strDevEnd);
				
				if (GseUtil.isEmpty(di.strAmount))
					mTxtTimeSpan.setText("--");
				else
					mTxtTimeSpan.setText(di.strAmount + "度");
			} else {
				mKeyStartTime.setText("开始使用时间：");
				mKeyEndTime.setText("结束使用时间：");
				mKeyTimeSpan.setText("使用时间：");
				mTxtStartTime.setText(di.strDevStart);
				mTxtEndTime.setText(di.strDevEnd);
				
				if (GseUtil.isEmpty(di.strAmount))
					mTxtTimeSpan.setText("--");
				else
					mTxtTimeSpan.setText(di.strAmount + "分钟");
			}
		}
	}
}
