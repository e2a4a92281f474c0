/*
 * Binds a list of TaskInfo records to list rows, one row per record. Each row shows the flight
 * details plus a nested row for each of the record's task elements. getView reuses recycled rows
 * through a ViewHolder kept in the view tag, and the holder's setData refills every field on each
 * bind. Clicks on a task row go to the listener set with setOnTaskItemClickeListener, and the
 * row's tag holds the task ID.
 */
package com.nortaria.client.dispcomm;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortaria.client.cgo.R;
import com.nortaria.client.util.GseUtil;

import java.util.List;

public class TaskListAdapter extends BaseAdapter {
    public static String TAG = "GSETAG";
    protected Context mContext;
    protected LayoutInflater mInflater;
    /**
     * The caller's list itself, not a copy; getCount and getItem read it on every call.
     */
    protected List<TaskInfo> mList;

    public static final int[] DISP_STATUS_ICO = {R.drawable.ic_disp_status_tomeout,R.drawable.ic_disp_status_initial,
            R.drawable.ic_disp_status_accept,R.drawable.ic_disp_status_finished,
            R.drawable.ic_disp_status_finished};
    /**
     * Background for each task state, indexed the same way as TaskInfo.DISP_STATUS_STR so that a
     * state's label and background match.
     */
    public static final int[] nBgRes = {R.drawable.selector_task_elem_timeout,R.drawable.selector_task_elem_initial,
            R.drawable.selector_task_elem_accept,R.drawable.selector_task_elem_reject,
            R.drawable.selector_task_elem_finished, R.drawable.selector_task_elem_finished};
    /**
     * Read when rows are bound, so a listener set later reaches only rows bound after that.
     */
    protected View.OnClickListener mTaskItemClickeListener = null;

    /**
     * Caches the views of one record row so that recycled rows skip the findViewById lookups.
     */
    class ViewHolder {
        public LinearLayout		mLayoutFrame;
        public LinearLayout		mLayoutIcon;
        public TextView			mTxtBridge;
        public TextView			mTxtPlaneNo;
        public TextView			mTxtAirline;
        public TextView			mTxtSigned;
        public LinearLayout 	mLayoutIn;
        public TextView			mTxtFlightIn;
        public TextView			mTxtTimeIn;
        public TextView			mTxtStatusIn;
        public LinearLayout 	mLayoutOu;
        public TextView			mTxtFlightOu;
        public TextView			mTxtTimeOu;
        public TextView			mTxtStatusOu;
        public LinearLayout     mLayoutTasklist;
        private int position;

        public ViewHolder(View convertView) {
            mLayoutFrame = (LinearLayout)convertView.findViewById(R.id.LAYOUT_ITEM_LINE);
            mLayoutIcon = (LinearLayout)convertView.findViewById(R.id.LAYOUT_ITEM_ICON);
            mTxtBridge = (TextView)convertView.findViewById(R.id.TEXT_ITEM_TASK_BRIDGE);
            mTxtPlaneNo = (TextView)convertView.findViewById(R.id.TEXT_ITEM_TASK_PLANE_NO);
            mTxtAirline = (TextView)convertView.findViewById(R.id.TEXT_ITEM_TASK_AIRLINE);
            mTxtSigned  = (TextView)convertView.findViewById(R.id.TEXT_ITEM_TASK_IS_SIGNED);

            mLayoutIn   = (LinearLayout)convertView.findViewById(R.id.LAYOUT_FLIGHT_IN);
            mTxtFlightIn = (TextView)convertView.findViewById(R.id.TEXT_ITEM_TASK_FLIGHT_IN);
            mTxtTimeIn  = (TextView)convertView.findViewById(R.id.TEXT_ITEM_TASK_TIME_IN);
            mTxtStatusIn = (TextView)convertView.findViewById(R.id.TEXT_ITEM_TASK_FSTATUS_IN);

            mLayoutOu   = (LinearLayout)convertView.findViewById(R.id.LAYOUT_FLIGHT_OU);
            mTxtFlightOu = (TextView)convertView.findViewById(R.id.TEXT_ITEM_TASK_FLIGHT_OU);
            mTxtTimeOu  = (TextView)convertView.findViewById(R.id.TEXT_ITEM_TASK_TIME_OU);
            mTxtStatusOu = (TextView)convertView.findViewById(R.id.TEXT_ITEM_TASK_FSTATUS_OU);
            mLayoutTasklist = (LinearLayout)convertView.findViewById(R.id.LAYOUT_ITEM_DISP_TAKSLIST);

        }

