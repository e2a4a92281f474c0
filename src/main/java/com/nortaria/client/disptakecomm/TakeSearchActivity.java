/*
 * Searches flights by the text typed in a SearchView and lists the matches; tapping one opens
 * TakeChargeActivity with that flight. A submitted or cleared query calls loadDataFromClear, which
 * empties mDataList and then calls loadData. A non-empty query runs two chained server searches,
 * QueryType "0" then "1", and both append into the same mDataList that the adapter displays. The
 * second request is sent whether the first succeeds or fails, and only its callbacks dismiss the
 * wait dialog, sort the list and refresh the adapter.
 */
package com.nortaria.client.disptakecomm;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nortaria.client.cgo.R;
import com.nortaria.client.comm.FlightInfo;
import com.nortaria.client.comm.FlightListAdapter;
import com.nortaria.client.okhttp.Cmd;
import com.nortaria.client.okhttp.CommonOkHttpClient;
import com.nortaria.client.okhttp.DisposeDataListener;
import com.nortaria.client.okhttp.RequestParams;
import com.nortaria.client.util.GseUtil;

import java.util.ArrayList;
import java.util.List;

public class TakeSearchActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = "GSETAG";

    private View mPlateView = null;
    private SearchView mSearchView = null;
    private ListView mListView = null;
    protected ProgressDialog waitDlg = null;
    /**
     * Bound to the looper of the thread that builds the activity; hideInput uses it to delay
     * hiding the keyboard.
     */
    protected Handler mHandler = new Handler();

    /**
     * Shared by the adapter and both query callbacks and mutated in place, never replaced, so
     * notifyDataSetChanged is enough for the list to show its current contents.
     */
    private List<FlightInfo> mDataList = new ArrayList<>();
    private FlightListAdapter mAdapter = null;

    private String strQueryContext = "";
    private int mStartPos = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_flight_search);

        Toolbar sysToolbar = (Toolbar) findViewById(R.id.SYSTEM_TOOLBAR);
        setSupportActionBar(sysToolbar);

        View btnView = findViewById(R.id.BTN_SYS_TITLE_LEFT);
        btnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        waitDlg = new ProgressDialog(TakeSearchActivity.this);
        waitDlg.setTitle("请稍候");

        mSearchView = (SearchView) findViewById(R.id.SEARCHVIEW_MAIN);
        // The SearchView's query plate is given a transparent background and kept, because it is
        // later cleared of focus on submit and passed to GseUtil.hideInput.
        mPlateView = (View) mSearchView.findViewById(R.id.search_plate);
        mPlateView.setBackgroundColor(Color.TRANSPARENT);

        mListView = (ListView) findViewById(R.id.LISTVIEW_MAIN);

        mAdapter = new FlightListAdapter(this, mDataList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                mPlateView.clearFocus();
                strQueryContext = query;
                Log.d(TAG, "onQueryTextSubmit: query=" + query);
                loadDataFromClear();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The text is stored on every change, but a reload only happens when the field
                // becomes empty, so typing alone sends no request; clearing "CA1" to "" empties
                // the list and redraws it empty.
                strQueryContext = newText;
                if (GseUtil.isEmpty(newText)) {
                    Log.d(TAG, "onQueryTextChange: query by null string!!");
                    loadDataFromClear();
                }
                return false;
            }
        });
    }

    //添加之前要先清除listview中的数据，不然数据会重复被添加！
    public void loadDataFromClear() {
        mDataList.clear();
        mStartPos = 0;
        loadData();
    }

    @Override
    protected void onDestroy() {
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        super.onDestroy();
    }

    public void loadData() {
        // With an empty query no request is sent; the adapter just redraws the list that
        // loadDataFromClear already emptied.
        if (GseUtil.isEmpty(strQueryContext)) {
            mAdapter.notifyDataSetChanged();
        } else {
            waitDlg.setMessage("正在加载航班信息..");
            waitDlg.show();
            queryByCraftNo();
        }
    }

    /**
     * First of the two chained searches; parsed flights are appended to mDataList, and on either
     * outcome control passes to queryByFlightNo without sorting or redrawing yet.
     */
    private void queryByCraftNo() {
        RequestParams params = new RequestParams();
        params.put("cmd", Cmd.STR_CMD_FLIGHT_SEARCH);
        params.put("QueryType", "0");
        params.put("QueryContext", strQueryContext);
        CommonOkHttpClient.get(params, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj, Object appendObj) {
                FlightInfo.jsonToArray((String) responseObj, mDataList);
                queryByFlightNo();
                hideInput();
            }

            @Override
            public void onFailure(Object reasonObj, Object appendObj) {
                queryByFlightNo();
                hideInput();
            }
        });
    }

    /**
     * Second search with the same text; its matches are appended after the first query's, then the
     * combined list is sorted and shown. On failure the list still holds whatever the first query
     * added, so it is sorted and shown as well.
     */
    private void queryByFlightNo() {
        RequestParams params = new RequestParams();
        params.put("cmd", Cmd.STR_CMD_FLIGHT_SEARCH);
        params.put("QueryType", "1");
        params.put("QueryContext", strQueryContext);

        CommonOkHttpClient.get(params, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj, Object appendObj) {
                waitDlg.dismiss();

                FlightInfo.jsonToArray((String) responseObj, mDataList);
                FlightInfo.sortList(mDataList);
                mAdapter.notifyDataSetChanged();
                hideInput();
            }

            @Override
            public void onFailure(Object reasonObj, Object appendObj) {
                waitDlg.dismiss();

                FlightInfo.sortList(mDataList);
                mAdapter.notifyDataSetChanged();
                hideInput();
            }
        });
    }

    /**
     * Hides the soft keyboard 300 ms later through mPlateView instead of at once; each query
     * callback calls it.
     */
    protected void hideInput() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                GseUtil.hideInput(TakeSearchActivity.this, mPlateView);
            }
        }, 300);
    }

    @Override
    public void finish() {
        GseUtil.hideInput(this);
        super.finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes mDataList directly, which holds because the adapter was built on that
        // same list; the flight is passed as the serializable extra "FLIGHT_OBJ".
        FlightInfo objInfo = mDataList.get(position);
        Intent it = new Intent(this, TakeChargeActivity.class);
        Bundle data = new Bundle();
        data.putSerializable("FLIGHT_OBJ", objInfo);
        it.putExtras(data);
        startActivity(it);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }
}
