/*
 * Binds ChargeInfo.DevInfo entries to rows of the item_disp_charge layout. getView reuses a
 * recycled row when one is offered, keeps the row's TextViews in a ViewHolder stored as the view's
 * tag, and lets setData fill them. The list is stored by reference, not copied, so changes the
 * owner makes to it appear once the widget redraws.
 */
package com.nortaria.client.dispcomm;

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

    public ChargeListAdapter(Context context, List<ChargeInfo.DevInfo> data) {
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
    public long getItemId(int position) {
        // Row ids are just positions, so they change whenever entries are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A row is inflated only when none is recycled; caching the holder in the tag spares later
        // findViewById lookups on reused rows.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_disp_charge, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.setData(mList.get(position));
        return convertView;
    }

    //////////////////////////////////////////////////////////////////////
    class ViewHolder {
        public TextView mTxtDevName;
        public TextView mTxtDevBri;        // 桥位-设备才有
        public TextView mKeyStartTime;
        public TextView mTxtStartTime;
        public TextView mKeyEndTime;
        public TextView mTxtEndTime;
        public TextView mKeyTimeSpan;
        public TextView mTxtTimeSpan;

        public ViewHolder(View v) {
            mTxtDevName  = (TextView) v.findViewById(R.id.TEXT_DEVNAME);
            mTxtDevBri   = (TextView) v.findViewById(R.id.TEXT_DEV_BRINAME);
            mKeyStartTime= (TextView) v.findViewById(R.id.TEXT_KEY_START);
            mTxtStartTime= (TextView) v.findViewById(R.id.TEXT_CHARGE_START);
            mKeyEndTime  = (TextView) v.findViewById(R.id.TEXT_KEY_END);
            mTxtEndTime  = (TextView) v.findViewById(R.id.TEXT_CHARGE_END);
            mKeyTimeSpan = (TextView) v.findViewById(R.id.TEXT_KEY_TIMESPAN);
            mTxtTimeSpan = (TextView) v.findViewById(R.id.TEXT_CHARGE_TIMESPAN);
        }

        /**
         * Every branch sets all labels and values, so a recycled row never keeps text from an
         * earlier entry. A nonzero nChgType shows readings with a 度 unit; 0 shows times with a 分钟
         * unit, so a strAmount of 2 shows as 2分钟. An empty strAmount shows --.
         */
        public void setData(ChargeInfo.DevInfo data) {
            mTxtDevName.setText(data.strDevName);
            mTxtDevBri.setText(data.strDevBri);

            if (data.nChgType != 0) {
                mKeyStartTime.setText("开始使用读数：");
                mKeyEndTime.setText("结束使用读数：");
                mKeyTimeSpan.setText("使用量：");
                mTxtStartTime.setText(data.strDevStart);
                mTxtEndTime.setText(data.strDevEnd);
                if (GseUtil.isEmpty(data.strAmount)) {
                    mTxtTimeSpan.setText("--");
                } else {
                    mTxtTimeSpan.setText(data.strAmount + "度");
                }
            } else {
                mKeyStartTime.setText("开始使用时间：");
                mKeyEndTime.setText("结束使用时间：");
                mKeyTimeSpan.setText("使用时间：");
                mTxtStartTime.setText(data.strDevStart);
                mTxtEndTime.setText(data.strDevEnd);
                if (GseUtil.isEmpty(data.strAmount)) {
                    mTxtTimeSpan.setText("--");
                } else {
                    mTxtTimeSpan.setText(data.strAmount + "分钟");
                }
            }
        }
    }
}