        /**
         * Every view is set in each branch, because a recycled row still shows the previous
         * record's values.
         */
        public void setData(TaskInfo t, int position) {
            int AF_FlightBg=Color.parseColor("#43bffd");
            this.position = position;

            // 判断航班状态的颜色，1为已起飞，2为当前，3为未处理
            int flightType = t.getFlightType();
            // Flight types other than 1 and 2 keep the unprocessed colour.
            int resID = R.color.colorItemUnpr;
            if(flightType==1){
                resID = R.color.colorItemPass;
            }else if(flightType==2){
                resID = R.color.colorItemCurr;
            }

            mLayoutFrame.setBackgroundResource(resID);
            mLayoutIcon.setBackgroundResource(resID);

            // 基本信息 桥位、飞机号、航空公司、签名状态
            mTxtBridge.setText(t.strBridgeSite);
            mTxtPlaneNo.setText(t.strPlaneNo);
            mTxtAirline.setText(t.strAirLine);
            mTxtSigned.setText(t.nSigned==0?"未签名":"已签名");

            // The in-port block is removed from the layout when there is no in-port flight number;
            // the other branch makes it visible again, which recycled rows need.
            if(GseUtil.isEmpty(t.strFlightNoIn)) {
                mLayoutIn.setVisibility(View.GONE);
            }else{
                mLayoutIn.setVisibility(View.VISIBLE);
                mTxtFlightIn.setText(t.strFlightNoIn);
                mTxtTimeIn.setText(GseUtil.shortDtime(t.strTimeIn));
                mTxtStatusIn.setText(t.strFStateIn);
            }

            if(GseUtil.isEmpty(t.strFlightNoOu)) {
                mLayoutOu.setVisibility(View.GONE);
            }else{
                mLayoutOu.setVisibility(View.VISIBLE);
                mTxtFlightOu.setText(t.strFlightNoOu);
                mTxtTimeOu.setText(GseUtil.shortDtime(t.strTimeOu));
                mTxtStatusOu.setText(t.strFStateOu);
            }

            // 任务列表
            mLayoutTasklist.removeAllViews();
            int taskcount = t.mTaskElemList.size();
            for(int i=0; i<taskcount; i++){
                TaskElem te = t.mTaskElemList.get(i);
                View itemtask = mInflater.inflate(R.layout.item_disp_taskelem, null);
                mLayoutTasklist.addView(itemtask);
                LinearLayout layout = (LinearLayout)itemtask.findViewById(R.id.LAYOUT_DISP_TASK);
                TextView txtName = (TextView)itemtask.findViewById(R.id.TEXT_ITEM_DISP_TASK);
                TextView txtStatus = (TextView)itemtask.findViewById(R.id.TEXT_ITEM_DISP_TASKRESULT);
                ImageView img = (ImageView)itemtask.findViewById(R.id.IMG_CARD_TASK_STATUS);

                txtName.setText(te.strTaskName);
                // The result is shifted by one and wrapped by the array length: result -1 gives
                // index 0, result 2 gives index 3, and result 5 wraps to 0.
                txtStatus.setText(TaskInfo.DISP_STATUS_STR[(te.nExcuteResult+1)%TaskInfo.DISP_STATUS_STR.length]);
                layout.setBackgroundResource(nBgRes[(te.nExcuteResult+1)%TaskInfo.DISP_STATUS_STR.length]);
                // When hidden, the card icon keeps its space, so the row layout does not shift.
                img.setVisibility(te.nCardStatus==0 ? View.INVISIBLE : View.VISIBLE);
                // The task ID in the tag lets the shared click listener tell which task was
                // tapped.
                layout.setTag(te.nTaskID);
                layout.setOnClickListener(mTaskItemClickeListener);
            }
        }
    }

    public TaskListAdapter(Context context, List<TaskInfo> list){
        mContext = context;
        mList = list;
        mInflater = LayoutInflater.from(mContext);
    }

    public void setOnTaskItemClickeListener(View.OnClickListener listener){
        mTaskItemClickeListener = listener;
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
        // Positions serve as IDs, so an ID does not follow its record when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup viewGroup) {
        ViewHolder holder = null;
        // A new row is inflated only when no recycled view is given; otherwise its holder comes
        // back from the tag.
        if(contentView == null){
            contentView = mInflater.inflate(R.layout.item_disp_taskinfo_s, null);
            holder = new ViewHolder(contentView);
            contentView.setTag(holder);
        }else{
            holder = (ViewHolder)contentView.getTag();
        }

        holder.setData(mList.get(position), position);
        return contentView;
    }
}
