/*
 * Shows the flights at the stands the user follows and keeps that list current from push messages.
 * The followed stands are held as a '*'-terminated list in shared preferences and read when the
 * view is first built. A full load runs the first time the tab is selected, on refresh, when the
 * right-hand nav returns a changed selection, or through loadDataFromClear; each clears mDataList,
 * resets the offset, and has loadData page through the server 20 rows at a time until a short page
 * arrives. Push data enters through jpushReveiver, which routes add, update and delete messages to
 * methods that edit the same mDataList in place. Those methods refresh the adapter and send a text
 * summary to the message fragment through RecvActivity; add and update also re-sort the list.
 */
package com.nortaria.client.comm;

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
import android.widget.Toast;

import com.nortaria.client.cgo.R;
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

import org.json.JSONException;
import org.json.JSONObject;

public class MainFligFragment extends MainFragment implements PopupMenu.OnMenuItemClickListener,FlightRightNavFragment.OnFragmentInteractionListener{

    /**
     * Page size for each server request; a page with fewer rows than this ends the paging chain in
     * loadData.
     */
    public static final int DATA_REQUEST_NUM = 20;
    /**
     * Set on the first selection of the tab so the initial load runs once; later reloads come only
     * from refresh, the nav panel or loadDataFromClear.
     */
    private boolean isInitialLoaded = false;
    private HeightListView mListView;
    private FlightListAdapter mAdapter;
    /**
     * Shared by the adapter, every load and every push handler, so it is cleared in place rather
     * than replaced, which keeps the adapter bound to the same list.
     */
    private List<FlightInfo> mDataList;
    private static final String PARAM_SITE_LIST = "PARAM_SITE_LIST_FLIGHT";
    /**
     * Followed stands, each followed by '*', e.g. "A1*B2*"; empty means no stand is followed.
     */
    private String strSiteParam = "";
    protected ProgressDialog waitDlg = null;
    protected Handler mHandler = new Handler();
    /**
     * Sent as startpos; between pages it moves to the largest id of the previous page plus one,
     * not by a row count.
     */
    private  int mStartPos = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across calls, so the list, adapter, dialog and site list are
        // set up only once per fragment instance.
        if(mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_main_flig, container, false);

            mDataList = new ArrayList<>();
            mListView = (HeightListView)mFragmentView.findViewById(R.id.LISTVIEW_MAIN);
            mAdapter = new FlightListAdapter(mContext,mDataList);
            mListView.setAdapter(mAdapter);

