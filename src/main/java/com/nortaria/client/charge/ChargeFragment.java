/*
 * Shows the charge screen for one combined task: flight details, a device list loaded from the
 * server, one operation block chosen by department, and a signature image. On first creation
 * onCreateView reads the TaskInfo and ChargeParam from the arguments, picks the block from
 * GseStatic.logindept and calls loadData. A successful load fills the list and every block, then
 * loadSign fetches the stored signature. The save button checks the flight state and the block,
 * asks for confirmation, then runs either uploadParam followed by uploadBlock, or uploadBlock
 * alone. Signing goes through SignActivity, whose result triggers uploadSign, and a successful
 * upload reloads everything through loadData.
 */
package com.nortaria.client.charge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.client.cgo.R;
import com.nortaria.client.charge.block.BlockBase;
import com.nortaria.client.charge.block.BlockClean;
import com.nortaria.client.charge.block.BlockIcewipe;
import com.nortaria.client.charge.block.BlockKeti;
import com.nortaria.client.charge.block.BlockLvfu;
import com.nortaria.client.charge.block.BlockNull;
import com.nortaria.client.charge.block.BlockOperat;
import com.nortaria.client.charge.block.BlockQinwu;
import com.nortaria.client.charge.block.BlockQlw;
import com.nortaria.client.comm.SignActivity;
import com.nortaria.client.dispcomm.TaskInfo;
import com.nortaria.client.main.GseStatic;
import com.nortaria.client.okhttp.Cmd;
import com.nortaria.client.okhttp.CommonOkHttpClient;
import com.nortaria.client.okhttp.DisposeDataListener;
import com.nortaria.client.okhttp.RequestParams;
import com.nortaria.client.util.GseUtil;
import com.nortaria.client.util.HeightListView;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChargeFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "GSETAG";
    /**
     * Bundle keys written by newInstance and read back by onCreateView.
     */
    private static final String ARG_TASKINFO = "ARG_TASKINFO";
    private static final String ARG_CHARGE = "ARG_CHARGE";

    /**
     * Cached root view, kept across onCreateView calls so the layout is inflated, wired and loaded
     * only once per fragment instance.
     */
    private View mFragmentView = null;                     //fragment view

    private Context mContext;

    private TaskInfo mTaskInfo = null;
    private ChargeInfo mChargeInfo = null;
    private ChargeParam mChargeParam = null;

    private ChargeListAdapter mAdapter;
    private HeightListView mListView;
    private TextView mTextNodev;
    private FloatingActionButton mFloatingActionButton;
    private ProgressDialog waitDlg = null;
    private LinearLayout mLayoutLoadfail;
    private ScrollView mScrollViewMain;
    private LinearLayout mLayoutNosign;
    private ImageView mImgSign;
    private TextView mTextSignTip;

    /**
     * Path of the PNG returned by SignActivity; set in onActivityResult just before uploadSign
     * opens it as a File.
     */
    private String strSignPath;
    /**
     * Sent to SignActivity as LOAD_LAST_SIGN. It starts true, is set true again when a server
     * signature downloads, and is set false after a failed signature upload.
     */
    private boolean isUploadSignSuccess;


    /**
     * True only for the bridge, wheelchair and KETICH departments; it decides whether save runs
     * uploadParam before uploadBlock.
     */
    private boolean isEnableUploadPara = false;      //判断是否可上传参数
    private Handler mHandler = new Handler();

    /**
     * Block of the logged-in department. All eight block fields below are built and filled with
     * data, but only this one gets the charge parameters, initView, initMaskView, validation and
     * uploads.
     */
    private BlockBase mCurBlock;
    private BlockOperat mBlockOp;
    private BlockQinwu mBlockQw;
    private BlockKeti mBlockKt;
    private BlockLvfu mBlockLf;
    private BlockQlw mBlockQl;
    private BlockClean mBlockCl;
    private BlockIcewipe mBlockIw;
    private BlockNull mBlockNu;

    /**
     * Matched in onActivityResult to recognise the SignActivity result.
     */
    private static final int REQUEST_CODE_SIGN = 0;

    public ChargeFragment() {
    }

    /**
     * @param taskInfo
     * @param chargeParam
     * @return A new instance of fragment ChargeFragment.
     */

    public static ChargeFragment newInstance(TaskInfo taskInfo, ChargeParam chargeParam) {
        // Arguments are stored as Serializable and cast back in onCreateView. Creating the
        // fragment with the bare constructor leaves getArguments() null, which onCreateView
        // dereferences without a check.
        ChargeFragment fragment = new ChargeFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_TASKINFO, taskInfo);
        args.putSerializable(ARG_CHARGE, chargeParam);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the progress dialog, toasts, the adapter and the block constructors.
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Builds the view on the first call only; later calls reuse it and skip to the detach
        // branch.
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_disp_charge, container, false);
            waitDlg = new ProgressDialog(mContext);
            waitDlg.setTitle("请稍候");
            // Starts true so the first SignActivity launch is asked to load the last signature.
            isUploadSignSuccess = true;

            // initialize the element of fragment
            Bundle args = getArguments();
            mTaskInfo = (TaskInfo) args.getSerializable(ARG_TASKINFO);
            mChargeParam = (ChargeParam) args.getSerializable(ARG_CHARGE);
            // Publishes the task on the static Flsdef field, shared by any code that reads Flsdef
            // rather than this fragment.
            Flsdef.mTaskInfo = mTaskInfo;

            mLayoutLoadfail = (LinearLayout) mFragmentView.findViewById(R.id.LAYOUT_CHARGE_LOADFAIL);
            // The load-fail layout and the main scroll view both stay hidden until loadData
            // decides which one to show.
            mLayoutLoadfail.setVisibility(View.GONE);
            mLayoutLoadfail.setOnClickListener(this);

            mScrollViewMain = (ScrollView) mFragmentView.findViewById(R.id.SCROLLVIEW_MAIN);
            mScrollViewMain.setVisibility(View.GONE);
            mListView = (HeightListView) mFragmentView.findViewById(R.id.LISTVIEW_CHARGE);
            mTextNodev = (TextView) mFragmentView.findViewById(R.id.TEXT_CHARGE_NODEV);
            mFloatingActionButton = (FloatingActionButton) mFragmentView.findViewById(R.id.FABTN_CHARGE_SAVE);
            mFloatingActionButton.setOnClickListener(this);
            mLayoutNosign = (LinearLayout) mFragmentView.findViewById(R.id.LAYOUT_CHARGE_NO_SIGN);
            // The unsigned placeholder is shown by default; tapping it runs doSign.
            mLayoutNosign.setVisibility(View.VISIBLE);
            mLayoutNosign.setOnClickListener(this);
            mImgSign = (ImageView) mFragmentView.findViewById(R.id.IMG_CHARGE_SIGN);
            mImgSign.setVisibility(View.GONE);
            // A long press on a shown signature asks for confirmation before signing again.
            mImgSign.setOnLongClickListener(longclicklistener);
            mTextSignTip = (TextView) mFragmentView.findViewById(R.id.TEXT_CHARGE_SIGNTIP);

            mChargeInfo = new ChargeInfo();
            // The adapter receives the list object mChargeInfo holds at this moment. loadData only
            // calls notifyDataSetChanged, so rows change only if InitData fills this same list.
            mAdapter = new ChargeListAdapter(mContext, mChargeInfo.mDevList);
            mListView.setAdapter(mAdapter);

            // 航班信息
            if (GseUtil.isEmpty(mTaskInfo.strFlightNoIn)) {
                mFragmentView.findViewById(R.id.LAYOUT_CHARGE_FLIGHT_IN).setVisibility(View.GONE);
            } else {
                ((TextView) mFragmentView.findViewById(R.id.TEXT_CHARGE_FLIGHT_IN)).setText(mTaskInfo.strFlightNoIn);
                ((TextView) mFragmentView.findViewById(R.id.TEXT_CHARGE_TIME_ARRV)).setText(GseUtil.shortDtime(mTaskInfo.strTimeIn));
                ((TextView) mFragmentView.findViewById(R.id.TEXT_CHARGE_STATUS_IN)).setText(mTaskInfo.strFStateIn);
            }
            if (GseUtil.isEmpty(mTaskInfo.strFlightNoOu)) {
                mFragmentView.findViewById(R.id.LAYOUT_CHARGE_FLIGHT_OU).setVisibility(View.GONE);
            } else {
                ((TextView) mFragmentView.findViewById(R.id.TEXT_CHARGE_FLIGHT_OU)).setText(mTaskInfo.strFlightNoOu);
                ((TextView) mFragmentView.findViewById(R.id.TEXT_CHARGE_TIME_LEAV)).setText(GseUtil.shortDtime(mTaskInfo.strTimeOu));
                ((TextView) mFragmentView.findViewById(R.id.TEXT_CHARGE_STATUS_OU)).setText(mTaskInfo.strFStateOu);
            }
            ((TextView) mFragmentView.findViewById(R.id.TEXT_CHARGE_FLSITE)).setText(mTaskInfo.strFlightSite);
            ((TextView) mFragmentView.findViewById(R.id.TEXT_CHARGE_CRAFT_TYPE)).setText(mTaskInfo.strPlaneType);
            ((TextView) mFragmentView.findViewById(R.id.TEXT_CHARGE_CRAFT_NO)).setText(mTaskInfo.strPlaneNo);
            ((TextView) mFragmentView.findViewById(R.id.TEXT_CHARGE_AIRLINE)).setText(mTaskInfo.strAirLine);

            //初始化各部门操作区
            mBlockOp = new BlockOperat(mContext, mFragmentView);
            // Every block is constructed whatever the department, because loadData hands the
            // flight charge list to all of them.
            mBlockQw = new BlockQinwu(mContext, mFragmentView);
            mBlockKt = new BlockKeti(mContext, mFragmentView);
            mBlockLf = new BlockLvfu(mContext, mFragmentView);
            mBlockQl = new BlockQlw(mContext, mFragmentView);
            mBlockCl = new BlockClean(mContext, mFragmentView);
            mBlockIw = new BlockIcewipe(mContext, mFragmentView);
            mBlockNu = new BlockNull(mContext, mFragmentView);

            //根据部门类型选择操作模块
            if (GseStatic.logindept == GseStatic.USER_DEPT_BRIDGE) {
                mCurBlock = mBlockOp;
                isEnableUploadPara = true;

            } else if (GseStatic.logindept == GseStatic.USER_DEPT_WHEELC) {
                mCurBlock = mBlockQw;
                isEnableUploadPara = true;

            } else if (GseStatic.logindept == GseStatic.USER_DEPT_KETICH) {
                isEnableUploadPara = true;
                mCurBlock = mBlockKt;

            } else if (GseStatic.logindept == GseStatic.USER_DEPT_PASSRV) {
                mCurBlock = mBlockLf;

            } else if (GseStatic.logindept == GseStatic.USER_DEPT_QWLCAR) {
                mCurBlock = mBlockQl;

            } else if (GseStatic.logindept == GseStatic.USER_DEPT_CLEANS) {
                mCurBlock = mBlockCl;

            } else if (GseStatic.logindept == GseStatic.USER_DEPT_ICEWIP) {
                mCurBlock = mBlockIw;

            } else {
                mCurBlock = mBlockNu;
            }

            // Only the current block receives the combination id and the arrival and departure
            // times.
            mCurBlock.nCmbID = mChargeParam.nCmbID;
            mCurBlock.strArrvTime = mChargeParam.strArrvTime;
            mCurBlock.strLeavTime = mChargeParam.strLeavTime;

            Log.d(TAG, "onCreateView: mChargeParam.nFlsiteType=" + mChargeParam.nFlsiteType + ", GseStatic.logindept=" + GseStatic.logindept);
            // The three departments that enable parameter upload get SIGNTYPE_SIGN, which doSign
            // requires. All others get SIGNTYPE_SAVE and are refused signing.
            if (GseStatic.logindept == GseStatic.USER_DEPT_BRIDGE || GseStatic.logindept == GseStatic.USER_DEPT_WHEELC || GseStatic.logindept == GseStatic.USER_DEPT_KETICH) {
                mCurBlock.initView(BlockBase.SIGNTYPE_SIGN);
            } else {
                mCurBlock.initView(BlockBase.SIGNTYPE_SAVE);
            }
            loadData();

        } else {
            // Do not inflate the layout again.
            // The returned View of onCreateView will be added into the fragment.
            // However it is not allowed to add a view which already has a parent.
            // Therefore we must remove the view from the container.
            ViewGroup parent = (ViewGroup) mFragmentView.getParent();
            if (parent != null)
                parent.removeView(mFragmentView);
        }
        return mFragmentView;
    }

    /**
     * Requests the device charge data for mChargeParam.nCmbID with the operator number, with the
     * wait dialog shown. It runs at creation, when the load-fail layout is tapped, and after a
     * signature upload succeeds.
     */
    protected void loadData() {
        waitDlg.show();
        waitDlg.setMessage("正在加载..");

        RequestParams params = new RequestParams();
        params.put("cmd", Cmd.STR_CMD_GET_DEV_CHARGE);
        params.put("operatorno", GseStatic.operatorno);
        // Numeric ids are sent as strings by concatenating with "".
        params.put("cmbid", "" + mChargeParam.nCmbID);

        CommonOkHttpClient.get(params, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj, Object responseMsg) {
                waitDlg.dismiss();
                Log.d(TAG, "[ChargeFragment] onSuccess: get charge logs response=" + responseObj);
                // The result of InitData on the raw string decides whether the main view or the
                // load-fail layout is shown.
                if (mChargeInfo.InitData((String) responseObj)) {
                    //通知列表显示数据
                    mAdapter.notifyDataSetChanged();
                    // An empty device list swaps the list for the no-device text.
                    if (mChargeInfo.mDevList.size() == 0) {
                        mListView.setVisibility(View.GONE);
                        mTextNodev.setVisibility(View.VISIBLE);
                    } else {
                        mListView.setVisibility(View.VISIBLE);
                        mTextNodev.setVisibility(View.GONE);
                    }

                    //设置操作区数据
                    mBlockOp.setDatatoView(mChargeInfo.nSelMtc, mChargeInfo.nSelRls, mChargeInfo.nSelFmc, mChargeInfo.nSelTrc);
                    mLayoutLoadfail.setVisibility(View.GONE);
                    mScrollViewMain.setVisibility(View.VISIBLE);

                    Log.d(TAG, "onSuccess: mChargeInfo.mDevList.size()=" + mChargeInfo.mDevList.size());

                    //加载签名图片
                    loadSign(mChargeInfo.strSignPic);
                } else {
                    //解析数据失败
                    Log.d(TAG, "onSuccess: FAIL ChargeInfo.InitData fail!!!!");
                    Toast.makeText(mContext, "加载失败", Toast.LENGTH_SHORT).show();
                    mLayoutLoadfail.setVisibility(View.VISIBLE);
                    mScrollViewMain.setVisibility(View.GONE);
                }

                //无论加载数据是否成功，都设置各操作块数据
                List<FlschgInfo> flList = mChargeInfo.mFlschgList;
                mBlockOp.setDatatoView(flList);
                mBlockQw.setDatatoView(flList);
                mBlockKt.setDatatoView(flList);
                mBlockLf.setDatatoView(flList);
                mBlockQl.setDatatoView(flList);
                mBlockCl.setDatatoView(flList);
                mBlockIw.setDatatoView(flList);
                mBlockNu.setDatatoView(flList);
                mCurBlock.initMaskView();
            }

            @Override
            public void onFailure(Object reasonObj, Object reasonMsg) {
                waitDlg.dismiss();

                Toast.makeText(mContext, "加载失败", Toast.LENGTH_SHORT).show();
                mLayoutLoadfail.setVisibility(View.VISIBLE);
                mScrollViewMain.setVisibility(View.GONE);
            }
        });
    }

    /**
     * An empty picture name shows the unsigned state without a request. Otherwise the bitmap is
     * downloaded by that name, and either callback switches between the image and the placeholder.
     */
    public void loadSign(String strPicName) {
        if (GseUtil.isEmpty(strPicName)) {
            mImgSign.setVisibility(View.GONE);
            mLayoutNosign.setVisibility(View.VISIBLE);
            mTextSignTip.setText("*未签名");
            return;
        }

        RequestParams params = new RequestParams();
        params.put("cmd", Cmd.STR_CMD_GET_SIGNIMG);
        params.put("picpath", strPicName);

        CommonOkHttpClient.downloadBitmap(params, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj, Object responseMsg) {
                Log.d(TAG, "onSuccess: downloadBitmap responseObj=" + responseObj);
                mLayoutNosign.setVisibility(View.GONE);
                mImgSign.setVisibility(View.VISIBLE);
                // The response object is cast to Bitmap, as delivered by downloadBitmap.
                mImgSign.setImageBitmap((Bitmap) responseObj);
                mTextSignTip.setText("*已签名，长按签名区域重新签名");
                // A stored signature exists, so the next SignActivity launch may load the last
                // signature.
                isUploadSignSuccess = true;
            }

            @Override
            public void onFailure(Object reasonObj, Object reasonMsg) {
                Log.d(TAG, "onFailure: Get sign pic fail");
                mLayoutNosign.setVisibility(View.VISIBLE);
                mImgSign.setVisibility(View.GONE);
                mTextSignTip.setText("*未签名");
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Handles the three views this fragment registered as click targets.
        switch (v.getId()) {
            case R.id.LAYOUT_CHARGE_NO_SIGN:
                doSign();
                break;
            case R.id.LAYOUT_CHARGE_LOADFAIL:
                loadData();
                break;
            case R.id.FABTN_CHARGE_SAVE:
                //检查航班状态是否允许签名
                String msg = mChargeParam.isStateCansign();
                Log.d(TAG, "onClick: msg=" + msg);
                if (!GseUtil.isEmpty(msg)) {
                    Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (isEnableUploadPara) {
                    // These return values are not kept here; uploadParam reads the operation block
                    // again when it runs.
                    mBlockOp.getMtc();
                    mBlockOp.getRls();
                    // The block validates its own inputs and returns false to stop before the
                    // confirmation dialog.
                    if (!mCurBlock.isCanSign(mContext)) return;
                    GseUtil.showConfig(mContext, "是否确认提交参数", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            uploadParam();
                        }
                    });
                } else {
                    if (!mCurBlock.isCanSign(mContext)) return;
                    GseUtil.showConfig(mContext, "是否确认提交参数", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            uploadBlock();
                        }
                    });
                }
                break;
        }
    }

    /**
     * 长按签名区域重新签名
     */
    public View.OnLongClickListener longclicklistener = new View.OnLongClickListener() {
        // Confirms and then runs doSign, which repeats the flight-state and permission checks.
        // Returning false reports the long press as not consumed.
        @Override
        public boolean onLongClick(View v) {
            GseUtil.showConfig(mContext, "请确认重新签名",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doSign();
                        }
                    });
            return false;
        }
    };

    /**
     * Opens SignActivity only when the flight state allows it and the current block was
     * initialised with SIGNTYPE_SIGN.
     */
    public void doSign() {
        //检查航班状态是否允许签名
        String msg = mChargeParam.isStateCansign();
        if (!GseUtil.isEmpty(msg)) {
            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            return;
        }
        Log.d(TAG, "onClick: mCurBlock.getSignType()=" + mCurBlock.getSignType());
        //判断是否有签名权限
        if (mCurBlock.getSignType() != BlockBase.SIGNTYPE_SIGN) {
            // Reached for every department that onCreateView gave SIGNTYPE_SAVE.
            Toast.makeText(mContext, "无相关权限", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(getActivity(), SignActivity.class);
        // Tells SignActivity whether a previous signature is known to be stored.
        intent.putExtra("LOAD_LAST_SIGN", isUploadSignSuccess);
        startActivityForResult(intent, REQUEST_CODE_SIGN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SIGN) {
            // 签名成功
            if (resultCode == Activity.RESULT_OK) {
                // The image view is shown, but no bitmap is set here; the picture appears when
                // uploadSign succeeds and loadData reloads it through loadSign.
                strSignPath = data.getStringExtra("pngpath");
                mImgSign.setVisibility(View.VISIBLE);
                mLayoutNosign.setVisibility(View.GONE);
                mTextSignTip.setText("*已签名，长按签名区域重新签名");
                uploadSign();
            } else {
                // A cancelled or failed signing passes RESULT_CANCELED to the host activity.
                getActivity().setResult(Activity.RESULT_CANCELED);
            }
        }
    }

    /**
     * Copies the four selections from the operation block into mChargeInfo and sends them together
     * with nSelDvn and nSelWid, which this method leaves unchanged. Note that cmbid comes from
     * mChargeInfo here, not from mChargeParam.
     */
    public void uploadParam() {
        waitDlg.show();
        waitDlg.setMessage("正在上传参数..");
        mChargeInfo.nSelFmc = mBlockOp.getFmc();
        mChargeInfo.nSelTrc = mBlockOp.getTrc();
        mChargeInfo.nSelMtc = mBlockOp.getMtc();
        mChargeInfo.nSelRls = mBlockOp.getRls();
        Log.d(TAG, "uploadParam(index): MtcServ=" + mChargeInfo.nSelMtc + ", Rls=" + mChargeInfo.nSelRls + ", nSelFmc=" + mChargeInfo.nSelFmc + ", nSelTrc=" + mChargeInfo.nSelTrc);

        RequestParams params = new RequestParams();
        params.put("cmd", Cmd.STR_CMD_UPLOAD_CHARGE_PARAM);
        params.put("operatorno", GseStatic.operatorno);
        params.put("fsitename", mChargeInfo.strSite);
        params.put("cmbid", "" + mChargeInfo.nCmbID);
        params.put("MtcServ", "" + mChargeInfo.nSelMtc);
        params.put("Rls", "" + mChargeInfo.nSelRls);
        params.put("GCUseCount", "" + mChargeInfo.nSelFmc);
        params.put("QYUseCount", "" + mChargeInfo.nSelTrc);
        params.put("DivRN", "" + mChargeInfo.nSelDvn);
        params.put("WideBodyCft", "" + mChargeInfo.nSelWid);

        CommonOkHttpClient.get(params, new DisposeDataListener() {

            @Override
            public void onSuccess(Object responseObj, Object responseMsg) {
                Log.d(TAG, "onSuccess: " + responseObj);
                try {
                    JSONObject obj = new JSONObject((String) responseObj);
                    JSONObject head = obj.getJSONObject("head");
                    // Error code 0 chains into uploadBlock with the dialog still open. uploadBlock
                    // shows it again and its listener dismisses it.
                    if (head.getInt("errorcode") == 0) {
                        uploadBlock();
                    } else {
                        waitDlg.dismiss();
                        Toast.makeText(mContext, "上传参数失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A response that is not valid JSON, or that lacks head or errorcode, ends the
                    // chain like a server error.
                    Log.d(TAG, "ChargeFragment InitData: e=" + e.toString());
                    waitDlg.dismiss();
                    Toast.makeText(mContext, "上传参数失败，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Object reasonObj, Object reasonMsg) {
                // On a network failure the block upload is never attempted.
                waitDlg.dismiss();
                Toast.makeText(mContext, "上传参数失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Uploads the PNG at strSignPath, named after the combination id. Example: nCmbID 1024 gives
     * picname "1024.png" with pictype "png".
     */
    public void uploadSign() {
        RequestParams params = new RequestParams();
        params.put("cmd", Cmd.STR_CMD_UPLOAD_SIGNIMG);
        params.put("cmbid", "" + mChargeInfo.nCmbID);
        params.put("operatorno", GseStatic.operatorno);
        params.put("FSiteName", mChargeInfo.strSite);
        params.put("pictype", "png");
        params.put("picname", mChargeInfo.nCmbID + ".png");

        CommonOkHttpClient.uploadFile(params, new File(strSignPath), new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj, Object responseMsg) {
                waitDlg.dismiss();
                Toast.makeText(mContext, "提交签名成功", Toast.LENGTH_SHORT).show();
                // The screen may have been left while the upload ran; then there is nothing to
                // set or reload.
                if (getActivity() == null)
                    return;
                // Tells the host activity that signing succeeded before the data is reloaded.
                getActivity().setResult(Activity.RESULT_OK);
                //签名提交成功后重新加载数据
                loadData();
            }

            @Override
            public void onFailure(Object reasonObj, Object reasonMsg) {
                waitDlg.dismiss();
                Toast.makeText(mContext, "提交签名失败", Toast.LENGTH_SHORT).show();
                // The placeholder returns so the user can tap it to sign again.
                mLayoutNosign.setVisibility(View.VISIBLE);
                mImgSign.setVisibility(View.GONE);
                if (getActivity() != null)
                    getActivity().setResult(Activity.RESULT_CANCELED);
                // After a failed upload, the next SignActivity launch is told not to load the last
                // signature.
                isUploadSignSuccess = false;
            }
        });
    }

    // 提交各部门操作块参数
    private void uploadBlock() {
        // The current block performs its own upload. Its listener is the only place the dialog is
        // dismissed on this path, including when uploadParam chained into it.
        waitDlg.show();
        waitDlg.setMessage("正在上传参数..");

        mCurBlock.uploadData(new BlockBase.OnUploadFlsChgListener() {
            @Override
            public void onUploadFlsChgFinished() {
                // Runs once the block reports its upload finished; the toast does not tell success
                // from failure.
                waitDlg.dismiss();
                Toast.makeText(mContext, "参数上传完成", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
