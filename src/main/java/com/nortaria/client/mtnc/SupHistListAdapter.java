/*
 * Adapts a list of SupHistInfo to history rows in a ListView. The adapter keeps the caller's list
 * by reference, so the caller changes that list and then calls notifyDataSetChanged. getView
 * recycles row views through a ViewHolder stored as the view's tag.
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

public class SupHistListAdapter extends BaseAdapter {

    protected static final String TAG = "GSETAG";
    private List<SupHistInfo> mList;
    private Context mContext;
    private LayoutInflater mInflater;

    public SupHistListAdapter(Context context, List<SupHistInfo> list){
        this.mContext = context;
        this.mList = list;
        mInflater = LayoutInflater.from(mContext);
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
        // The id is the position, so it does not stay with an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // A fresh row is inflated and its TextViews looked up once; a recycled row reuses the
        // holder saved in its tag.
        if(convertView == null){
            convertView = mInflater.inflate(R.layout.item_mtnc_history, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder)convertView.getTag();
        }
        holder.setData(mList.get(position));

        return convertView;
    }

    class ViewHolder{

        public TextView mTxtBridge;
        public TextView mTxtIndex;
        public TextView mTxtTime;
        public TextView mTxtOperator;
        public TextView mTxtCause;
        public TextView mTxtTools;
        public TextView mTxtSolution;

        public ViewHolder(View view){

            mTxtBridge = (TextView)view.findViewById(R.id.ITEM_SUPP_BRIDGE);
            mTxtIndex = (TextView)view.findViewById(R.id.ITEM_SUPP_INDEX);
            mTxtTime = (TextView)view.findViewById(R.id.ITEM_SUPP_TIME);
            mTxtOperator = (TextView)view.findViewById(R.id.ITEM_SUPP_OPERATOR);
            mTxtCause = (TextView)view.findViewById(R.id.ITEM_SUPP_CAUSE);
            mTxtTools = (TextView)view.findViewById(R.id.ITEM_SUPP_TOOLS);
            mTxtSolution = (TextView)view.findViewById(R.id.ITEM_SUPP_SOLUTION);
        }

        /**
         * Every field is set on each call because a recycled row still shows the previous item's
         * text; the bridge name gets a fixed label in front.
         */
        public void setData(SupHistInfo oSupHistInfo){
            mTxtBridge.setText("登机桥" + oSupHistInfo.strBridge);
            mTxtIndex.setText(oSupHistInfo.strIndex);

            mTxtTime.setText(oSupHistInfo.strTime);
            mTxtOperator.setText(oSupHistInfo.strOperName);
            mTxtCause.setText(oSupHistInfo.strCause);
            mTxtTools.setText(oSupHistInfo.strTools);
            mTxtSolution.setText(oSupHistInfo.strSolution);
        }
    }
}
