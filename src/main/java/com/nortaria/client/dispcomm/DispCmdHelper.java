/*
 * Turns a raw dispatch command string into a DispCmdInfo and shows it in a popup on the current
 * activity. createCommand must run first, because it stores the listener that the popup's result
 * callback later notifies. When the user answers, some results are reported to the server over
 * HTTP before the listener hears of them, and the rest go straight to the listener. The static
 * isCmdPopShowing flag is true from showing until the user answers.
 */
package com.nortaria.client.dispcomm;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.nortaria.client.main.GseActivityLifeCb;
import com.nortaria.client.main.RecvActivity;
import com.nortaria.client.okhttp.Cmd;
import com.nortaria.client.okhttp.CommonOkHttpClient;
import com.nortaria.client.okhttp.DisposeDataListener;
import com.nortaria.client.okhttp.RequestParams;
import com.nortaria.client.util.PupopBaseDlg;

import org.json.JSONException;

public class DispCmdHelper {
	public static final String TAG = "GSETAG";
	public static DispCmdInfo mCmdObj = null;
	public static boolean isCmdPopShowing = false;

	protected PupopBaseDlg mCmdPupop =null;
	protected RecvActivity.OnRecvCmdResult mListener=null;
	public Activity mContext=null;
	public Handler mHandler=new Handler();

	public DispCmdInfo createCommand(String cmd, RecvActivity.OnRecvCmdResult listener){
		// Replaces any earlier listener; the popup callback reads this field when it fires, so
		// only the latest caller is notified.
		mListener = listener;

		DispCmdInfo cmdInfo=null;
		try {
			cmdInfo = new DispCmdInfo(cmd);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(TAG, "createCommand: new DispBridgeCmd e="+e.toString());
		}
		return cmdInfo;
	}

	public void showCmdPop(DispCmdInfo cmdObj){
		mCmdObj = cmdObj;

		mContext = (Activity) GseActivityLifeCb.getCurrentContext();

		if(cmdObj == null)
			return ;

		isCmdPopShowing = true;

		// The dialog and its callback are built once per helper; later calls reuse them and only
		// pass the new command to show.
		if(mCmdPupop == null){
			OnCmdResult listener = new OnCmdResult(){
				@Override
				public void onCmdResult(int result, Object mainObj) {
					isCmdPopShowing = false;

					DispCmdInfo info = (DispCmdInfo) mainObj;
					info.setResult(result);

					// 结果为1或2时需上报服务器
					if(result == Cmd.ITEM_STATUS_NVAL_ACCPT || result == Cmd.ITEM_STATUS_NVAL_REJCT){
						//上报指令处理结果
						RequestParams params = new RequestParams();
						// Only results 1 and 2 are uploaded. The listener then hears back once
						// the request ends.
						params.put("cmd", Cmd.STR_CMD_DISPATCH);
						params.put("CmbID", ""+info.nCmbID);
						params.put("TaskID", ""+info.nTaskID);
						params.put("CmdIndex", ""+info.nCmdIndex);
						params.put("ExcuteResult", ""+info.nCmdResult);

						// The callbacks cast cmdObj back to DispCmdInfo, so they depend on info,
						// the third argument, being what comes back to them.
						CommonOkHttpClient.get(params, new DisposeDataListener(){
							@Override
							public void onSuccess(Object responseObj,Object cmdObj) {
								Log.d(TAG, "DispCmd Bridge onSuccess: "+responseObj);

								//回调上层
								if(mListener != null)
									mListener.onCmdUpdateResult((DispCmdInfo) cmdObj);
							}
							@Override
							public void onFailure(Object reasonObj,Object cmdObj) {
								((DispCmdInfo) cmdObj).setResult(Cmd.ITEM_STATUS_NVAL_INITIAL);

								Toast.makeText(mContext, "调度确认失败，请重试", Toast.LENGTH_SHORT).show();
								if(mListener != null)
									mListener.onCmdUpdateResult((DispCmdInfo) cmdObj);
							}
						}, info);
					}
					else {
						//无需上报，直接回调上层
						if(mListener != null)
							mListener.onCmdUpdateResult((DispCmdInfo) mainObj);
					}
				}
			};

			mCmdPupop = DispCmdDlg.instance(listener);
		}

		mCmdPupop.show(mContext, mCmdObj);
	}

	public interface OnCmdResult{
		void onCmdResult(int result, Object mainObj);
	}
}
