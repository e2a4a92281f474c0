/*
 * Turns a raw command string into a CmdDispFangxInfo, shows it in a single reused DispCmdFangxDlg
 * and reports the user's answer. createCommand must run first, since it stores the listener and
 * returns null when parsing or flight matching fails, and showCmdPop ignores a null command. For
 * accept (1) or reject (2) the result is sent to the server with cmd "07" before the listener
 * hears of it; a timeout (-1) goes straight to the listener.
 */
package com.nortaria.client.fngxng;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.nortaria.client.dispcomm.DispCmdHelper;
import com.nortaria.client.okhttp.CommonOkHttpClient;
import com.nortaria.client.okhttp.DisposeDataListener;
import com.nortaria.client.okhttp.RequestParams;

import org.json.JSONException;

public class CmdDispFangxHelper {
    private static final String TAG = "GSETAG";
    private Context mContext = null;

    /**
     * Static, so the command shown last is reachable without a helper instance; every showCmdPop
     * call overwrites it.
     */
    public static CmdDispFangxInfo mCmdObj = null;

    private DispCmdFangxDlg mCmdPupop = null;

    /**
     * Replaced by each createCommand call, so all results go to the most recently supplied
     * listener.
     */
    private OnFangxCmdResult mListener = null;

    public interface OnFangxCmdResult {
        void onCmdUpdateResult(CmdDispFangxInfo cmd);
    }

    public CmdDispFangxHelper(Context context) {
        mContext = context;
    }

    public CmdDispFangxInfo createCommand(String cmd, OnFangxCmdResult listener) {
        mListener = listener;
        try {
            return new CmdDispFangxInfo(cmd);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "[CmdDispFangxHelper] createCommand: e=" + e.toString());
            return null;
        }
    }

    public void showCmdPop(CmdDispFangxInfo rtCmd) {
        if (rtCmd == null) {
            return;
        }

        mCmdObj = rtCmd;

        // The dialog and its result callback are built once on first use and reused for every
        // later command.
        if (mCmdPupop == null) {
            mCmdPupop = DispCmdFangxDlg.instance(new DispCmdHelper.OnCmdResult() {
                @Override
                public void onCmdResult(int result, Object appendObj) {
                    CmdDispFangxInfo rtObj = (CmdDispFangxInfo) appendObj;
                    rtObj.setResult(result);

                    if (result == 1 || result == 2) { // 接受或者拒绝
                        RequestParams params = new RequestParams();
                        params.put("cmd", "07");
                        params.put("CmbID", rtObj.nCmbID + "");
                        params.put("FlightID", rtObj.strFlightID);
                        params.put("CmdType", rtObj.strSrcCmd);
                        params.put("CmdIndex", rtObj.nCmdIndex + "");
                        params.put("ExcuteResult", rtObj.nCmdResult + "");
                        // rtObj is passed as the append object and returns as appendObj in both
                        // callbacks, so they act on the same command.
                        CommonOkHttpClient.get(params, new DisposeDataListener() {
                            @Override
                            public void onSuccess(Object responseObj, Object appendObj) {
                                Log.d(TAG, "DispCmd Fangx onSuccess: " + responseObj);
                                if (mListener != null) {
                                    CmdDispFangxInfo rtObj = (CmdDispFangxInfo) appendObj;
                                    mListener.onCmdUpdateResult(rtObj);
                                }
                            }

                            @Override
                            public void onFailure(Object reasonObj, Object appendObj) {
                                CmdDispFangxInfo rtTask = (CmdDispFangxInfo) appendObj;
                                // A failed upload resets the result to 0 and shows a retry toast;
                                // the listener is not called.
                                rtTask.setResult(0);
                                Toast.makeText(mContext, "调度确认失败，请重试", Toast.LENGTH_SHORT).show();
                            }
                        }, rtObj);
                    } else if (mListener != null) { // 超时则不继续发送应答
                        mListener.onCmdUpdateResult(rtObj);
                    }
                }
            });
        }

        // mContext must be an Activity here, or the cast throws ClassCastException.
        mCmdPupop.show((Activity) mContext, mCmdObj);
    }

    public boolean isShowing() {
        if (mCmdPupop != null) {
            return mCmdPupop.isShowing();
        }

        return false;
    }
}