            mFragmentView.findViewById(R.id.LAYOUT_BTN_GOTO_SEARCH).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(getActivity(), FlightSearchActivity.class));
                    getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
            });

            waitDlg = new ProgressDialog(mContext);
            waitDlg.setTitle("请稍候");
            LoadLocalSiteList();
        }
        else {
            // A cached view may still be attached to its old container; detaching it lets the
            // framework add it again, since Android refuses to add a view that already has a
            // parent.
            ViewGroup parent = (ViewGroup) mFragmentView.getParent();
            if(parent != null)
                parent.removeView(mFragmentView);
        }
        return mFragmentView;
    }

    public void onMainFragmentSelected(boolean bSelected){
        super.onMainFragmentSelected(bSelected);
        if(bSelected) {
            ((MainActivity) mContext).setSysTitle(getResources().getString(R.string.sys_fragment_title_flig));
            ((MainActivity) mContext).setSysMenu(R.menu.sysmenu_flig,this);
            // loadData appends to mDataList, so every caller clears the list and resets mStartPos
            // first; without that, rows from the previous load would be kept and fetched again.
            if(!isInitialLoaded){
                isInitialLoaded = true;
                mDataList.clear();
                mStartPos = 0;
               loadData();
            }

        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Log.d("GSETAG","flig onMenuItemClick: " + item.getItemId());
        if(item.getItemId() == R.id.action_refresh) {
            mDataList.clear();
            mStartPos = 0;
            loadData();
        }
        else if (item.getItemId() == R.id.action_sitefav) {
            ((MainActivity) getActivity()).openRightNav(strSiteParam,this);
        }
        // Returning false leaves the click unconsumed after it has been handled here.
        return false;
    }

    /**
     * Rebuilds strSiteParam from preferences and drops empty segments, so each kept entry ends in
     * exactly one '*': a stored "A1**B2" becomes "A1*B2*".
     */
    public void LoadLocalSiteList(){
        strSiteParam = "";
        SharedPreferences mySharedPreferences = mContext.getSharedPreferences("CLIENTSHARED", Context.MODE_PRIVATE);
        String localSiteList = mySharedPreferences.getString(PARAM_SITE_LIST,"");
        String[] siteList = localSiteList.split(Pattern.quote("*"));
        // An empty stored string splits into a single empty element, so the isEmpty check on the
        // raw string is what catches the no-stand case.
        if( GseUtil.isEmpty(localSiteList) || siteList == null || siteList.length <= 0){
            strSiteParam = "";
            return;
        }
        else {
           for(int i = 0; i < siteList.length; i ++) {
               if (!GseUtil.isEmpty(siteList[i])) strSiteParam += (siteList[i] + "*");
           }
        }
    }

    @Override
    public void onRightNavPos(String string) {
        ((MainActivity) getActivity()).closeRightNav();
        String strThisParam = string;
        // Only a changed selection is saved and reloaded; the nav string is stored as given,
        // without the empty-segment cleanup done in LoadLocalSiteList.
        if(!strSiteParam.equals(strThisParam)) {
            strSiteParam = strThisParam;
            SharedPreferences.Editor mEdit = mContext.getSharedPreferences("CLIENTSHARED",Context.MODE_PRIVATE).edit();
            mEdit.putString(PARAM_SITE_LIST, strSiteParam);
            // commit writes the preference synchronously, so it is saved before the reload starts.
            mEdit.commit();
            Log.d("GSETAG", "OnFavOkClicked: strSiteParam=" + strSiteParam );
            mDataList.clear();
            mStartPos = 0;
            loadData();
        }
    }

    @Override
    public void onRightNavNeg() {
        ((MainActivity) getActivity()).closeRightNav();
    }


    /**
     * Entry point for a full reload from other classes, using the same clear-and-reset steps as
     * refresh.
     */
    public void loadDataFromClear(){
        Log.d("GSETAG","loadDataFromClear: !!!");
        mDataList.clear();
        mStartPos = 0;
        loadData();
    }

    /**
     * Strips the trailing '*', so "A1*B2*" is sent as "A1*B2". With no stand it makes no request:
     * it only refreshes the list, dismisses the dialog and shows a toast. Otherwise it asks for
     * one page of flights for today from mStartPos, and the success callback calls loadData again
     * until a short page arrives, so the dialog stays up across all pages.
     */
    public void loadData(){
        String strReqSiteParamStr = strSiteParam;
        if(!GseUtil.isEmpty(strReqSiteParamStr)){
            strReqSiteParamStr = strReqSiteParamStr.substring(0,strReqSiteParamStr.length() - 1);
        }
        // A lone separator left after stripping is treated the same as no stand.
        if(strReqSiteParamStr.equals("") || strReqSiteParamStr.equals("*")){
            mAdapter.notifyDataSetChanged();
            waitDlg.dismiss();
            Toast.makeText(mContext,"未关注机位", Toast.LENGTH_SHORT).show();
        }
        else{
            waitDlg.setMessage("正在加载航班信息..");
            waitDlg.show();
            RequestParams params = new RequestParams();
            // Each page formats the device's current date as yyyy-MM-dd, so the date is recomputed
            // for every request in the chain.
            SimpleDateFormat ftDate = new SimpleDateFormat("yyyy-MM-dd");
            params.put("cmd", Cmd.STR_CMD_GETSITE_FLIGHT);
            params.put("date", ftDate.format(new Date()));
            params.put("flightsite",strReqSiteParamStr);
            params.put("startpos", "" + mStartPos);
            params.put("requestnum", "" + DATA_REQUEST_NUM);
            CommonOkHttpClient.get( params,
                new DisposeDataListener() {
                    @Override
                    public void onSuccess(Object responseObj, Object requestParam) {
                        // jsonToArray appends the parsed rows into mDataList and returns the error
                        // code, the row count and the largest id of the page.
                        GseException ret = FlightInfo.jsonToArray((String) responseObj,mDataList);
                        if (ret.getEcode() == 0) {
                            // Example: pages of 20, 20 and 7 rows take three requests; only the
                            // third, short page ends the chain, so all 47 rows are sorted and
                            // shown once.
                            if(ret.getListsize() < DATA_REQUEST_NUM) {
                                //数据获取完了
                                waitDlg.dismiss();
                                FlightInfo.sortList(mDataList);
                                mAdapter.notifyDataSetChanged();
                            }
                            else {
                                //继续获取
                                mStartPos = ret.getnMaxid() + 1;
                                loadData();
                            }
                        }
                        else{
                            // On an error code the rows gathered from earlier pages are still
                            // sorted and shown; the error text is shown only when nothing was
                            // gathered.
                            waitDlg.dismiss();
                            FlightInfo.sortList(mDataList);
                            mAdapter.notifyDataSetChanged();
                            if(mDataList.size() == 0)
                                Toast.makeText(mContext,ret.getEmsg(),Toast.LENGTH_SHORT).show();
                        }
                    }
                    @Override
                    public void onFailure(Object reasonObj, Object requestParam) {
                        // On a request failure, rows from earlier pages stay in the list but are
                        // not re-sorted.
                        waitDlg.dismiss();
                        mAdapter.notifyDataSetChanged();
                        Toast.makeText(mContext, "加载失败", Toast.LENGTH_SHORT).show();
                    }
                });
        }
    }

    /**
     * Dispatches on head.msg; other values are ignored, and malformed JSON is only logged.
     */
    public void jpushReveiver(String data){
        try {
            JSONObject retJson = new JSONObject(data);
            JSONObject headJson = retJson.getJSONObject("head");
            int nMsg = headJson.getInt("msg");
            if (Cmd.PUSHRECV_CMD_SMS_FOCUSFLTSITNEWDYNFLIGHT == nMsg)
                flightInfoAdd(data);
            else if (Cmd.PUSHRECV_CMD_SMS_FOCUSFLTSITUPTDYNFLIGHT == nMsg)
                flightInfoUpdate(data);
            else if (Cmd.PUSHRECV_CMD_SMS_FOCUSFLTSITDELDYNFLIGHT == nMsg)
                flightInfoDelete(data);
        }
        catch (JSONException e) {
            e.printStackTrace();
            Log.d("GSETAG", "MainActivity onJPushReceive: JSONException=" + e.toString());
        }
    }

    /**
     * Data that InitData rejects leaves the list unchanged and sends no message; otherwise the row
     * is added and the list re-sorted, so its position comes from sortList.
     */
    public void flightInfoAdd(String data){
        Log.d("GSETAG", "OnMsgAddScheduleData: data=" + data);
        FlightInfo temp = new FlightInfo();
        String strMsg = null;
        if (temp.InitData(data) == false)
            return;
        mDataList.add(temp);
        FlightInfo.sortList(mDataList);
        mAdapter.notifyDataSetChanged();
        strMsg = "新增航班信息 - 航班: " + temp.GetFlightNo() + "，航线: " + temp.strAirLine;
        ((RecvActivity)mContext).sendToMessageFragment("航班信息",strMsg);
    }

    /**
     * Finds the row by nCmbID, then picks the leg by comparing the pushed flight id with the row's
     * inbound and outbound ids. The key then selects the field: GSE_KFlightState sets the state
     * and may raise an alarm, any key ending in "Time" sets the time, and GSE_KFlightNo sets the
     * flight number.
     */
    public void flightInfoUpdate(String data){
        Log.d("GSETAG","flightInfoUpdate: !!!");
        UpdateInfo temp = new UpdateInfo();
        String strMsg = null;
        if(temp.InitData(data)){
            for(int i = 0; i < mDataList.size(); i ++){
                FlightInfo f = mDataList.get(i);
                if(temp.nCmbID == f.nCmbID){
                    Log.d("GSETAG","flightInfoUpdate: strBridgeName=" + f.strBridgeName + ", strAirLine=" + f.strAirLine);
                    boolean bNotify = false;
                    String detailText = "";
                    String content = "";
                    if(temp.strFlightID.equals(f.strFlightIDIn)){
                        detailText += "进港航班 " + f.strFlightNoIn;
                        if(temp.strUpKey.equals("GSE_KFlightState")){
                            f.strFStateIn = temp.strUpVal;
                            content = "航班状态: " + temp.strUpVal;
                            AlarmByUpdateInfo(temp.strUpVal);
                             Log.d("GSETAG", "OnMsgUpdateInfoInto: f.strFStateIn=" + f.strFStateIn );
                            bNotify = true;
                        }
                        else if(temp.strUpKey.endsWith("Time")){
                            f.strTimeIn = temp.strUpVal;
                            content = "时间: " + temp.strUpVal;
                             Log.d("GSETAG", "OnMsgUpdateInfoInto: f.strTimeIn=" + f.strTimeIn );
                            bNotify = true;
                        }
                        else if(temp.strUpKey.equals("GSE_KFlightNo")){
                            f.strFlightNoIn = temp.strUpVal;
                            content = "航班号: " + temp.strUpVal;
                            bNotify = true;
                        }
                    }
                    else if(temp.strFlightID.equals(f.strFlightIDOu)){
                        detailText  += "出港航班 " + f.strFlightNoOu;
                        if(temp.strUpKey.equals("GSE_KFlightState")){
                            f.strFStateOu = temp.strUpVal;
                            content = "航班状态: " + temp.strUpVal;
                            AlarmByUpdateInfo(temp.strUpVal);
                            Log.d("GSETAG", "OnMsgUpdateInfoInto: f.strFStateOu=" + f.strFStateOu );
                            bNotify = true;
                        }
                        else if(temp.strUpKey.endsWith("Time")){
                            f.strTimeOu = temp.strUpVal;
                            content = "时间: " + temp.strUpVal;
                            Log.d("GSETAG", "OnMsgUpdateInfoInto: f.strTimeOu=" + f.strTimeOu );
                            bNotify = true;
                        }
                        else if(temp.strUpKey.equals("GSE_KFlightNo")){
                            f.strFlightNoOu = temp.strUpVal;
                            content = "航班号: " + temp.strUpVal;
                            bNotify = true;
                        }
                    }
                    // Craft type and number belong to the whole row, so they are applied whenever
                    // the leg step changed nothing, including when the flight id matches neither
                    // leg.
                    if(!bNotify){
                        if(temp.strUpKey.equals("GSE_KCraftType")) {
                            f.strPlaneType = temp.strUpVal;
                            content = "机型: " + temp.strUpVal;
                            bNotify = true;
                        }
                        else if(temp.strUpKey.equals("GSE_KCraftNo")) {
                            f.strPlaneNo = temp.strUpVal;
                            content = "机号: " + temp.strUpVal;
                            bNotify = true;
                        }
                    }
                    // The loop stops at the first row that took a change; a row with the same
                    // nCmbID that changed nothing lets the search go on. In the message, stand
                    // type 0 gets one label and any other value gets the other.
                    if(bNotify){
                        mDataList.set(i,f);
                        FlightInfo.sortList(mDataList); //排序 位置可能改变
                        mAdapter.notifyDataSetChanged();
                        strMsg = ((f.nFlightSiteType == 0) ? "远机位" : "登机桥" ) +  f.strBridgeName + "  " + detailText  + "  " + "信息更新" + "，" + content;
                        break;
                    }
                }
            }
        }
        else{
            Log.d("GSETAG","flightInfoUpdate: UpdateInfo parse error!!!!!");
            return;
        }
        // A parsed update that matched no row, or whose key was not recognised, only logs.
        if(strMsg != null)
            ((RecvActivity)mContext).sendToMessageFragment("航班信息", strMsg);
        else
            Log.d("GSETAG","flightInfoUpdate: msg==null!!!!!");
    }

    /**
     * Only these three state values raise an alarm, once per update; any other state is applied
     * without one.
     */
    public void AlarmByUpdateInfo(String strState){
        if(strState.equals("登机结束") || strState.equals("催促登机") || strState.equals("到达")){
            GseAlarm.once();
        }
    }

    /**
     * Removes every row with the pushed CmbID; the message describes the last row removed.
     */
    public void flightInfoDelete(String data){
        String strMsg = null;
        try {
            JSONObject retJson = new JSONObject(data);
            JSONObject bodyJson = retJson.getJSONObject("body");
            int nID = bodyJson.getInt("CmbID");
            for (int i = 0; i < mDataList.size(); i++) {
                FlightInfo temp = mDataList.get(i);
                if (nID == temp.nCmbID) {
                    strMsg = "删除航班信息 - 航班: " + temp.GetFlightNo() + "，航线: " + temp.strAirLine;
                    mDataList.remove(i);
                    // Stepping i back re-checks the element that shifted into slot i after the
                    // removal; without it an adjacent second match would be skipped.
                    i--;
                    continue;
                }
            }
            // The adapter is refreshed even when nothing matched; only a removal sends a message.
            mAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.v("GSETAG", "Delschedule item parse fail!!! ");
        }
        if(strMsg != null)
            ((RecvActivity)mContext).sendToMessageFragment("航班信息",strMsg);
    }
}
