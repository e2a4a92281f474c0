/*
 * Shows one dispatch task's detail screen from a TaskInfo and a TaskElem passed in as fragment
 * arguments by newInstance. onCreateView inflates the layout once, fills the flight, bridge and
 * task fields, hides sections whose data is absent, and styles the dispatch button from the task's
 * execution result. When both objects are present it also starts card locating and registers a
 * receiver for card-read broadcasts, which marks the card as read when the task id matches.
 * onDestroy stops locating and unregisters that receiver. Pressing the button sends the dispatch
 * command through the TaskElem or shows a toast.
 */
package com.nortaria.client.dispcomm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.client.cgo.R;
import com.nortaria.client.util.GseUtil;
import com.nortaria.client.util.LocateCardUtil;

public class DispDetailFragment extends Fragment implements View.OnClickListener
{
    public static final String TAG = "GSETAG";

    private static final String ARG_TASKINFO = "ARG_TASKINFO";
    private static final String ARG_TASKELEM = "ARG_TASKELEM";

    /**
     * Bridge height and angles as displayed, each with its unit appended; each is set to an empty
     * string when its source value is empty, and all three stay null when there are no bridge
     * parameters.
     */
    public String mBridgeHeight, mPortAngle, mWheelAngle;

    /* -1 表示可执行调度 */
    private int nExcuteResult;
    private Button mBtnDisp;
    protected TaskInfo mTaskInfo = null;
    protected TaskElem mTaskElem = null;

    private Context mContext;
    private View mFragmentView;

    /**
     * True only when both arguments are present; it gates card locating, receiver registration in
     * onCreateView and the matching unregistration in onDestroy, so registering and unregistering
     * stay paired.
     */
    protected boolean isNfccardEnabled = false;
    /**
     * Created in onCreateView only when isNfccardEnabled is true; while it is null,
     * startLocateCard and stopLocateCard do nothing.
     */
    private LocateCardUtil mLocateCardUtil = null;

    public DispDetailFragment()
    {
    }

