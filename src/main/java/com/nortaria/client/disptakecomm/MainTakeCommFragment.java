/*
 * Shows the flights for the user's saved stands. loadDataFromClear reads the stands from shared
 * preferences and pages flights from the server, 20 per request, into mDataListAll. updateToData
 * copies them into mDataList, the list bound to the adapter, and drops flights whose outbound
 * state is 起飞 while the switch is on. Push messages arrive through jpushReveiver and add, update
 * or remove rows in mDataListAll; each change also posts a note to the message fragment. Tapping a
 * row opens TakeChargeActivity for that flight.
 */
package com.nortaria.client.disptakecomm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import com.nortaria.client.cgo.R;
import com.nortaria.client.comm.FlightInfo;
import com.nortaria.client.comm.FlightListAdapter;
import com.nortaria.client.comm.FlightRightNavFragment;
import com.nortaria.client.comm.UpdateInfo;
import com.nortaria.client.main.GseStatic;
import com.nortaria.client.main.MainActivity;
import com.nortaria.client.main.MainFragment;
import com.nortaria.client.main.RecvActivity;
import com.nortaria.client.okhttp.Cmd;
import com.nortaria.client.okhttp.CommonOkHttpClient;
import com.nortaria.client.okhttp.DisposeDataListener;
import com.nortaria.client.okhttp.RequestParams;
import com.nortaria.client.util.GseAlarm;
import com.nortaria.client.util.GseException;
import com.nortaria.client.util.GseUtil;
import com.nortaria.client.util.HeightListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own menu listener, stand-picker callback and row-click listener; the host must be
 * both a MainActivity and a RecvActivity, because the code casts mContext to each.
 */
