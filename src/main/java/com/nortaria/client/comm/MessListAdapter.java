/*
 * Adapts a list of MessgInfo to list rows, each showing either a time separator or a message with
 * its bridge, content and time. The adapter keeps the caller's list itself, so getCount and
 * getView read its current contents. Each row view is inflated once, and its child views are
 * cached in a ViewHolder stored as the view's tag. The holder is rebound to the item at each
 * position.
 */
package com.nortaria.client.comm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortaria.client.cgo.R;

import java.util.List;

public class MessListAdapter extends BaseAdapter {
    public static String TAG = "GSETAG";
    private Context mContext;
    private List<MessgInfo> mList;
    private LayoutInflater mInflater;

    public MessListAdapter(Context context, List<MessgInfo> conlist) {
        mContext = context;
        mList = conlist;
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
        // Ids are just positions, so an item's id changes when earlier items are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            // A new view gets its ViewHolder stored as the tag, and a recycled view reads back the
            // one stored here.
            convertView = mInflater.inflate(R.layout.item_messginfo, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.setData(mList.get(position));
        return convertView;
    }

    class ViewHolder{
        public LinearLayout mLayoutTypeTime;
        public LinearLayout mLayoutTypeMess;
        public TextView mTxtTimeinMinites;
        public TextView mTxtBridge;
        public TextView mTxtContent;
        public TextView mTxtTime;
        public ViewHolder(View convertView){
            mLayoutTypeTime = (LinearLayout) convertView.findViewById(R.id.LAYOUT_ITEM_TYPE_TIME);
            mLayoutTypeMess = (LinearLayout) convertView.findViewById(R.id.LAYOUT_ITEM_TYPE_MESS);
            mTxtTimeinMinites = (TextView) convertView.findViewById(R.id.TEXT_ITEM_TIME_SPLIT);
            mTxtBridge = (TextView) convertView.findViewById(R.id.TEXT_ITEM_MESS_BRIDGE);
            mTxtContent = (TextView) convertView.findViewById(R.id.TEXT_ITEM_MESS_CONTENT);
            mTxtTime = (TextView) convertView.findViewById(R.id.TEXT_ITEM_MESS_TIME);
        }

        /**
         * nType 0 shows only the time row with strTimeinMinites, and any other value shows only
         * the message row. Both visibilities are set every time because a recycled view may still
         * carry the other type's state.
         */
        public void setData(final MessgInfo data){
            if(data.nType==0){
                mLayoutTypeTime.setVisibility(View.VISIBLE);
                mLayoutTypeMess.setVisibility(View.GONE);
                mTxtTimeinMinites.setText(data.strTimeinMinites);
            } else {
                mLayoutTypeTime.setVisibility(View.GONE);
                mLayoutTypeMess.setVisibility(View.VISIBLE);
                mTxtBridge.setText(data.strBridge);
                mTxtContent.setText(data.strContent);
                mTxtTime.setText(data.strTime);
            }
        }
    }
}
