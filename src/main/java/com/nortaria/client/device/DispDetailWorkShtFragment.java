/*
 * Shows two worksheet items on one page, each with a signature slot, and fetches, captures and
 * uploads the signature picture for each. newInstance packs both items into the arguments,
 * onCreate reads them back, and onCreateView inflates the views once and caches them. LoadData
 * sends one query per item, and each query ends by calling dismissWait, which closes the shared
 * dialog after two calls. A sign button records its slot in the mCurrent* fields, and
 * onActivityResult uses that slot to show the new picture and upload it. LoadData and uploadParam
 * both use the static waitDlg without assigning it, so it must hold a dialog before either runs.
 */
package com.nortaria.client.device;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.client.cgo.R;
import com.nortaria.client.comm.SignActivity;
import com.nortaria.client.main.GseStatic;
import com.nortaria.client.okhttp.Cmd;
import com.nortaria.client.okhttp.CommonOkHttpClient;
import com.nortaria.client.okhttp.DisposeDataListener;
import com.nortaria.client.okhttp.RequestParams;
import com.nortaria.client.util.GseUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class DispDetailWorkShtFragment extends Fragment {
    private static final String TAG = "GSETAG";
    /**
     * Matched in onActivityResult so that only results from SignActivity are handled.
     */
    private static final int REQUEST_CODE_SIGN = 0;
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";


    /**
     * Item 1 and item 2 of the page. Both are read without null checks from onCreateView onward,
     * so the fragment has to be built through newInstance.
     */
    private WorkshtInfo mWorkshtInfo1;
    private WorkshtInfo mWorkshtInfo2;

    public DispDetailWorkShtFragment() {
    }
    /**
     * Stores both items as Serializable arguments so they are restored by onCreate when the system
     * recreates the fragment.
     */
    public static DispDetailWorkShtFragment newInstance(WorkshtInfo workshtInfo1,WorkshtInfo workshtInfo2 ) {
        DispDetailWorkShtFragment fragment = new DispDetailWorkShtFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, workshtInfo1);
        args.putSerializable(ARG_PARAM2, workshtInfo2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mWorkshtInfo1 = (WorkshtInfo) getArguments().getSerializable(ARG_PARAM1);
            mWorkshtInfo2 = (WorkshtInfo) getArguments().getSerializable(ARG_PARAM2);
        }
    }

    /**
     * One static dialog shared by the loading and uploading paths. dismissWait and uploadParam
     * each decide when it closes.
     */
    public static ProgressDialog waitDlg;

    /**
     * Kept across onCreateView calls so the views, their listeners and the loaded pictures survive
     * when the page is shown again.
     */
    protected View mFragmentView = null;
    private ImageView mImgSign1;
    private ImageView mImgSign2;
    private LinearLayout mLayoutNosign1;
    private LinearLayout mLayoutNosign2;
    private FloatingActionButton mFloatingActionButton1;
    private FloatingActionButton mFloatingActionButton2;

    /**
     * Slot whose sign button was pressed last. onActivityResult and the upload callback read these
     * fields to know which views to update.
     */
    private WorkshtInfo mCurrentSignWorksht = null;
    private LinearLayout mCurrentLayoutNosign;
    private ImageView mCurrentSignImg = null;
    private FloatingActionButton mCurrentFloatingActionButton = null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        if(mFragmentView == null){
            mFragmentView = inflater.inflate(R.layout.fragment_disp_detail_work_sht, container, false);

            TextView tvTitle1=(TextView)mFragmentView.findViewById(R.id.TEXT_WORKSHT_TITLE1);
            tvTitle1.setText(mWorkshtInfo1.strTitle);
            TextView tvItemNo1=(TextView)mFragmentView.findViewById(R.id.TEXT_ITEM_NO1);
            // Turns the sign type into a number from 1 to 3 within its group. For example,
            // nSignType 5 gives (5-1)%3+1 = 2 and shows "2. ". Item 2 does the same from base 7,
            // so 8 also gives "2. ".
            tvItemNo1.setText((mWorkshtInfo1.nSignType-1)%3 +1 +". ");
            TextView tvItemtext1=(TextView)mFragmentView.findViewById(R.id.TEXT_WORKSHEET_ITEM1);
            tvItemtext1.setText(mWorkshtInfo1.strContent);

            TextView tvTitle2=(TextView)mFragmentView.findViewById(R.id.TEXT_WORKSHT_TITLE2);
            tvTitle2.setText(mWorkshtInfo2.strTitle);
            TextView tvItemNo2=(TextView)mFragmentView.findViewById(R.id.TEXT_ITEM_NO2);
            tvItemNo2.setText((mWorkshtInfo2.nSignType-7)%3 +1 +". ");
            TextView tvItemtext2=(TextView)mFragmentView.findViewById(R.id.TEXT_WORKSHEET_ITEM2);
            tvItemtext2.setText(mWorkshtInfo2.strContent);


            mImgSign1=(ImageView) mFragmentView.findViewById(R.id.IMG_WORKSHEET_SIGN1);
            mImgSign2=(ImageView)mFragmentView.findViewById(R.id.IMG_WORKSHEET_SIGN2);

            mLayoutNosign1=(LinearLayout)mFragmentView.findViewById(R.id.LAYOUT_WORKSHEET_NO_SIGN1);
            mLayoutNosign2=(LinearLayout)mFragmentView.findViewById(R.id.LAYOUT_WORKSHEET_NO_SIGN2);

            mFloatingActionButton1 = (FloatingActionButton) mFragmentView.findViewById(R.id.FABTN_WORKSHEET_SIGN1);
            mFloatingActionButton2 = (FloatingActionButton) mFragmentView.findViewById(R.id.FABTN_WORKSHEET_SIGN2);

            // The slot is recorded before launching SignActivity, because the result that comes
            // back in onActivityResult does not say which button started it.
            mFloatingActionButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mCurrentSignWorksht = mWorkshtInfo1;
                    mCurrentSignImg = mImgSign1;
                    mCurrentLayoutNosign = mLayoutNosign1;
                    mCurrentFloatingActionButton = mFloatingActionButton1;
                    startActivityForResult(new Intent(getActivity(), SignActivity.class), REQUEST_CODE_SIGN);
                }
            });
            mFloatingActionButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mCurrentSignWorksht = mWorkshtInfo2;
                    mCurrentSignImg = mImgSign2;
                    mCurrentLayoutNosign = mLayoutNosign2;
                    mCurrentFloatingActionButton = mFloatingActionButton2;
                    startActivityForResult(new Intent(getActivity(), SignActivity.class), REQUEST_CODE_SIGN);
                }
            });
            // Loads at once only for the page holding sign types 1 and 7. Other pages load through
            // setFragementSelected. isLoaded stops a repeat request when the view is rebuilt.
            if(!isLoaded && mWorkshtInfo1.nSignType==1 && mWorkshtInfo2.nSignType==7)
                LoadData();
        }else
        {
            // A View can have only one parent, and the cached view may still sit in its old
            // container. It must be detached before it is returned, or adding it again throws.
            ViewGroup parent = (ViewGroup) mFragmentView.getParent();
            if (parent != null) {
                parent.removeView(mFragmentView);
            }
        }

        return mFragmentView;
    }


    /**
     * isLoaded is set as soon as LoadData starts, so a failed load is not retried. nLoadCount
     * counts the queries that have finished, as counted by dismissWait.
     */
    private boolean isLoaded=false;
    private int nLoadCount = 0;
    /**
     * Loads the signatures at most once per fragment instance, whichever of this method or
     * onCreateView triggers it first.
     */
    public void setFragementSelected(){

        if(!isLoaded)
            LoadData();
    }

    /**
     * Resets the counter before sending the two queries. Each query sends the item's CmbID, the
     * operator number and its SigType.
     */
    protected void LoadData(){
        isLoaded = true;
        nLoadCount = 0;

        Log.d(TAG, "LoadData: @@@@@");

        waitDlg.setMessage("正在加载.."); waitDlg.show();
        RequestParams params1 = new RequestParams();
        params1.put("cmd", Cmd.STR_NEWQUERYKMGDEVPICINFO);
        params1.put("CmbID",""+ mWorkshtInfo1.nCmbID);
        params1.put("OperatorNo", GseStatic.operatorno);
        params1.put("SigType", ""+mWorkshtInfo1.nSignType);
        CommonOkHttpClient.get(params1, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj, Object obj) {
                try {
                    JSONObject jobRoot = new JSONObject((String)responseObj);
                    JSONObject jobHead=jobRoot.getJSONObject("head");
                    // A nonzero errorcode leaves the slot's views untouched but still counts the
                    // query as finished.
                    if(jobHead.getInt("errorcode") != 0)
                    {
                        dismissWait();
                        return;
                    }
                    JSONObject jobBody=jobRoot.getJSONObject("body");

                    // Only the first SigDevPic entry is used. An empty array throws JSONException,
                    // which the catch below counts as finished.
                    final JSONObject jobSigDev=jobBody.getJSONArray("SigDevPic").getJSONObject(0);
                    final String strSigChgPic=jobSigDev.getString("SigChgPic");

                    loadSign(strSigChgPic, new DisposeDataListener() {
                        @Override
                        public void onSuccess(Object responseObj, Object obj) {
                            // A picture was found, so the slot shows it and hides its sign button,
                            // which prevents signing a slot that already has a signature.
                            mLayoutNosign1.setVisibility(View.GONE);
                            mImgSign1.setVisibility(View.VISIBLE);
                            mImgSign1.setImageBitmap(((Bitmap) responseObj));
                            mFloatingActionButton1.setVisibility(View.GONE);
                            dismissWait();
                        }

                        @Override
                        public void onFailure(Object reasonObj, Object obj) {
                            dismissWait();
                        }
                    });

                }catch (JSONException e){
                    Log.d(TAG, "onSuccess: e="+e.toString());
                    dismissWait();
                }
            }

            @Override
            public void onFailure(Object reasonObj, Object obj) {
                // The query failed, so the slot shows its unsigned layout and sign button, letting
                // the user sign it.
                mLayoutNosign1.setVisibility(View.VISIBLE);
                mImgSign1.setVisibility(View.GONE);
                mFloatingActionButton1.setVisibility(View.VISIBLE);
                dismissWait();
            }
        });

        // Same query and handling as the first, applied to item 2 and its own views.
        RequestParams params2 = new RequestParams();
        params2.put("cmd", Cmd.STR_NEWQUERYKMGDEVPICINFO);
        params2.put("CmbID",""+ mWorkshtInfo2.nCmbID);
        params2.put("OperatorNo", GseStatic.operatorno);
        params2.put("SigType", ""+mWorkshtInfo2.nSignType);
        CommonOkHttpClient.get(params2, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj, Object obj) {
                try {
                    JSONObject jobRoot = new JSONObject((String)responseObj);
                    JSONObject jobHead=jobRoot.getJSONObject("head");
                    if(jobHead.getInt("errorcode") != 0)
                    {
                        dismissWait();
                        return;
                    }
                    JSONObject jobBody=jobRoot.getJSONObject("body");

                    final JSONObject jobSigDev=jobBody.getJSONArray("SigDevPic").getJSONObject(0);
                    final String strSigChgPic=jobSigDev.getString("SigChgPic");

                    loadSign(strSigChgPic, new DisposeDataListener() {
                        @Override
                        public void onSuccess(Object responseObj, Object obj) {
                            mLayoutNosign2.setVisibility(View.GONE);
                            mImgSign2.setVisibility(View.VISIBLE);
                            mImgSign2.setImageBitmap(((Bitmap) responseObj));
                            mFloatingActionButton2.setVisibility(View.GONE);
                            dismissWait();
                        }

                        @Override
                        public void onFailure(Object reasonObj, Object obj) {
                            dismissWait();
                        }
                    });

                }catch (JSONException e){
                    Log.d(TAG, "onSuccess: e="+e.toString());
                    dismissWait();
                }
            }

            @Override
            public void onFailure(Object reasonObj, Object obj) {
                mLayoutNosign2.setVisibility(View.VISIBLE);
                mImgSign2.setVisibility(View.GONE);
                mFloatingActionButton2.setVisibility(View.VISIBLE);
                dismissWait();
            }
        });
    }

    /**
     * Each query reaches exactly one call here on every success, error or exception path, so the
     * dialog closes only when both queries are done. For example, query 1 fails (count 1) and
     * query 2 then shows its bitmap (count 2), which dismisses the dialog. A path that skipped the
     * call would leave the dialog open.
     */
    public void dismissWait(){
        nLoadCount++;
        if(nLoadCount==2)
            waitDlg.dismiss();
    }

    /**
     * A non-empty path asks the server for the image at that path. The listener goes to
     * downloadBitmap, whose success result the callers cast to Bitmap.
     */
    public void loadSign(String signpic, DisposeDataListener listener) {

        if(GseUtil.isEmpty(signpic)) {
            // no signature picture yet: report it so the wait dialog is released
            listener.onFailure(signpic, null);
            return;
        }
        RequestParams params = new RequestParams();
        params.put("cmd", Cmd.STR_CMD_GET_SIGNIMG);
        params.put("picpath", signpic);
        CommonOkHttpClient.downloadBitmap(params, listener);
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as a cancelled signing, leaves the current slot unchanged.
        if (requestCode == REQUEST_CODE_SIGN && resultCode == Activity.RESULT_OK) {
            String strPngpath=data.getStringExtra("pngpath");

            // Shows the local PNG right away, before the upload finishes, in the slot recorded by
            // the button click.
            mCurrentSignImg.setVisibility(View.VISIBLE);
            mCurrentLayoutNosign.setVisibility(View.GONE);
            mCurrentSignImg.setImageBitmap(GseUtil.getLocalBitmap(strPngpath));

            uploadParam(mCurrentSignWorksht,strPngpath);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Uploads the signature PNG with the item's CmbID, flight site and sign type. The file name
     * pads the type to two digits: CmbID 123 with type 7 gives "123_07.png".
     */
    private void uploadParam(WorkshtInfo ws, String strPngpath) {
        Log.d(TAG, "uploadParam: nSignType="+ws.nSignType);
        waitDlg.setMessage("正在上传..");waitDlg.show();
        RequestParams params = new RequestParams();
        params.put("cmd", Cmd.STR_UPLOADQUERYKMGDEVPICINFO);
        params.put("CmbID",""+ ws.nCmbID);
        params.put("OperatorNo",GseStatic.operatorno);
        params.put("FSiteName", ws.strFlightSite);
        params.put("SigType", ""+ws.nSignType);
        params.put("PicType", "png");
        params.put("SigPicName", ws.nCmbID+"_"+String.format("%02d",ws.nSignType)+".png");

        CommonOkHttpClient.uploadFile(params, new File(strPngpath), new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj, Object obj) {
                // The dialog is dismissed directly here, not through dismissWait's counter. The
                // sign button is hidden only on success, so a failed upload can be retried.
                waitDlg.dismiss();
                Toast.makeText(getActivity(),"提交签名成功",Toast.LENGTH_SHORT).show();
                mCurrentFloatingActionButton.setVisibility(View.GONE);
            }
            @Override
            public void onFailure(Object reasonObj, Object obj) {
                waitDlg.dismiss();
                Toast.makeText(getActivity(),"提交签名失败",Toast.LENGTH_SHORT).show();
            }
        });

    }
}
