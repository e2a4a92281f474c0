/*
 * Lists sites (FlsiteStatus). Each row shows either a text summary or, when the site is expanded,
 * a nested ListView of its devices drawn by DeviceDetailAdapter. The ViewHolder binds a site to
 * its row and also listens for taps on that nested device list. Tapping a device of type "01"
 * opens a popup menu whose two reboot items send command "51" or "52" with the device's bridge ID
 * through CommonOkHttpClient. One progress dialog, held by the adapter, is shared by the requests
 * of every row; it is shown before each request and dismissed in both callbacks.
 */
package com.nortaria.client.mtnc;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.client.cgo.R;
import com.nortaria.client.okhttp.CommonOkHttpClient;
import com.nortaria.client.okhttp.DisposeDataListener;
import com.nortaria.client.okhttp.RequestParams;
import com.nortaria.client.util.GseUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceFlsiteAdapter extends BaseAdapter {

    protected static final String TAG = "GSETAG";
    /**
     * Created on the first reboot command and reused afterward, so all rows show the same dialog,
     * built with the adapter's context.
     */
    protected ProgressDialog waitDlg = null;
    private Context mContext;
    private LayoutInflater mInflater;
    private List<FlsiteStatus> mList;

    public DeviceFlsiteAdapter(Context context, List<FlsiteStatus> data) {
        mContext = context;
        mList = data;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = mInflater.inflate(R.layout.item_device_flsite, null);
            // The holder needs the context to build nested adapters, popup menus, the dialog and
            // toasts.
            holder = new ViewHolder(convertView, mContext);
            convertView.setTag(holder);
        }

        holder.setData(mList.get(position));
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    class ViewHolder implements AdapterView.OnItemClickListener {
        private Context mContext;
        public TextView mTxtFlsite;
        public TextView mTxtOnline;
        public ImageView mImgExpand;
        public TextView mTxtDetail;
        private ListView mListView;
        private DeviceDetailAdapter mAdapter;
        /**
         * Replaced in setData by the bound site's own device list, so onItemClick indexes the same
         * list the nested adapter draws; the empty list made in the constructor only stands until
         * the first bind.
         */
        private List<FlsiteStatus.Device> mDataList;
        /**
         * Remembered at tap time so the menu callback, which runs later, knows which device's
         * bridge ID to send.
         */
        private FlsiteStatus.Device mCurrentDevice = null;
        private PopupMenu mSysPopupMenu;

        public ViewHolder(View convertView, Context context) {
            mDataList = new ArrayList<FlsiteStatus.Device>();
            mContext = context;
            mTxtFlsite = (TextView) convertView.findViewById(R.id.TEXT_ITEM_FLSITE_NAME);
            mTxtOnline = (TextView) convertView.findViewById(R.id.TEXT_ITEM_ONLINE);
            mImgExpand = (ImageView) convertView.findViewById(R.id.IMG_ITEM_ARROW);
            mTxtDetail = (TextView) convertView.findViewById(R.id.TEXT_ITEM_DETAIL);
            mListView = (ListView) convertView.findViewById(R.id.LISTVIEW_DEVICE);
        }

        public void setData(FlsiteStatus data) {
            mDataList = data.mDataList;
            mTxtFlsite.setText(data.strFSiteName);
            mTxtOnline.setText(data.getOnline());
            // isExpand decides both the arrow direction and which of the summary text or the
            // device list is visible; the two are never shown together.
            mImgExpand.setImageResource(data.isExpand ?
                    R.drawable.ic_listitem_arrow_up : R.drawable.ic_listitem_arrow_down);
            if (data.isExpand) {
                mTxtDetail.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
            } else {
                mTxtDetail.setVisibility(View.VISIBLE);
                mTxtDetail.setText(data.getDetails());
                mListView.setVisibility(View.GONE);
            }

            // A fresh nested adapter is built on every bind, including when a recycled row is
            // rebound to another site, so the device list always shows the current site.
            mAdapter = new DeviceDetailAdapter(mContext, mDataList);

            mListView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();

            // Setting the listener on each bind replaces the previous one with this same holder.
            mListView.setOnItemClickListener(this);
        }


        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // i is the position in the nested list, which matches mDataList one to one because the
            // nested adapter was given that same list.
            mCurrentDevice = mDataList.get(i);
            Log.d(TAG, "Child list onItemClick: i=" + i + ", type=" + mCurrentDevice.strDevType);
            // Only devices of type "01" get the operation menu; taps on any other type do nothing
            // beyond the log line. equals is called on strDevType, so a device with a null type
            // throws here.
            if(mCurrentDevice.strDevType.equals("01")) {
                // The popup is anchored to the name text of the tapped row.
                mSysPopupMenu = new PopupMenu(mContext, view.findViewById(R.id.TEXT_ITEM_DEVICE_NAME));
                mSysPopupMenu.getMenuInflater().inflate(R.menu.sysmenu_mtnc_device_operation, mSysPopupMenu.getMenu());
                mSysPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Stays empty when neither reboot item was chosen, and the isEmpty check
                        // below then sends nothing.
                        String strCmd = "";
                        if(item.getItemId() == R.id.action_reboot_process){
                            // "51" goes with the reboot-process item and "52" with the
                            // reboot-device item.
                            strCmd = "51";
                        }else if(item.getItemId() == R.id.action_reboot_device){
                            strCmd = "52";
                        }

                        if( !GseUtil.isEmpty(strCmd) ){
                            if (waitDlg == null) {
                                waitDlg = new ProgressDialog(mContext);
                                waitDlg.setTitle("请稍候");
                                waitDlg.setMessage("正在发送重启指令..");
                            }
                            waitDlg.show();

                            RequestParams params = new RequestParams();
                            params.put("cmd", strCmd);
                            params.put("BridgeID", mCurrentDevice.strBridgeID);
                            // The request carries only the command and the bridge ID; each
                            // callback first dismisses the shared dialog and then reports the
                            // outcome in a toast.
                            CommonOkHttpClient.get(params, new DisposeDataListener() {
                                @Override
                                public void onSuccess(Object responseObj, Object tag) {
                                    waitDlg.dismiss();
                                    Log.d(TAG, "onSuccess: responseObj=" + responseObj);
                                    try{
                                        JSONObject json = new JSONObject((String) responseObj);
                                        JSONObject head = json.getJSONObject("head");
                                        // Success needs head.errorcode to be exactly 0; any other
                                        // code, a missing head or errorcode, or a response that is
                                        // not JSON all end in the same failure toast.
                                        if( head.getInt("errorcode") == 0 ){
                                            Toast.makeText(mContext, "指令发送成功", Toast.LENGTH_SHORT).show();
                                        }else{
                                            Toast.makeText(mContext, "指令发送失败", Toast.LENGTH_SHORT).show();
                                        }
                                    }catch (JSONException e) {
                                        Log.d(TAG, "JSONException - " + e.toString());
                                        Toast.makeText(mContext, "指令发送失败", Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onFailure(Object reasonObj, Object tag) {
                                    waitDlg.dismiss();
                                    Toast.makeText(mContext, "指令发送失败", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        // Returns false whether or not a command was sent.
                        return false;
                    }
                });
                mSysPopupMenu.show();
            }
        }

    }

}
