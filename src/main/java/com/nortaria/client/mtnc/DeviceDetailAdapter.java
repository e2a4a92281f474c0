/*
 * Shows one row per device of a site, given as a list of FlsiteStatus.Device, in a ListView.
 * getView reuses a recycled row when one is offered and otherwise inflates a new one, keeping its
 * view lookups in a ViewHolder stored as the row's tag. Either way the holder then copies the
 * device's fields into the row. The list is held by reference, so changes made to it appear after
 * notifyDataSetChanged.
 */
package com.nortaria.client.mtnc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortaria.client.cgo.R;

import java.util.List;

public class DeviceDetailAdapter extends BaseAdapter {

    protected static final String TAG = "GSETAG";
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Held as given, not copied; getCount and getItem read it directly, so a null list would throw
     * on the first getCount.
     */
    private List<FlsiteStatus.Device> mList;

    public DeviceDetailAdapter(Context context, List<FlsiteStatus.Device> data) {
        mContext = context;
        mList = data;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A recycled row already carries its holder in its tag, so the six findViewById lookups
        // run only once per inflated row.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = mInflater.inflate(R.layout.item_device_detail, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }

        holder.setData(mList.get(position));
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // The position itself is the ID, so an item's ID changes when items before it are added or
        // removed.
        return position;
    }


    class ViewHolder {
        public TextView mTxtDevice;
        public TextView mTxtBridge;        //登机桥
        public ImageView mImgOnline;
        public TextView mTxtOnline;        //是否在线
        public TextView mTxtUsed;        //启用状态
        public TextView mTxtFault;        //故障状态

        public ViewHolder(View convertView) {
            mTxtDevice = (TextView) convertView.findViewById(R.id.TEXT_ITEM_DEVICE_NAME);
            mTxtBridge = (TextView) convertView.findViewById(R.id.TEXT_ITEM_DEVICE_BRIDGE);
            mImgOnline = (ImageView) convertView.findViewById(R.id.IMG_ITEM_DEVICE_ONLINE);
            mTxtOnline = (TextView) convertView.findViewById(R.id.TEXT_ITEM_DEVICE_ONLINE);
            mTxtUsed = (TextView) convertView.findViewById(R.id.TEXT_ITEM_DEVICE_USED);
            mTxtFault = (TextView) convertView.findViewById(R.id.TEXT_ITEM_DEVICE_FAULT);
        }

        public void setData(FlsiteStatus.Device data) {
            mTxtDevice.setText(data.strDeviceName);
            mTxtBridge.setText(data.strBridgeName);
            // Only nOnline 0 means offline, in both icon and text; any other value shows online.
            mImgOnline.setImageResource(data.nOnline == 0 ? R.drawable.ic_device_offline : R.drawable.ic_device_online);
            mTxtOnline.setText(data.nOnline == 0 ? "离线" : "在线");
            // Here 0 shows the enabled text and any other value shows the disabled text, the
            // opposite mapping from the online flag above.
            mTxtUsed.setText(data.nUsed == 0 ? "已启用" : "已禁用");
            // Only a fault count of exactly zero shows the no-fault text in gray; any other count,
            // negative included, shows the has-fault text in the accent color. The color is set in
            // both branches because a recycled row keeps the color of the device it showed before.
            if (data.nFaultNum == 0) {
                mTxtFault.setText("无故障");
                int color = mContext.getResources().getColor(R.color.colorTextGray);
                mTxtFault.setTextColor(color);
            } else {
                mTxtFault.setText("有故障");
                int color = mContext.getResources().getColor(R.color.colorAccent);
                mTxtFault.setTextColor(color);
            }
        }
    }

}
