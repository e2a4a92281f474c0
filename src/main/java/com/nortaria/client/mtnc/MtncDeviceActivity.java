/*
 * Lists device status rows, fetched page by page and appended straight into the list the adapter
 * shows, with rows that expand on tap. onCreate builds the toolbar, popup menu and list, then
 * starts loadData, which chains requests while full pages arrive and refreshes the list after each
 * page. Only one row is expanded at a time: mLastIndex tracks it and loadData resets it. The
 * refresh item clears the list and restarts from position "0".
 */
package com.nortaria.client.mtnc;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.nortaria.client.cgo.R;
import com.nortaria.client.okhttp.CommonOkHttpClient;
import com.nortaria.client.okhttp.DisposeDataListener;
import com.nortaria.client.okhttp.RequestParams;
import com.nortaria.client.util.GseException;

import java.util.ArrayList;
import java.util.List;

public class MtncDeviceActivity extends AppCompatActivity implements View.OnClickListener,
        PopupMenu.OnMenuItemClickListener, AdapterView.OnItemClickListener{

    private static final String TAG ="GSETAG";
    /**
     * A page with fewer rows than this ends the paging chain.
     */
    private static final int  DATA_REQUEST_NUM = 10;

    private ListView mListView;

    private List<FlsiteStatus> mDataList = new ArrayList<FlsiteStatus>();
    private DeviceFlsiteAdapter mAdapter = null;
    private PopupMenu mSysPopupMenu;

    protected ProgressDialog waitDlg = null;

    /**
     * Start position for the next request, kept as a string and taken as returned by getnMaxidStr,
     * with no +1 as the fault list adds.
     */
    private String mStartPos;

    private int mLastIndex = -1; // 当前展开item下标

    private boolean mLoading = false; // 有页面请求未返回

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //布局延伸到状态栏下方
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        setContentView(R.layout.activity_mtnc_device);

        Toolbar toolbar = ((Toolbar) findViewById(R.id.SYSTEM_TOOLBAR));
        setSupportActionBar(toolbar);

        //标题处理
        ImageButton leftButton = (ImageButton)findViewById(R.id.BTN_SYS_TITLE_LEFT);
        leftButton.setOnClickListener(this);

        ImageButton rightButton = (ImageButton)findViewById(R.id.BTN_SYS_TITLE_RIGHT);
        rightButton.setOnClickListener(this);

        // The menu is anchored to the right title button and shown from onClick.
        mSysPopupMenu = new PopupMenu(this,rightButton);
        mSysPopupMenu.getMenuInflater().inflate( R.menu.sysmenu_mtnc_device, mSysPopupMenu.getMenu());
        mSysPopupMenu.setOnMenuItemClickListener(this);

        mListView = (ListView) findViewById(R.id.LISTVIEW_MAIN);
        mAdapter = new DeviceFlsiteAdapter(this, mDataList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mStartPos = "0";
        mDataList.clear();
        loadData();
    }

    @Override
    public void onClick(View v) {

        if  (v.getId() == R.id.BTN_SYS_TITLE_LEFT) {
            finish();
        }else if (v.getId() == R.id.BTN_SYS_TITLE_RIGHT) {
            mSysPopupMenu.show();
        }

    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        if (item.getItemId() == R.id.action_refresh && !mLoading){
            // Refresh restarts from the first page and drops the old rows, since each page is
            // appended. While a load is still running (its dialog cancelled) it does nothing.
            mStartPos = "0" ;
            mDataList.clear();
            // The cleared list is shown at once, before the first page arrives.
            mAdapter.notifyDataSetChanged();
            loadData();
        }
        return false;
    }

    /**
     * Fetches pages recursively until a short page or an error arrives, or until the screen is
     * destroyed. The same dialog stays shown across the whole chain.
     */
    public void loadData(){
        if(waitDlg == null){
            waitDlg = new ProgressDialog(this);
            waitDlg.setTitle("请稍候");
            waitDlg.setMessage("正在加载..");
        }
        waitDlg.show();
        mLoading = true;

        // This load may clear or replace rows, so the old expanded index is dropped and
        // onItemClick will not collapse a row by a stale position.
        mLastIndex = -1;
        //组装参数

        RequestParams params = new RequestParams();
        params.put("cmd", "50");
        params.put("startpos", mStartPos);  //发送列表起始位置
        params.put("requestnum", "" + DATA_REQUEST_NUM);  //每次请求的数量

        CommonOkHttpClient.get(params, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj, Object userData) {
                Log.d(TAG, "onSuccess: responseObj="+ responseObj);
                mLoading = false;

                // Rows are appended to mDataList itself, the list the adapter holds, so each page
                // shows as soon as notifyDataSetChanged runs.
                GseException gseException = FlsiteStatus.jsonToArray((String) responseObj, mDataList);
                if (gseException.getEcode() ==  0 ) {
                    if (gseException.getListsize() < DATA_REQUEST_NUM) { //完成了所有的数据请求
                        waitDlg.dismiss();
                        mAdapter.notifyDataSetChanged();
                    }else if (!isDestroyed()) { //还有数据，继续请求

                        // Once the activity is destroyed the chain stops; otherwise the rows so
                        // far are shown and the next page is requested from the returned position.
                        mAdapter.notifyDataSetChanged();
                        mStartPos = gseException.getnMaxidStr();
                        loadData();
                    }
                }else { //请求返回错误
                    waitDlg.dismiss();
                    mAdapter.notifyDataSetChanged();

                    // Unlike the fault list, the error message is toasted even when earlier pages
                    // already filled the list.
                    Toast.makeText(MtncDeviceActivity.this, gseException.getEmsg(), Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(Object reasonObj, Object userData) {
                mLoading = false;
                waitDlg.dismiss();
                Toast.makeText(MtncDeviceActivity.this,"请求失败",Toast.LENGTH_SHORT).show();
                mAdapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        FlsiteStatus flsiteStatus = mDataList.get(position);

        // Tapping the open row toggles it; tapping another row collapses the previous one and
        // opens the new one. For example, tap 2 opens 2; tap 5 closes 2 and opens 5; tap 5 again
        // closes 5, with mLastIndex still 5.
        if (mLastIndex == position){ //同一个item ,
            flsiteStatus.isExpand = ! flsiteStatus.isExpand;
        }else { // 新选中的item
            if ( mLastIndex != -1) {
                mDataList.get(mLastIndex).isExpand = false;
            }
            flsiteStatus.isExpand = true;
        }

        this.mLastIndex = position;
        mAdapter.notifyDataSetChanged();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (waitDlg != null) waitDlg.dismiss();
    }

    @Override
    public void finish() {
        super.finish();

        // Plays the reverse slide on every finish, including the left title button, matching the
        // slide used when the fault screen opened this activity.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

    }
}
