/*
 * Feeds FaultInfo records into a ListView, one row per record, using the view-holder pattern. The
 * adapter keeps the caller's list by reference, so the caller changes that list and then calls
 * notifyDataSetChanged. getView reuses recycled rows and looks up their TextViews only once, when
 * a row is first inflated.
 */
package com.nortaria.client.mtnc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nortaria.client.cgo.R;

import java.util.List;

public class FaultListAdapter extends BaseAdapter {

    protected static final String TAG = "GSETAG";
    private LayoutInflater mInflater;
    private List<FaultInfo> mList;
    private Context mContext;

    /**
     * dataList is stored, not copied, and must not be null, since getCount reads its size.
     */
    public FaultListAdapter(Context context, List<FaultInfo> dataList){
        mContext = context;
        mList = dataList;
        mInflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return mList.size();
    }

    public Object getItem(int position) {
        return mList.get(position);
    }

    /**
     * Row ids are just positions, so they do not stay with a record when the list is filtered.
     */
    public long getItemId(int position) {
        return position;
    }


    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if( convertView == null){
            // Inflating with a null parent means the root's layout_* attributes are not applied
            // from a parent.
            convertView = mInflater.inflate(R.layout.item_mtnc_main, null);
            holder = new ViewHolder(convertView);
            // The tag carries the holder, so a recycled row skips the findViewById calls.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        FaultInfo info = mList.get(position);
        holder.setData(info);

        return convertView;
    }

    class ViewHolder {

        public TextView mTxtBridge;
        public TextView mTxtDevice;
        public TextView mTxtSpec;
        public TextView mTxtTime;
        public TextView mTxtStatus;

        public ViewHolder(View convertView) {
            mTxtBridge = (TextView) convertView.findViewById(R.id.TEXT_MAINTAIN_BRIDGE);
            mTxtDevice = (TextView) convertView.findViewById(R.id.TEXT_MAINTAIN_DEVICE);
            mTxtSpec = (TextView) convertView.findViewById(R.id.TEXT_MAINTAIN_SPEC);
            mTxtTime = (TextView) convertView.findViewById(R.id.TEXT_MAINTAIN_TIME);
            mTxtStatus = (TextView) convertView.findViewById(R.id.TEXT_MAINTAIN_STATUS);
        }

        public void setData(FaultInfo info){

            mTxtBridge.setText("登机桥" + info.strBridge);
            mTxtDevice.setText(info.strDevice);
            mTxtSpec.setText(info.strSpec);

            // Only a 19-character time is trimmed. substring(10) keeps the last nine characters,
            // so a value shaped like "YYYY-MM-DD hh:mm:ss" shows " hh:mm:ss"; any other length
            // shows "--".
            if (info.strTime != null && info.strTime.length() == 19) {
                mTxtTime.setText(info.strTime.substring(10));
            } else {
                mTxtTime.setText("--");
            }

            // Any non-zero Relieve value counts as relieved.
            if( info.nRelieve == 0){
                mTxtStatus.setText("未解除");
                mTxtStatus.setBackgroundResource(R.drawable.corners_bg_status_undo);
            } else {
                mTxtStatus.setText("已解除");
                mTxtStatus.setBackgroundResource(R.drawable.corners_bg_status_done);
            }
        }
    }

}
