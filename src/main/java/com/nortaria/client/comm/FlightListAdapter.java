/*
 * Feeds a list widget with flight rows, one per FlightInfo in a list held by reference, not
 * copied. Each row is inflated from item_flightinfo once and its child views are looked up once
 * into a ViewHolder kept in the view's tag, which recycled rows reuse. setData writes one
 * FlightInfo into a holder. It hides the inbound or outbound block when that leg's flight ID is
 * empty, and picks each leg's status icon from STATUSMAP.
 */
package com.nortaria.client.comm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortaria.client.cgo.R;
import com.nortaria.client.util.GseUtil;

import java.util.HashMap;
import java.util.List;

/**
 * 航班列表适配器
 */
public class FlightListAdapter extends BaseAdapter {

    public static String TAG = "GSETAG";

    // 状态图标
	public static HashMap<String, Integer> STATUSMAP = new HashMap<String, Integer>();
	static {
		STATUSMAP.put("取消", R.drawable.ic_flight_status_done);
		STATUSMAP.put("到下站", R.drawable.ic_flight_status_done);
		STATUSMAP.put("起飞", R.drawable.ic_flight_status_done);

		STATUSMAP.put("返航", R.drawable.ic_flight_status_hand);
		STATUSMAP.put("登机结束", R.drawable.ic_flight_status_hand);
		STATUSMAP.put("过站登机", R.drawable.ic_flight_status_hand);
		STATUSMAP.put("登机", R.drawable.ic_flight_status_hand);
		STATUSMAP.put("过站登机", R.drawable.ic_flight_status_hand);
		STATUSMAP.put("催促登机", R.drawable.ic_flight_status_hand);
		STATUSMAP.put("值机截止", R.drawable.ic_flight_status_hand);
		STATUSMAP.put("正在值机", R.drawable.ic_flight_status_hand);

		STATUSMAP.put("到达", R.drawable.ic_flight_status_undo);
		STATUSMAP.put("联合航班", R.drawable.ic_flight_status_undo);
		STATUSMAP.put("备降", R.drawable.ic_flight_status_undo);
		STATUSMAP.put("前方起飞", R.drawable.ic_flight_status_undo);

		STATUSMAP.put("", R.drawable.ic_flight_status_undo);

		STATUSMAP.put("延误", R.drawable.ic_flight_status_dely);
	}

	// 视图
	private LayoutInflater mInflater;
	// 上下文
	private Context mContext;
	// 航班列表
	private List<FlightInfo> mList;

	/**
	 * The inflater is obtained once from the context and reused for every new row.
	 */
	public FlightListAdapter(Context cxt, List<FlightInfo> list) {
        this.mContext = cxt;
		this.mList = list;
        this.mInflater = LayoutInflater.from(cxt);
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
		// The row position doubles as the item ID, so IDs change when the list is reordered or
		// altered.
		return position;
	}

	/**
	 * Caches a row's child views so findViewById runs only when that row is first inflated.
	 */
	class ViewHolder {
        // 到离标签
		public LinearLayout mLayoutIn, mLayoutOu;
        // 图标
		public ImageView mImgIconIn, mImgIconOu;
        // 机位/登机桥名
		public TextView mTxtBridge;
        // 航空公司
		public TextView mTxtAirline;
        // 机型
		public TextView mTxtPlaneType;
        // 飞机号
		public TextView mTxtPlaneNo;
        // 进出港航班号
		public TextView mTxtFlightIn, mTxtFlightOu;
        // 进出港时间
		public TextView mTxtTimeIn, mTxtTimeOu;
        // 进出港状态
		public TextView mTxtStatusIn, mTxtStatusOu;

