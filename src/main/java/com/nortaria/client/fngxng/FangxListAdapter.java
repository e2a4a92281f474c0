/*
 * Shows a list of FangxInfo records as list rows, one item_disp_fangxinfo row per record. getView
 * reuses a recycled row when it gets one, keeping a ViewHolder in the row's tag so the child views
 * are looked up only once per row. It then calls setData, which fills the texts, picks the
 * background and status text from nExeRslt, and stores the record in the task layout's tag. The
 * adapter holds the caller's list as given, so changes to that list show once the adapter is
 * refreshed. Clicks on a row's task layout go to the listener given to
 * setOnTaskItemClickeListener.
 */
package com.nortaria.client.fngxng;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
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

/*
 *  列表格式显示适配器
 */
public class FangxListAdapter extends BaseAdapter {
    public static String TAG = "GSETAG";

    // 列表项目背景，按 (nExeRslt+1) 取模选取
    public static final int[] nBgRes ={
            R.drawable.selector_task_elem_timeout,
            R.drawable.selector_task_elem_initial,
            R.drawable.selector_task_elem_accept,
            R.drawable.selector_task_elem_reject,
            R.drawable.selector_task_elem_finished,
            R.drawable.selector_task_elem_finished,
            R.drawable.selector_task_elem_delay
    };

    protected Context mContext;                  // 主页面上下文
    protected LayoutInflater mInflater;  //获得布局
    protected List<FangxInfo> mList;      //任务列表
    /**
     * Each ViewHolder copies this value when it is built, so it must be set before rows are first
     * created; rows built earlier keep the listener they had.
     */
    protected View.OnClickListener mTaskItemClickeListener = null;// 监听任务列表项目单机事件

    //封装view容器
    class ViewHolder
    {
        public LinearLayout mLayoutTask;

        public TextView mTxtBridge;
        public TextView mTxtPlaneNo;
        public TextView mTxtPlaneType;
        public TextView mTxtAirline;
        public TextView mTxtSigned;
        public TextView mTxtFlightIn;
        public TextView mTxtFlightOu;
        public TextView mTxtTimeIn;
        public TextView mTxtTimeOu;
        public TextView mTxtStatusIn;
        public TextView mTxtStatusOu;
        public TextView mTxtTaskName;
        public TextView mTxtDispStatus;
        public TextView mTxtTaskResult;
        private int     position;

        public ImageView mImgTaskCard;
        /**
         * Looks up every child view once for a newly inflated row; data is used only for the log
         * line.
         */
        public ViewHolder(FangxInfo data, View convertView)
        {
            mTxtBridge      = (TextView)     convertView.findViewById(R.id.TEXT_ITEM_TASK_BRIDGE);
            mTxtPlaneNo     = (TextView)     convertView.findViewById(R.id.TEXT_ITEM_TASK_PLANE_NO);
            mTxtPlaneType   = (TextView)     convertView.findViewById(R.id.TEXT_ITEM_TASK_PLANE_TYPE);
            mTxtAirline     = (TextView)     convertView.findViewById(R.id.TEXT_ITEM_TASK_AIRLINE);
            mTxtSigned      = (TextView)     convertView.findViewById(R.id.TEXT_ITEM_TASK_IS_SIGNED);
            mTxtFlightIn    = (TextView)     convertView.findViewById(R.id.TEXT_ITEM_TASK_FLIGHT_IN);
            mTxtFlightOu    = (TextView)     convertView.findViewById(R.id.TEXT_ITEM_TASK_FLIGHT_OU);
            mTxtTimeIn      = (TextView)     convertView.findViewById(R.id.TEXT_ITEM_TASK_TIME_IN);
            mTxtTimeOu      = (TextView)     convertView.findViewById(R.id.TEXT_ITEM_TASK_TIME_OU);
            mTxtStatusIn    = (TextView)     convertView.findViewById(R.id.TEXT_ITEM_TASK_FSTATUS_IN);
            mTxtStatusOu    = (TextView)     convertView.findViewById(R.id.TEXT_ITEM_TASK_FSTATUS_OU);

            mLayoutTask     = (LinearLayout) convertView.findViewById(R.id.LAYOUT_DISP_TASK);
            mTxtTaskName    = (TextView)     convertView.findViewById(R.id.TEXT_ITEM_DISP_TASK);
            mTxtDispStatus  = (TextView)     convertView.findViewById(R.id.TEXT_ITEM_DISP_STATUS);
            mTxtTaskResult  = (TextView)     convertView.findViewById(R.id.TEXT_ITEM_DISP_TASKRESULT);

            mImgTaskCard    = (ImageView)    convertView.findViewById(R.id.IMG_CARD_TASK_STATUS);
            Log.d(TAG, "ViewHolder: view.setTag nCmbID="+data.nCmbID+"strAirLine="+data.strAirLine);
            // Attaches the click listener here rather than in setData, so it is set once per
            // inflated row.
            this.mLayoutTask.setOnClickListener(mTaskItemClickeListener);
        }