    /**
     * Both objects go into the argument bundle as Serializable rather than into fields, so the
     * framework can hand them back when it recreates the fragment; either may be null, and
     * onCreateView handles each case.
     */
    public static DispDetailFragment newInstance(TaskInfo taskInfo, TaskElem elem)
    {
        DispDetailFragment fragment = new DispDetailFragment();
        Bundle args = new Bundle();

        args.putSerializable(ARG_TASKINFO, taskInfo);
        args.putSerializable(ARG_TASKELEM, elem);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Kept for resource lookups, receiver registration and toasts, so the fragment must be
        // attached before onCreateView runs.
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view is inflated and filled only on the first call; later calls reuse it with its
        // state, so the arguments are read and the receiver is registered once per fragment
        // instance.
        if (mFragmentView == null)
        {
            mFragmentView = inflater.inflate(R.layout.fragment_disp_detail, container, false);

            Bundle args = getArguments();
            mTaskInfo = (TaskInfo)args.getSerializable(ARG_TASKINFO);
            mTaskElem = (TaskElem)args.getSerializable(ARG_TASKELEM);

            if (mTaskInfo != null && mTaskElem != null)
            {
                isNfccardEnabled = true;
            }

            if (mTaskElem == null)
            {
                /* 无任务调度指令则隐藏任务接收区域 */
                mFragmentView.findViewById(R.id.LAYOUT_DISPDETAIL_TASK).setVisibility(View.GONE);
            }
            else
            {
                nExcuteResult = mTaskElem.nExcuteResult;

                /* 显示任务接收区域 */
                ((TextView)mFragmentView.findViewById(R.id.TEXT_DISPDETAIL_TASKNAME)).setText(mTaskElem.strTaskName);
                ((TextView)mFragmentView.findViewById(R.id.TEXT_DISPDETAIL_OPERATOR)).setText(mTaskElem.strOperatorName);
                ((TextView)mFragmentView.findViewById(R.id.TEXT_DISPDETAIL_TIME)).setText(mTaskElem.strSendTime);
                ((TextView)mFragmentView.findViewById(R.id.TEXT_DISPDETAIL_CARD)).setText(mTaskElem.nCardStatus == 0 ? "未刷卡" : "已刷卡");
                ((TextView)mFragmentView.findViewById(R.id.TEXT_DISPDETAIL_RESULT)).setText(TaskInfo.DISP_STATUS_STR[(nExcuteResult + 1)%TaskInfo.DISP_STATUS_STR.length]);

                /* 显示执行调度按钮 */
                mBtnDisp = (Button)mFragmentView.findViewById(R.id.BTN_DETAIL_DISP);

                // Result -1 means the task can be dispatched: the status index is (-1 + 1) %
                // length = 0 and the button gets the positive style. Any other result, e.g. 0,
                // gives index 1 (when the array has more than one entry) and the negative style.
                if (nExcuteResult != -1)
                {
                    mBtnDisp.setBackgroundResource(R.drawable.selector_comm_btn_neg);
                    mBtnDisp.setTextColor(mContext.getResources().getColor(R.color.colorBtnTextNeg));
                    mBtnDisp.setText("无调度");
                }
                else
                {
                    mBtnDisp.setBackgroundResource(R.drawable.selector_comm_btn_pos);
                    mBtnDisp.setTextColor(mContext.getResources().getColor(R.color.colorTextLight));
                    mBtnDisp.setText("调度确认");
                }

                // The listener is set in both states, because onClick decides by isCanDispatch and
                // not by this style.
                mBtnDisp.setOnClickListener(this);
            }

            if (mTaskInfo != null)
            {
                ((TextView)mFragmentView.findViewById(R.id.TEXT_DISPDETAIL_AIRLINE)).setText(mTaskInfo.strAirLine);
                ((TextView)mFragmentView.findViewById(R.id.TEXT_DISPDETAIL_CRAFTYPE)).setText(mTaskInfo.strPlaneType);
                ((TextView)mFragmentView.findViewById(R.id.TEXT_DISPDETAIL_CRAFNO)).setText(mTaskInfo.strPlaneNo);

                ((TextView)mFragmentView.findViewById(R.id.TEXT_DISPDETAIL_FLSITE)).setText(mTaskInfo.strFlightSite);
                ((TextView)mFragmentView.findViewById(R.id.TEXT_DISPDETAIL_FLIGHT_FLSITE)).setText(mTaskInfo.strFlightSite);

                // Without a bridge name, both the task-area and the flight-area bridge rows are
                // hidden; otherwise the same name fills both.
                if (GseUtil.isEmpty(mTaskInfo.strBridgeName))
                {
                    mFragmentView.findViewById(R.id.LAYOUT_DISPDETAIL_BRIDGE).setVisibility(View.GONE);
                    mFragmentView.findViewById(R.id.LAYOUT_DISPDETAIL_FLIGHT_BRIDGE).setVisibility(View.GONE);
                }
                else
                {
                    ((TextView)mFragmentView.findViewById(R.id.TEXT_DISPDETAIL_BRIDGE)).setText(mTaskInfo.strBridgeName);
                    ((TextView)mFragmentView.findViewById(R.id.TEXT_DISPDETAIL_FLIGHT_BRIDGE)).setText(mTaskInfo.strBridgeName);
                }

                if (GseUtil.isEmpty(mTaskInfo.strFlightNoIn))
                {
                    mFragmentView.findViewById(R.id.LAYOUTDISPDETAIL_FLIGHTNO_IN).setVisibility(View.GONE);
                }
                else
                {
                    // The row is set to VISIBLE explicitly, so it shows whenever there is an
                    // inbound flight number, whatever its layout default is; the outbound row
                    // below follows the same rule.
                    mFragmentView.findViewById(R.id.LAYOUTDISPDETAIL_FLIGHTNO_IN).setVisibility(View.VISIBLE);
                    ((TextView)mFragmentView.findViewById(R.id.TEXT_DISPDETAIL_FLIGHTNO_IN)).setText(mTaskInfo.strFlightNoIn);
                    ((TextView)mFragmentView.findViewById(R.id.TEXT_DISPDETAIL_TIME_IN)).setText(mTaskInfo.strTimeIn);
                    ((TextView)mFragmentView.findViewById(R.id.TEXT_DISPDETAIL_STATUS_IN)).setText(mTaskInfo.strFStateIn);
                }

                if (GseUtil.isEmpty(mTaskInfo.strFlightNoOu))
                {
                    mFragmentView.findViewById(R.id.LAYOUTDISPDETAIL_FLIGHTNO_OU).setVisibility(View.GONE);
                }
                else
                {
                    mFragmentView.findViewById(R.id.LAYOUTDISPDETAIL_FLIGHTNO_OU).setVisibility(View.VISIBLE);
                    ((TextView)mFragmentView.findViewById(R.id.TEXT_DISPDETAIL_FLIGHTNO_OU)).setText(mTaskInfo.strFlightNoOu);
                    ((TextView)mFragmentView.findViewById(R.id.TEXT_DISPDETAIL_TIME_OU)).setText(mTaskInfo.strTimeOu);
                    ((TextView)mFragmentView.findViewById(R.id.TEXT_DISPDETAIL_STATUS_OU)).setText(mTaskInfo.strFStateOu);
                }

                /* 显示廊桥参数 */
                if (mTaskInfo.mBridgeParam == null)
                {
                    mFragmentView.findViewById(R.id.LAYOUT_DISPDETAIL_BRIPARAMS).setVisibility(View.GONE);
                }
                else
                {
                    mBridgeHeight = "";
                    // A height of 3.5 becomes "3.5m"; an empty value leaves an empty string, so
                    // the label shows nothing rather than a lone unit.
                    if (!GseUtil.isEmpty(mTaskInfo.mBridgeParam.BridgeHeight))
                    {
                        mBridgeHeight = mTaskInfo.mBridgeParam.BridgeHeight + "m";
                    }

                    mPortAngle = "";
                    if (!GseUtil.isEmpty(mTaskInfo.mBridgeParam.PortAngle))
                    {
                        mPortAngle = mTaskInfo.mBridgeParam.PortAngle + "°";
                    }

                    mWheelAngle = "";
                    if (!GseUtil.isEmpty(mTaskInfo.mBridgeParam.WheelAngle))
                    {
                        mWheelAngle =  mTaskInfo.mBridgeParam.WheelAngle + "°";
                    }

                    ((TextView)mFragmentView.findViewById(R.id.TEXT_DISPDETAIL_BRIDGEHEIGHT)).setText(mBridgeHeight);
                    ((TextView)mFragmentView.findViewById(R.id.TEXT_DISPDETAIL_PORTANGLE)).setText(mPortAngle);
                    ((TextView)mFragmentView.findViewById(R.id.TEXT_DISPDETAIL_WHEELANGLE)).setText(mWheelAngle);
                }
            }

            if (isNfccardEnabled)
            {
                LinearLayout layout = (LinearLayout) mFragmentView.findViewById(R.id.LAYOUT_LOCATECARD);
                // The helper draws into the locate-card layout, and it must exist before
                // startLocateCard, which otherwise does nothing.
                mLocateCardUtil = new LocateCardUtil(mContext, layout);

                startLocateCard(mTaskInfo, mTaskElem);

                IntentFilter dynamic_filter = new IntentFilter();
                dynamic_filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
                dynamic_filter.addAction("com.nortaria.client.MESSAGE_RECEIVED_ACTION_NFC");
                // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so only
                // broadcasts from this app reach it; older versions lack that flag.
                if (Build.VERSION.SDK_INT >= 33)
                    mContext.registerReceiver(mNfcBroadcastReceiver, dynamic_filter, Context.RECEIVER_NOT_EXPORTED);
                else
                    mContext.registerReceiver(mNfcBroadcastReceiver, dynamic_filter);
            }
        }
        else
        {
            // On a repeat call the cached view may still be attached to its previous container; it
            // is removed first because adding a view that already has a parent throws.
            ViewGroup root = (ViewGroup)mFragmentView.getParent();
            if (root != null)
            {
                root.removeView(mFragmentView);
            }
        }

        return mFragmentView;
    }