        // 初始化
		public ViewHolder(View view) {
            mLayoutIn = (LinearLayout) view.findViewById(R.id.LAYOUT_SCHITEM_IN);
			mLayoutOu = (LinearLayout) view.findViewById(R.id.LAYOUT_SCHITEM_OU);
			mImgIconIn = (ImageView) view.findViewById(R.id.IMG_ITEM_ICON_IN);
			mImgIconOu = (ImageView) view.findViewById(R.id.IMG_ITEM_ICON_OU);
			mTxtBridge = (TextView) view.findViewById(R.id.TEXT_ITEM_BRIDGE);
			mTxtAirline = (TextView) view.findViewById(R.id.TEXT_ITEM_AIRLINE);
			mTxtPlaneType = (TextView) view.findViewById(R.id.TEXT_ITEM_PLANE_TYPE);
			mTxtPlaneNo = (TextView) view.findViewById(R.id.TEXT_ITEM_PLANE_NO);
			mTxtFlightIn = (TextView) view.findViewById(R.id.TEXT_ITEM_FLIGHT_IN);
			mTxtFlightOu = (TextView) view.findViewById(R.id.TEXT_ITEM_FLIGHT_OU);
			mTxtTimeIn = (TextView) view.findViewById(R.id.TEXT_ITEM_TIME_IN);
			mTxtTimeOu = (TextView) view.findViewById(R.id.TEXT_ITEM_TIME_OU);
			mTxtStatusIn = (TextView) view.findViewById(R.id.TEXT_ITEM_FSTATUS_IN);
			mTxtStatusOu = (TextView) view.findViewById(R.id.TEXT_ITEM_FSTATUS_OU);
		}

        // 填充数据
		public void setData(FlightInfo info) {
            // 机位、桥位
			if (GseUtil.isEmpty(info.strBridgeName)) {
				// With no bridge name the row shows the stand number, e.g. site "12" shows "机位12".
				// Otherwise the prefix depends on nFlightSiteType: 0 gives "远机位" and any other
				// value gives "登机桥".
				mTxtBridge.setText("机位"+info.strFlightSite);
			} else {
				if (info.nFlightSiteType==0) {
		            mTxtBridge.setText("远机位"+info.strBridgeName);
				} else {
		            mTxtBridge.setText("登机桥"+info.strBridgeName);
				}
			}
            mTxtAirline.setText(info.strAirLine);
            mTxtPlaneType.setText(info.strPlaneType);
            mTxtPlaneNo.setText(info.strPlaneNo);
            // 进港情况
            int drawable = R.drawable.ic_flight_status_undo;
            // A leg with no flight ID is hidden, and its text views are not rewritten while it
            // stays GONE.
            if (GseUtil.isEmpty(info.strFlightIDIn)) {
                mLayoutIn.setVisibility(View.GONE);
            } else {
                mLayoutIn.setVisibility(View.VISIBLE);
                mTxtFlightIn.setText(info.strFlightNoIn);
                if (GseUtil.isEmpty(info.strTimeIn)) {
                    mTxtTimeIn.setText("--");
                } else {
                    // Times are shortened by GseUtil.shortDtime, and an empty time or state shows
                    // "--" instead.
                    mTxtTimeIn.setText(GseUtil.shortDtime(info.strTimeIn));
                }
                if (GseUtil.isEmpty(info.strFStateIn)) {
                    mTxtStatusIn.setText("--");
                } else {
                    mTxtStatusIn.setText(info.strFStateIn);
                }
                // The lookup uses the raw state, so an empty state hits the "" entry (undo icon)
                // even though its text shows "--".
                Integer sid = STATUSMAP.get(info.strFStateIn);
                if (sid != null) {
                    drawable = sid;
                }
                mImgIconIn.setImageResource(drawable);
            }
            // 出港情况
            drawable = R.drawable.ic_flight_status_undo;
            if (GseUtil.isEmpty(info.strFlightIDOu)) {
                mLayoutOu.setVisibility(View.GONE);
            } else {
                mLayoutOu.setVisibility(View.VISIBLE);
                mTxtFlightOu.setText(info.strFlightNoOu);
                if (GseUtil.isEmpty(info.strTimeOu)) {
                    mTxtTimeOu.setText("--");
                } else {
                    mTxtTimeOu.setText(GseUtil.shortDtime(info.strTimeOu));
                }
                if (GseUtil.isEmpty(info.strFStateOu)) {
                    mTxtStatusOu.setText("--");
                } else {
                    mTxtStatusOu.setText(info.strFStateOu);
                }
                Integer sid = STATUSMAP.get(info.strFStateOu);
                if (sid != null) {
                    drawable = sid;
                }
                mImgIconOu.setImageResource(drawable);
            }
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated and given a new holder only when no recycled view is offered;
		// otherwise the holder stored in the tag is reused. Inflating with a null parent means the
		// layout root's layout parameters are not resolved against the list.
		if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_flightinfo, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
        // Every call rebinds all visible fields, because a recycled view still shows the previous
        // row's data.
        holder.setData(mList.get(position));
		return convertView;
	}

}