        //bind数据
        public void setData(FangxInfo data, int pos)
        {
            Color.parseColor("#43bffd");

            this.position = pos;

            // The stand number is shown with the prefix "机位" in front of it.
            mTxtBridge.setText("机位" + data.strFlightSite);
            mTxtPlaneNo.setText(data.strPlaneNo);
            mTxtPlaneType.setText(data.strPlaneType);
            mTxtAirline.setText(data.strAirLine);

            mTxtFlightIn.setText(data.strFlightNoIn);
            mTxtFlightOu.setText(data.strFlightNoOu);

            // An empty arrival or departure time shows "--"; any other value is shortened by
            // GseUtil.shortDtime before display.
            if(GseUtil.isEmpty( data.strTimeIn )) mTxtTimeIn.setText("--");
            else
                mTxtTimeIn.setText( GseUtil.shortDtime(data.strTimeIn) );
            if(GseUtil.isEmpty(data.strTimeOu)) mTxtTimeOu.setText("--");
            else
                mTxtTimeOu.setText( GseUtil.shortDtime(data.strTimeOu) );

            if(GseUtil.isEmpty(data.strFStateIn)) mTxtStatusIn.setText("--");
            else
                mTxtStatusIn.setText( data.strFStateIn);
            if(GseUtil.isEmpty(data.strFStateOu)) mTxtStatusOu.setText("--");
            else
                mTxtStatusOu.setText( data.strFStateOu);

            // 设置列表项目背景
            this.mLayoutTask.setBackgroundResource( nBgRes[(data.nExeRslt+1) % nBgRes.length] );

            this.mTxtTaskName.setText( "机务放行" );
            // Uses the same (nExeRslt+1) index, but taken modulo DISP_STATUS_STR's own length.
            // nExeRslt must be at least -1, because Java's % keeps a negative sign, and -2 would
            // give index -1.
            this.mTxtDispStatus.setText( FangxInfo.DISP_STATUS_STR[(data.nExeRslt+1) % FangxInfo.DISP_STATUS_STR.length] );

            this.mTxtTaskResult.setText( data.nJwCheckComplete==1 ? "已完成" : "未完成" );   // nJwCheckComplete 1完成，否则未完成

            // INVISIBLE rather than GONE keeps the card icon's space, so rows with and without a
            // card line up.
            this.mImgTaskCard.setVisibility(data.nCardStatus == 0 ? View.INVISIBLE : View.VISIBLE);

            //将data绑定给layouttask
            this.mLayoutTask.setTag( data );
        }
    }

    public FangxListAdapter(Context context, List<FangxInfo> data)
    {
        this.mContext = context;
        this.mList    = data;
        this.mInflater = LayoutInflater.from(context);
    }

    public void setOnTaskItemClickeListener(View.OnClickListener listener)
    {
        this.mTaskItemClickeListener = listener;
    }
    
    @Override
    public int getCount() {
        // mList must not be null; an empty list gives zero rows.
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
     }

    @Override
    public long getItemId(int position) {
        // The row position is used as the id, so ids are not stable if the list is reordered.
        return position;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent)
    {
        FangxInfo data = mList.get(pos);
        ViewHolder vh;
        
        //第一步：将convertView（比如一行item对应的布局文件）的返回值赋值给View，
        // 判断convertView的返回值是否为null：
        if(null == convertView)
        {
            
            // （1）如果为null，那么需要自己通过填充器生成自己的view
            convertView = this.mInflater.inflate(R.layout.item_disp_fangxinfo, null);
            // Builds the holder only for a newly inflated row; the tag set next lets the else
            // branch recover it.
            vh = new ViewHolder( data, convertView );
            convertView.setTag(vh);  //将view的layoutid属性上绑定一个view容器给该view
            
        }
        else  //  （2）如果不为null，说明已经有复制品了，直接使用已经复制好的被废品成品 
        {
            // A recycled row already carries its holder in the tag from when it was first
            // inflated.
            vh = (ViewHolder) convertView.getTag(); //得到属性值中包裹的view容器
        }

        // Runs on both branches, so a recycled row is overwritten with this position's record.
        vh.setData( data, pos );
        return convertView;
    }

}