public class MainTakeCommFragment extends MainFragment implements
        PopupMenu.OnMenuItemClickListener, FlightRightNavFragment.OnFragmentInteractionListener,
        AdapterView.OnItemClickListener {
    /**
     * Page size: a reply with fewer rows than this ends paging, and a full reply triggers another
     * request.
     */
    public static final int DATA_REQUEST_NUM = 20;//一次请求数据
    private Switch mSwitch;
    private final static String PARAM_SITE_LIST = "PARAM_SITE_LIST_TAKECOM";
    /**
     * '*'-terminated stand list such as "A1*B2*"; empty or "*" means no request is made.
     */
    private String strSiteParam = "";
    private HeightListView mListView;
    private FlightListAdapter mAdapter;
    /**
     * mDataListAll holds every loaded flight; mDataList is the filtered subset the adapter shows,
     * so it is always cleared and refilled in place, never replaced.
     */
    private List<FlightInfo> mDataList, mDataListAll;
    protected ProgressDialog waitDlg = null;// 加载等待框
    protected Handler mHandler = new Handler();
    /**
     * Start id for the next page request, reset to 0 by loadDataFromClear.
     */
    private int mStartPos = 0; //当前数据请求的开始位置，判断是否够条数，是否要继续请求

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and kept; later calls detach it from its old parent so the
        // same view can be returned again.
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_main_takercomm, container, false);
            // The hide-departed switch state is stored under PARAM_CHECK_HIDE_FLIGHT so it
            // survives restarts.
            boolean bchecked = (mContext.getSharedPreferences("CLIENTSHARED", Context.MODE_PRIVATE))
                    .getBoolean("PARAM_CHECK_HIDE_FLIGHT", false);
            mSwitch = (Switch) mFragmentView.findViewById(R.id.SWITCH_SHOWFLIGHT);
            mSwitch.setChecked(bchecked);
            mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor editor =
                            mContext.getSharedPreferences("CLIENTSHARED", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("PARAM_CHECK_HIDE_FLIGHT", isChecked);
                    editor.commit();
                    // Toggling only refilters the loaded rows; no server request is made.
                    updateToData();
                }
            });
            mDataListAll = new ArrayList<>();
            mDataList = new ArrayList<>();
            mListView = (HeightListView) mFragmentView.findViewById(R.id.LISTVIEW_MAIN);
            mAdapter = new FlightListAdapter(mContext, mDataList);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(this);

            mFragmentView.findViewById(R.id.LAYOUT_BTN_GOTO_SEARCH).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MainTakeCommFragment.this.getActivity(), TakeSearchActivity.class));
                    MainTakeCommFragment.this.getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
            });

            ((MainActivity) mContext).setSysTitle(getCurTitle());
            // The dialog must exist before loadDataFromClear, which shows it.
            waitDlg = new ProgressDialog(mContext);
            waitDlg.setTitle("请稍候");

            // Stands are read first so that loadData sees the saved strSiteParam.
            loadLocalFlsite();
            loadDataFromClear();
        } else {
            ViewGroup parent = (ViewGroup) mFragmentView.getParent();
            if (parent != null) {
                parent.removeView(mFragmentView);
            }
        }

        return mFragmentView;
    }

    // 按登录部门选择标题
    protected String getCurTitle() {
        String strTitle = "";
        // Picks the title by department code; an unknown code is shown as the bare number.
        if (GseStatic.logindept == GseStatic.USER_DEPT_KETICH) {
            strTitle = getResources().getString(R.string.sys_fragment_title_paselv);
        } else if (GseStatic.logindept == GseStatic.USER_DEPT_PASSRV) {
            strTitle = getResources().getString(R.string.sys_fragment_title_passrv);
        } else if (GseStatic.logindept == GseStatic.USER_DEPT_QWLCAR) {
            strTitle = getResources().getString(R.string.sys_fragment_title_qwlcar);
        } else if (GseStatic.logindept == GseStatic.USER_DEPT_CLEANS) {
            strTitle = getResources().getString(R.string.sys_fragment_title_cleans);
        } else if (GseStatic.logindept == GseStatic.USER_DEPT_ICEWIP) {
            strTitle = getResources().getString(R.string.sys_fragment_title_icewip);
        } else {
            strTitle = "" + GseStatic.logindept;
        }

        return strTitle;
    }

    @Override
    public void onMainFragmentSelected(boolean bVisible) {
        super.onMainFragmentSelected(bVisible);
        // The toolbar is shared between pages, so the title and menu listener are reclaimed each
        // time this page becomes visible.
        if (bVisible) {
            ((MainActivity) mContext).setSysTitle(getCurTitle());
            ((MainActivity) mContext).setSysMenu(R.menu.sysmenu_flig, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        Log.d("GSETAG", "flig onMenuItemClick: " + menuItem.getItemId());
        if (menuItem.getItemId() == R.id.action_refresh) {
            loadDataFromClear();
        } else if (menuItem.getItemId() == R.id.action_sitefav) {
            ((MainActivity) getActivity()).openRightNav(strSiteParam, this);
        }

        return false;
    }

    /**
     * Rebuilds strSiteParam and drops empty segments, e.g. a stored "A1**B2" becomes "A1*B2*".
     * Pattern.quote is needed because split takes a regex and a bare "*" is a quantifier.
     */
    public void loadLocalFlsite() {
        strSiteParam = "";
        SharedPreferences sp = mContext.getSharedPreferences("CLIENTSHARED", Context.MODE_PRIVATE);
        String strsitelist = sp.getString(PARAM_SITE_LIST, "");
        String[] strarrary = strsitelist.split(Pattern.quote("*"));
        if (!GseUtil.isEmpty(strsitelist) && null != strarrary && strarrary.length > 0) {
            for (int i = 0; i < strarrary.length; ++i) {
                if (!GseUtil.isEmpty(strarrary[i])) {
                    strSiteParam += strarrary[i] + "*";
                }
            }
        }
    }

    @Override
    public void onRightNavPos(String strSelectSite) {
        ((MainActivity) getActivity()).closeRightNav();
        // Stands are saved and the list reloaded only when the selection changed; an identical
        // string just closes the panel.
        if (!strSiteParam.equals(strSelectSite)) {
            strSiteParam = strSelectSite;
            SharedPreferences.Editor editor = mContext.getSharedPreferences("CLIENTSHARED", Context.MODE_PRIVATE).edit();
            editor.putString(PARAM_SITE_LIST, strSiteParam);
            editor.commit();

            Log.d("GSETAG", "OnFavOkClicked: strSiteParam=" + strSiteParam);

            loadDataFromClear();
        }
    }
    @Override
    public void onRightNavNeg() {
        ((MainActivity) getActivity()).closeRightNav();
    }

    /**
     * Clears both lists and rewinds paging, so the reload starts from an empty list at position 0.
     */
    public void loadDataFromClear() {
        mDataListAll.clear();
        mDataList.clear();
        mStartPos = 0;

        loadData();
    }

    /**
     * Called again from onSuccess for each further page; it does not clear the lists, so pages
     * accumulate.
     */
    public void loadData() {
        waitDlg.setMessage("正在加载航班信息..");
        waitDlg.show();

        String flsite = strSiteParam;
        // With no stands selected, the adapter is refreshed against whatever the lists hold now
        // (empty after a clear).
        if (GseUtil.isEmpty(flsite) || flsite.equals("*")) {
            waitDlg.dismiss();
            mAdapter.notifyDataSetChanged();
        } else {
            // The trailing separator is removed, so "A1*B2*" is sent as flightsite "A1*B2".
            if (flsite.endsWith("*")) {
                flsite = flsite.substring(0, flsite.length() - 1);
            }
            queryByFlsite(flsite);
        }
    }

    /**
     * Requests one page for today's date in yyyy-MM-dd, starting at mStartPos.
     */
    private void queryByFlsite(String sitename) {
        RequestParams params = new RequestParams();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date curdate = new Date();
        params.put("cmd", Cmd.STR_CMD_GETSITE_FLIGHT);
        params.put("date", formatter.format(curdate));
        params.put("flightsite", sitename);
        params.put("startpos", "" + mStartPos);
        params.put("requestnum", "" + DATA_REQUEST_NUM);

        CommonOkHttpClient.get(params, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj, Object lparam) {
                // jsonToArray appends the parsed rows to mDataListAll and reports the status, the
                // row count and the highest id.
                GseException gseExp = FlightInfo.jsonToArray((String) responseObj, mDataListAll);
                if (gseExp.getEcode() == 0) {
                    // A short page is the last one. For example, replies of 20 and then 7 rows
                    // mean two requests, and sorting happens only after the second.
                    if (gseExp.getListsize() < DATA_REQUEST_NUM) {
                        waitDlg.dismiss();
                        FlightInfo.sortList(mDataListAll);
                    } else {
                        // Paging goes by id, not offset: if the highest id in this page is 140,
                        // the next request starts at 141.
                        mStartPos = gseExp.getnMaxid() + 1;
                        loadData();
                    }
                } else {
                    // On a server error, rows already loaded are kept and sorted; the error text
                    // is toasted only when nothing at all was loaded.
                    waitDlg.dismiss();
                    FlightInfo.sortList(mDataListAll);
                    if (mDataListAll.size() == 0) {
                        Toast.makeText(mContext, gseExp.getEmsg(), Toast.LENGTH_SHORT).show();
                    }
                }

                // Runs after every page, so rows appear as they arrive, even before the final
                // sort.
                updateToData();
            }

            @Override
            public void onFailure(Object reasonObj, Object lparam) {
                // On failure updateToData is not called, so mDataList keeps its earlier contents.
                waitDlg.dismiss();
                mAdapter.notifyDataSetChanged();
                Toast.makeText(mContext, "加载失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updateToData() {
        mDataList.clear();

        if (!mSwitch.isChecked()) {
            mDataList.addAll(mDataListAll);
        } else {
            for (int i = 0; i < mDataListAll.size(); ++i) {
                FlightInfo f = mDataListAll.get(i);
                // Hides flights whose outbound state is 起飞 while the switch is on; strFStateOu
                // must not be null here.
                if (!f.strFStateOu.equals("起飞")) {
                    mDataList.add(f);
                }
            }
        }

        mAdapter.notifyDataSetChanged();
    }


    /**
     * Dispatches on head.msg to add, update or delete; other codes are ignored and JSON errors are
     * only logged.
     */
    public void jpushReveiver(String strMsg) {
        try {
            JSONObject jsonObject = new JSONObject(strMsg);
            int nMsgIndex = jsonObject.getJSONObject("head").getInt("msg");
            if (Cmd.PUSHRECV_CMD_SMS_FOCUSFLTSITNEWDYNFLIGHT == nMsgIndex) {
                flightInfoAdd(strMsg);
            } else if (Cmd.PUSHRECV_CMD_SMS_FOCUSFLTSITUPTDYNFLIGHT == nMsgIndex) {
                flightInfoUpdate(strMsg);
            } else if (Cmd.PUSHRECV_CMD_SMS_FOCUSFLTSITDELDYNFLIGHT == nMsgIndex) {
                flightInfoDelete(strMsg);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
            Log.d("GSETAG", "MainActivity onJPushReceive: JSONException=" + e1.toString());
        }
    }

    public void flightInfoAdd(String strMsg) {
        Log.d("GSETAG", "OnMsgAddScheduleData: data=" + strMsg);

        try {
            JSONObject jsonObjData = new JSONObject(strMsg).getJSONObject("body");
            if (jsonObjData.has("flightinfolist")) {
                JSONArray jsonArrayData = jsonObjData.getJSONArray("flightinfolist");
                for (int i = 0; i < jsonArrayData.length(); ++i) {
                    JSONObject jsonObjGSC = jsonArrayData.getJSONObject(i);

                    FlightInfo info = new FlightInfo();
                    // Entries that InitData rejects are skipped. Each accepted one goes into
                    // mDataListAll and sends its own message; updateToData then shows it unless
                    // hidden.
                    if (info.InitData(jsonObjGSC)) {
                        mDataListAll.add(info);

                        String strMsg1 = "新增航班信息 - 航班: " + info.GetFlightNo() + "，航线: " + info.strAirLine;
                        ((RecvActivity) mContext).sendToMessageFragment("航班信息", strMsg1);
                    }
                }
            }
        } catch (JSONException e1) {
            Log.d("GSETAG", "flightInfoAdd: e=" + e1.toString());
        }

        // Runs even after a JSON error part way through, so entries added before the error still
        // get sorted and shown.
        FlightInfo.sortList(mDataListAll);
        updateToData();
    }

    public void flightInfoUpdate(String strMsg) {
        Log.d("GSETAG", "flightInfoUpdate: !!!");

        UpdateInfo info = new UpdateInfo();
        // A message that UpdateInfo cannot parse changes nothing.
        if (!info.InitData(strMsg)) {
            Log.d("GSETAG", "flightInfoUpdate: UpdateInfo parse error!!!!!");
            return;
        }

        String strMsgPush = null;
        // Every loaded row is searched, shown or hidden, and the loop stops at the first row that
        // took a change. updateToData then shows or hides it by its new state.
        for (int i = 0; i < mDataListAll.size(); ++i) {
            FlightInfo f = mDataListAll.get(i);
            // Rows are matched by nCmbID; strFlightID then decides whether the inbound or the
            // outbound half is changed.
            if (info.nCmbID == f.nCmbID) {
                Log.d("GSETAG", "flightInfoUpdate: strBridgeName=" + f.strBridgeName
                        + ", strAirLine=" + f.strAirLine);

                String strFUpdateInfoFlightNo = "";
                String strFUpdateInfoBasicInfo = "";
                String strFUpdateInfoUpvalue = "";
                boolean bContentIsPush = false;
                if (info.strFlightID.equals(f.strFlightIDIn)) {
                    strFUpdateInfoFlightNo = "进港航班 " + f.strFlightNoIn;
                    // Any key ending in "Time" sets the time of the matching half, while state
                    // changes also go through AlarmByUpdateInfo.
                    if (info.strUpKey.equals("GSE_KFlightState")) {
                        f.strFStateIn = info.strUpVal;
                        strFUpdateInfoBasicInfo = strFUpdateInfoBasicInfo + "航班状态: " + info.strUpVal;
                        bContentIsPush = true;

                        AlarmByUpdateInfo(info.strUpVal);
                        Log.d("GSETAG", "OnMsgUpdateInfoInto: f.strFStateIn=" + f.strFStateIn);
                    } else if (info.strUpKey.endsWith("Time")) {
                        f.strTimeIn = info.strUpVal;
                        strFUpdateInfoBasicInfo = strFUpdateInfoBasicInfo + "时间: " + info.strUpVal;
                        bContentIsPush = true;

                        Log.d("GSETAG", "OnMsgUpdateInfoInto: f.strTimeIn=" + f.strTimeIn);
                    } else if (info.strUpKey.equals("GSE_KFlightNo")) {
                        f.strFlightNoIn = info.strUpVal;
                        strFUpdateInfoBasicInfo = strFUpdateInfoBasicInfo + "航班号: " + info.strUpVal;
                        bContentIsPush = true;
                    }
                } else if (info.strFlightID.equals(f.strFlightIDOu)) {
                    strFUpdateInfoFlightNo = "出港航班 " + f.strFlightNoOu;
                    if (info.strUpKey.equals("GSE_KFlightState")) {
                        f.strFStateOu = info.strUpVal;
                        strFUpdateInfoBasicInfo = strFUpdateInfoBasicInfo + "航班状态: " + info.strUpVal;
                        bContentIsPush = true;

                        AlarmByUpdateInfo(info.strUpVal);
                        Log.d("GSETAG", "OnMsgUpdateInfoInto: f.strFStateOu=" + f.strFStateOu);
                    } else if (info.strUpKey.endsWith("Time")) {
                        f.strTimeOu = info.strUpVal;
                        strFUpdateInfoBasicInfo = strFUpdateInfoBasicInfo + "时间: " + info.strUpVal;
                        bContentIsPush = true;

                        Log.d("GSETAG", "OnMsgUpdateInfoInto: f.strTimeOu=" + f.strTimeOu);
                    } else if (info.strUpKey.equals("GSE_KFlightNo")) {
                        f.strFlightNoOu = info.strUpVal;
                        strFUpdateInfoBasicInfo = strFUpdateInfoBasicInfo + "航班号: " + info.strUpVal;
                        bContentIsPush = true;
                    }
                }

                // Craft type and number apply to the whole row, so they are checked only when no
                // inbound or outbound key matched.
                if (!bContentIsPush) {
                    if (info.strUpKey.equals("GSE_KCraftType")) {
                        f.strPlaneType = info.strUpVal;
                        strFUpdateInfoUpvalue = strFUpdateInfoUpvalue + "机型: " + info.strUpVal;
                        bContentIsPush = true;
                    } else if (info.strUpKey.equals("GSE_KCraftNo")) {
                        f.strPlaneNo = info.strUpVal;
                        strFUpdateInfoUpvalue = strFUpdateInfoUpvalue + "机号: " + info.strUpVal;
                        bContentIsPush = true;
                    }
                }

                if (bContentIsPush) {
                    mDataListAll.set(i, f);
                    // Sorting can move rows, but the loop breaks right after, so the stale index i
                    // is never used again.
                    FlightInfo.sortList(mDataListAll);
                    updateToData();

                    // Prefix by stand type: 0 gives 远机位, and any other value gives 登机桥.
                    strMsgPush = f.nFlightSiteType == 0 ? "远机位" : "登机桥";
                    strMsgPush += f.strBridgeName + "  " + strFUpdateInfoFlightNo + "  信息更新，"
                            + strFUpdateInfoBasicInfo + strFUpdateInfoUpvalue;
                    break;
                }
            }
        }

        // A message is sent only when some row actually took the change.
        if (strMsgPush != null) {
            ((RecvActivity) mContext).sendToMessageFragment("航班信息", strMsgPush);
        } else {
            Log.d("GSETAG", "flightInfoUpdate: msg==null!!!!!");
        }
    }

    public void AlarmByUpdateInfo(String strStatus) {
        // Sounds one alarm for three states: 登机结束, 催促登机 and 到达.
        if (strStatus.equals("登机结束") || strStatus.equals("催促登机") || strStatus.equals("到达")) {
            GseAlarm.once();
        }
    }

    public void flightInfoDelete(String strMsg) {
        int nDeleteCmbID = 0;
        try {
            JSONObject jsonObj = new JSONObject(strMsg);
            // If the body has no CmbID, nothing is removed.
            nDeleteCmbID = jsonObj.getJSONObject("body").getInt("CmbID");
        } catch (JSONException e1) {
            e1.printStackTrace();
            Log.v("GSETAG", "Delschedule item parse fail!!! ");

            return;
        }

        // Removes every row with that id; --i re-checks the index that the next row shifted into.
        for (int i = 0; i < mDataListAll.size(); ++i) {
            if (nDeleteCmbID == mDataListAll.get(i).nCmbID) {
                mDataListAll.remove(i);
                --i;
            }
        }

        String strMsgPush = null;
        // mDataList is a separate list, so it is pruned as well; only visible rows produce a
        // message, and the text names the last one removed.
        for (int i = 0; i < mDataList.size(); ++i) {
            FlightInfo info = mDataList.get(i);
            if (nDeleteCmbID == info.nCmbID) {
                strMsgPush = "删除航班信息 - 航班: " + info.GetFlightNo() + "，航线: " + info.strAirLine;
                mDataList.remove(i);
                --i;
            }
        }

        mAdapter.notifyDataSetChanged();
        if (strMsgPush != null) {
            ((RecvActivity) mContext).sendToMessageFragment("航班信息", strMsgPush);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes mDataList, the filtered list the adapter shows, not mDataListAll.
        FlightInfo f = mDataList.get(position);

        Intent intent = new Intent(getActivity(), TakeChargeActivity.class);
        Bundle bundle = new Bundle();
        // TakeChargeActivity reads the flight back under the "FLIGHT_OBJ" key.
        bundle.putSerializable("FLIGHT_OBJ", f);
        intent.putExtras(bundle);

        startActivity(intent);
        ((Activity) mContext).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }


}
