/*
 * Binds ChartElem objects to two-line rows: getView inflates a row only when no recycled view is
 * offered, keeps the row's two TextViews in a ViewHolder stored as the row's tag, and fills them
 * from the element at that position.
 */
package com.nortaria.client.chrt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each ChartElem as two lines, its name and its value, in the platform's
 * simple_list_item_2 row. It reads the caller's list directly, so the caller must call
 * notifyDataSetChanged after changing that list.
 */
public class ChartListAdapter extends BaseAdapter {

    private List<ChartElem> mList;
    private LayoutInflater mInflater;

    public ChartListAdapter(Context context, List<ChartElem> list) {
        this.mList = list;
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
        // The position doubles as the id, so an item's id changes whenever the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its ViewHolder as its tag, so findViewById runs only once
        // per inflated row.
        if (convertView == null) {
            convertView = mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ChartElem elem = mList.get(position);
        holder.mTxtKey.setText(elem.strKey);
        holder.mTxtValue.setText(String.valueOf(elem.nValue));
        return convertView;
    }

    class ViewHolder {
        public TextView mTxtKey;
        public TextView mTxtValue;

        public ViewHolder(View view) {
            // text1 and text2 are the ids of the upper and lower line in simple_list_item_2.
            mTxtKey = (TextView) view.findViewById(android.R.id.text1);
            mTxtValue = (TextView) view.findViewById(android.R.id.text2);
        }
    }
}
