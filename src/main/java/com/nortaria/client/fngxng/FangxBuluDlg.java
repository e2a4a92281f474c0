/*
 * Shows a pop-up form for manually adding a dispatch record, with a plane number, a flight number,
 * a date chosen in a calendar dialog and one of three task radio buttons. On the first show it
 * fetches airline codes with a "C4" request. Confirm then checks the first two characters of the
 * flight number against those codes. Confirm validates the fields in order and sends a "C5"
 * request. On a zero error code it closes the dialog and hands each parsed FangxInfo in the
 * reply's dispatchlist to the OnBuluListener. The caller's ProgressDialog is shown before each
 * request and dismissed in every callback.
 */
package com.nortaria.client.fngxng;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.nortaria.client.cgo.R;
import com.nortaria.client.main.GseStatic;
import com.nortaria.client.okhttp.CommonOkHttpClient;
import com.nortaria.client.okhttp.DisposeDataListener;
import com.nortaria.client.okhttp.RequestParams;
import com.nortaria.client.util.GseUtil;
import com.nortaria.client.util.PupopBaseDlg;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FangxBuluDlg extends PupopBaseDlg implements View.OnClickListener {
    private static final String TAG = "GSETAG";
    private static final String[] DLARR = {"HQ","DT","HH"};

    /**
     * Receives each record built from a successful submission. It can be called several times for
     * one confirm, once for each list entry that parses.
     */
    public interface OnBuluListener {
        public void onBulu(FangxInfo task);
    }
    private EditText mEditPlaneNo;
    private EditText mEditFlightNo;
    private EditText mEditDate;
    private RadioGroup mRadioGroupTask;
    /**
     * Task code sent to the server, set by checkedChangeListener. -1 means no radio button is
     * checked, and that blocks confirm.
     */
    private int nTaskCode = -1;


    /**
     * Airline codes from the C4 reply. The list is null until the first show and is created before
     * the request returns. Later shows therefore never reload it, even after a failed request.
     * While it stays empty, confirm skips the airline check.
     */
    private List<String> mDataList = null;
    private OnBuluListener mListener = null;
    /**
     * Owned by the caller; this class only sets its message, shows it and dismisses it.
     */
    protected ProgressDialog waitDlg;

    public FangxBuluDlg(int nLayout, boolean canOutTouch, ProgressDialog dlg, OnBuluListener listener){
        super(nLayout,canOutTouch,true,null);
        waitDlg = dlg;
        mListener = listener;
    }

    /**
     * Uses the showfangxbulu layout and passes true for canOutTouch.
     */
    public static FangxBuluDlg instance(ProgressDialog dlg, OnBuluListener listener) {
        return new FangxBuluDlg(R.layout.showfangxbulu,true,dlg,listener);
    }

    @Override
    public void show(Activity activity, Object data){
        super.show(activity,data);
        // Clearing the task code and the plane and flight fields on every show makes a reused instance
        // start blank. The date field is deliberately left as it was.
        nTaskCode = -1;

        mEditPlaneNo = shareView.findViewById(R.id.EDIT_FANGXBULU_PLANENO);
        mEditFlightNo = shareView.findViewById(R.id.EDIT_FANGXBULU_FLIGHTNO);
        mEditDate = shareView.findViewById(R.id.EDIT_FANGXBULU_DATE);
        mRadioGroupTask = shareView.findViewById(R.id.RADIOGROUP_FANGXBULU_TASK);
        // Clearing fires any listener left from a previous show with id -1, which matches no case,
        // so nTaskCode stays at the -1 set above.
        mRadioGroupTask.clearCheck();
        mRadioGroupTask.setOnCheckedChangeListener(checkedChangeListener);

        mEditPlaneNo.setText("");
        mEditFlightNo.setText("");

        shareView.findViewById(R.id.BTN_FANGX_CANCEL).setOnClickListener(this);
        shareView.findViewById(R.id.BTN_FANGX_CONFIRM).setOnClickListener(this);
        mEditDate.setOnClickListener(this);

        if (mDataList == null){
            loadAcData();
        }
    }

    private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(RadioGroup group, int checkedId) {
             // Maps the checked button to a server task code: HH gives 2, DT gives 4 and HQ gives
             // 1. Any other id leaves the previous value.
             switch(checkedId){
             case R.id.RADIO_FANGXBULU_HH:
                 nTaskCode = 2;
                 break;
             case R.id.RADIO_FANGXBULU_DT:
                 nTaskCode = 4;
                 break;
             case R.id.RADIO_FANGXBULU_HQ:
                 nTaskCode = 1;
                 break;
             }
             Log.d(TAG, "onCheckedChanged: nTaskCode=" + nTaskCode);
         }
     };

    /**
     * 加载签约信息
     */
    protected void loadAcData() {
        waitDlg.setMessage("正在加载签约航空公司信息");
        waitDlg.show();
        // The list exists before the reply arrives, so a confirm made in that gap sees it empty
        // and skips the airline check.
        mDataList = new ArrayList<String>();

        RequestParams params = new RequestParams();
        // The operator number is sent under the key operatorno. The raw reply goes to
        // SigndAc.jsonToArray together with mDataList.
        params.put("cmd","C4");
        params.put("operatorno", GseStatic.operatorno);

        CommonOkHttpClient.get(params,new DisposeDataListener(){

            @Override
            public void onSuccess(Object responseObj,Object flag) {
                waitDlg.dismiss();
                SigndAc.jsonToArray((String)responseObj,mDataList);
            }

            @Override
            public void onFailure(Object reasonObj,Object flag) {
                waitDlg.dismiss();
                // After a failure the list stays empty, and flight numbers are accepted for any
                // airline.
                Toast.makeText(mContext,"签约航空公司获取失败",Toast.LENGTH_SHORT).show();
            }}
        );
    }

    @Override
    public void onDismiss(){
        super.onDismiss();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.BTN_FANGX_CANCEL:
                Dismiss();
                break;
            case R.id.BTN_FANGX_CONFIRM:
            {
                // Checks run in this order: plane, flight, airline, date, task. Each failure shows
                // a toast and returns, leaving the dialog open with its input.
                String PlaneNo = mEditPlaneNo.getText().toString();
                if (GseUtil.isEmpty(PlaneNo)) {
                    Toast.makeText(mContext, "请输入机号", Toast.LENGTH_SHORT).show();
                    return;
                }

                String FlightNo = mEditFlightNo.getText().toString();
                if (GseUtil.isEmpty(FlightNo)) {
                    Toast.makeText(mContext, "请输入航班号", Toast.LENGTH_SHORT).show();
                    return;
                }
                // 航班号前两位为航空公司代码
                String ac = FlightNo.substring(0, Math.min(2, FlightNo.length()));
                Log.d(TAG, "[FangxBulu] onClick: ac=" + ac);
                // For "XY123", ac is "XY". Math.min keeps a one-character entry such as "X" whole
                // instead of throwing. The match is exact and case-sensitive.
                if (mDataList.size() > 0) {
                    if (mDataList.indexOf(ac) == -1) {
                        Toast.makeText(mContext, "请输入正确的签约航空公司航班号", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                String date = mEditDate.getText().toString();
                if (GseUtil.isEmpty(date)) {
                    Toast.makeText(mContext, "请选择日期", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (nTaskCode == -1) {
                    Toast.makeText(mContext, "请选择航班任务", Toast.LENGTH_SHORT).show();
                    return;
                }

                waitDlg.setMessage("正在提交..");
                waitDlg.show();

                RequestParams params = new RequestParams();
                params.put("cmd","C5");
                params.put("operatorNo", GseStatic.operatorno);
                params.put("flightNo", FlightNo);
                params.put("planeNo",PlaneNo);
                params.put("date", date);
                // The task code is sent as decimal text, for example "4" for DT.
                params.put("task",nTaskCode + "");
                CommonOkHttpClient.get(params,new DisposeDataListener(){

                    @Override
                    public void onSuccess(Object responseObj,Object flag) {
                        Log.d(TAG, "[FangxBuluDlg] onSuccess: " + responseObj.toString());
                        waitDlg.dismiss();
                        try {
                            // If the reply is not JSON or has no errorcode, the catch runs and the
                            // dialog stays open. On success the dialog is dismissed before
                            // dispatchlist is read, so a missing list still closes it.
                            JSONObject jsonObject = new JSONObject((String) responseObj);
                            int errorCode = jsonObject.getInt("errorcode");
                            if (errorCode == 0) {
                                Dismiss();
                                JSONArray jsonArray = jsonObject.getJSONArray("dispatchlist");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject json = jsonArray.getJSONObject(i);
                                    FangxInfo newTask = new FangxInfo();
                                    // Entries that initData rejects are skipped without notice,
                                    // and each accepted entry reaches the listener on its own.
                                    if (newTask.initData(json)) {
                                        mListener.onBulu(newTask);
                                    }
                                }
                            } else {
                                String strDesc = jsonObject.getString("errordesc");
                                Toast.makeText(mContext, strDesc, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            Log.v(TAG, "json parse http return string failed.");
                            Toast.makeText(mContext, "提交返回失败", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    @Override
                    public void onFailure(Object reasonObj,Object flag) {
                        Toast.makeText(mContext,"提交失败",Toast.LENGTH_SHORT).show();
                        waitDlg.dismiss();
                    }}
                );
                break;
            }
            case R.id.EDIT_FANGXBULU_DATE:
                // Opens a picker preset to the current day in the Holo light theme.
                Calendar c = Calendar.getInstance();
                new DatePickerDialog(
                        mContext,
                        AlertDialog.THEME_HOLO_LIGHT,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(
                                    DatePicker view, int year,
                                    int month, int day) {
                                // DatePicker months start at 0, hence month + 1. The "00" pattern
                                // zero-pads, so month index 0 and day 7 are written as 01 and 07.
                                DecimalFormat df = new DecimalFormat("00");
                                mEditDate.setText(year + "-" +
                                    df.format(month + 1) + "-" +
                                    df.format(day));
                            }
                        },
                        c.get(Calendar.YEAR),
                        c.get(Calendar.MONTH),
                        c.get(Calendar.DAY_OF_MONTH)
                ).show();
                break;
        }
    }
}
