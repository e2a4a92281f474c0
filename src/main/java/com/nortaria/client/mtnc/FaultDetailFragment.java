/*
 * Shows the detail of one fault. The fields carried in the activity's FAULT_INFO_OBJ extra are
 * shown at once. A request with command "0B" then fetches the failure cause, support tools and
 * solution and fills three more text views. onAttach stores the context used by the progress
 * dialog and toasts, onCreateView binds the views and posts the load, and onDestroy dismisses the
 * dialog if one was made.
 */
package com.nortaria.client.mtnc;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.client.cgo.R;
import com.nortaria.client.main.GseStatic;
import com.nortaria.client.okhttp.CommonOkHttpClient;
import com.nortaria.client.okhttp.DisposeDataListener;
import com.nortaria.client.okhttp.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class FaultDetailFragment extends Fragment {

    private static final String TAG = "GSETAG";
    private FaultInfo mFaultInfo;
    /**
     * Used only to delay the first load until onCreateView has returned.
     */
    private Handler mHandler = new Handler();
    protected Context mContext;
    protected ProgressDialog waitDlg = null;

    private TextView mTxtBridge;
    private TextView mTxtDevice;
    private TextView mTxtTime;
    private TextView mTxtRemark;
    private TextView mTxtStatus;
    private TextView mTxtRevTime;
    private TextView mTxtFaultCause;
    private TextView mTxtSuprtTools;
    private TextView mTxtSolution;

    public FaultDetailFragment() {
    }

    public static FaultDetailFragment newInstance() {
        FaultDetailFragment fragment = new FaultDetailFragment();
        return fragment;
    }


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // loadData needs this context for its dialog and toasts; it is set before onCreateView
        // runs.
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle icicle) {
        View rootView = inflater.inflate(R.layout.fragment_fault_detail, container, false);

        mTxtBridge = (TextView)rootView.findViewById(R.id.TEXT_FAULT_DETAIL_BRIDGE);
        mTxtDevice = (TextView)rootView.findViewById(R.id.TEXT_FAULT_DETAIL_DEVICE);
        mTxtTime = (TextView)rootView.findViewById(R.id.TEXT_FAULT_DETAIL_TIME);
        mTxtRemark = (TextView)rootView.findViewById(R.id.TEXT_FAULT_DETAIL_REMARK);
        mTxtStatus = (TextView)rootView.findViewById(R.id.TEXT_FAULT_DETAIL_STATUS);
        mTxtRevTime = (TextView)rootView.findViewById(R.id.TEXT_FAULT_DETAIL_RELIEVETIME);

        mTxtFaultCause = (TextView)rootView.findViewById(R.id.TEXT_FAULT_DETAIL_FAULTCAUSE);
        mTxtSuprtTools = (TextView)rootView.findViewById(R.id.TEXT_FAULT_DETAIL_SUPPORTTOOL);
        mTxtSolution = (TextView)rootView.findViewById(R.id.TEXT_FAULT_DETAIL_SOLUTION);

        // Read from the hosting activity's intent, not from fragment arguments; a missing extra
        // makes the next line throw.
        mFaultInfo = (FaultInfo)getActivity().getIntent().getSerializableExtra("FAULT_INFO_OBJ");

        mTxtBridge.setText("登机桥"+mFaultInfo.strBridge);
        mTxtDevice.setText(mFaultInfo.strDevice);
        mTxtTime.setText(mFaultInfo.strTime);
        mTxtRemark.setText(mFaultInfo.strSpec);
        // Only nRelieve 0 reads as unresolved; any other value reads as resolved.
        mTxtStatus.setText(mFaultInfo.nRelieve == 0 ? "未解决" : "已解决");
        mTxtRevTime.setText(mFaultInfo.strRelieveTime);

        // Posting lets onCreateView return first, so the view hierarchy is in place before the
        // dialog shows and the response is written into the views.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (waitDlg != null) waitDlg.dismiss();
    }

    public void loadData() {
        // Built on the first load and reused on later calls.
        if (waitDlg == null) {
            waitDlg = new ProgressDialog(mContext);
            waitDlg.setTitle("请稍候");
            waitDlg.setMessage("正在加载故障列表..");
        }
        waitDlg.show();

        RequestParams params = new RequestParams();
        // Besides the command, the request names the fault by EventID and the operator by the
        // number in GseStatic.
        params.put("cmd", "0B");
        params.put("EventID", mFaultInfo.strEventID);
        params.put("OperatorNo", GseStatic.operatorno);
        CommonOkHttpClient.get(params, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj, Object tag) {
                waitDlg.dismiss();
                Log.d(TAG, "onSuccess: responseObj=" + responseObj);
                try {
                    JSONObject json = new JSONObject((String) responseObj);
                    // getString throws if a key is missing, and the catch turns that into one
                    // format-error toast. Views set before the failing key keep their new text:
                    // with FailureCause present but SupportTool missing, the cause is shown while
                    // tools and solution stay unchanged.
                    JSONObject body = json.getJSONObject("body");
                    mTxtFaultCause.setText(body.getString("FailureCause"));
                    mTxtSuprtTools.setText(body.getString("SupportTool"));
                    mTxtSolution.setText(body.getString("FailureSolution"));
                } catch (JSONException e) {
                    Log.d(TAG, "JSONException - " + e.toString());
                    Toast.makeText(mContext, "数据格式错误", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(Object reasonObj, Object tag) {
                // A failed request only hides the dialog; the three fields keep whatever text they
                // had.
                waitDlg.dismiss();
            }
        });

    }

}