    /**
     * Does nothing until onCreateView has created the helper; once it exists, task and elem must
     * be non-null because their fields are read directly.
     */
    public void startLocateCard(TaskInfo task, TaskElem elem)
    {
        if (mLocateCardUtil != null)
        {
            mLocateCardUtil.startLocat(task.nCmbID, elem.nTaskID, elem.nCardStatus, task.strFlightSite);
        }
    }

    public void stopLocateCard()
    {
        if (mLocateCardUtil != null)
        {
            mLocateCardUtil.stopLocat();
            mLocateCardUtil.setStatus(LocateCardUtil.eLocate.eDisabled);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        stopLocateCard();

        // Unregistering is guarded by the same flag that guarded registration, because
        // unregistering a receiver that was never registered throws.
        if (isNfccardEnabled)
        {
            mContext.unregisterReceiver(mNfcBroadcastReceiver);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.BTN_DETAIL_DISP:
                // The TaskElem decides whether it can be dispatched; if there is no task or it
                // refuses, a short toast says there is no dispatch command.
                if (mTaskElem != null && mTaskElem.isCanDispatch())
                {
                    mTaskElem.sendDispatchCmd(mContext);
                }
                else
                {
                    Toast.makeText(mContext, "当前无调度指令", Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                break;
        }

    }

    private BroadcastReceiver mNfcBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ("com.nortaria.client.MESSAGE_RECEIVED_ACTION_NFC".equals(intent.getAction()))
            {
                // 0 is the default when the extra is missing and is treated as no task; e.g.
                // taskId 57 updates the label only if this fragment's TaskElem has nTaskID 57.
                int taskId = intent.getIntExtra("KEY_MESSAGE_TASKID", 0);

                Log.d(TAG, "DispDetailFragment NfcBroadcastReceiver onReceive: taskId=" + taskId);

                if (taskId != 0 && mTaskElem != null && taskId == mTaskElem.nTaskID)
                {
                    // Only the card-status label changes; nCardStatus in mTaskElem is left as it
                    // was.
                    TextView text = (TextView) mFragmentView.findViewById(R.id.TEXT_DISPDETAIL_CARD);
                    text.setText("已刷卡");
                }
            }
        }
    };
}
