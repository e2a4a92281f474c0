/*
 * Searches flights by typed text and shows the merged results in a list. Submitting a query, or
 * clearing the text, empties mDataList and calls loadData. With a non-empty query it shows a
 * progress dialog and sends two searches in sequence, query type "0" then type "1", both feeding
 * the same list. The second request runs whether the first succeeds or fails, and its callbacks
 * alone dismiss the dialog, sort the list and refresh the adapter. Leaving the screen hides the
 * keyboard and plays a slide-out animation.
 */
package com.nortaria.client.comm;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.nortaria.client.cgo.R;
import com.nortaria.client.okhttp.Cmd;
import com.nortaria.client.okhttp.CommonOkHttpClient;
import com.nortaria.client.okhttp.DisposeDataListener;
import com.nortaria.client.okhttp.RequestParams;
import com.nortaria.client.util.GseUtil;

import java.util.ArrayList;
import java.util.List;

public class FlightSearchActivity extends AppCompatActivity {
    private final static String TAG = "GSETAG";

    private ListView mListView;
    private SearchView mSearchView;
    private View mPlateView;

    /**
     * Shown by loadData and dismissed only in the queryByFlightNo callbacks.
     */
    protected ProgressDialog waitDlg = null;
    /**
     * Created with the activity, so the delayed keyboard hide runs on the main thread.
     */
    protected Handler mHandler = new Handler();

    /**
     * The same list instance is given to the adapter, so it is cleared and filled in place and
     * then redrawn with notifyDataSetChanged.
     */
    private List<FlightInfo> mDataList = new ArrayList<FlightInfo>();
    private FlightListAdapter mAdapter = null;

    /**
     * Updated on every text change, so it always holds the current search text.
     */
    private String strQueryContext = "";

    private int nQueryType;

    private int mStartPos = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View decorView = getWindow().getDecorView();
        int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        decorView.setSystemUiVisibility(option);

        setContentView(R.layout.activity_flight_search);

        Toolbar toolbar = (Toolbar) findViewById(R.id.SYSTEM_TOOLBAR);
        setSupportActionBar(toolbar);

        findViewById(R.id.BTN_SYS_TITLE_LEFT).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        waitDlg = new ProgressDialog(this);
        waitDlg.setTitle("请稍候");

        mSearchView = (SearchView)findViewById(R.id.SEARCHVIEW_MAIN);
        // The SearchView's inner plate gets a transparent background and is also the focus target
        // for clearing focus and hiding the keyboard.
        mPlateView = mSearchView.findViewById(R.id.search_plate);
        mPlateView.setBackgroundColor(Color.TRANSPARENT);

        mListView = (ListView) findViewById(R.id.LISTVIEW_MAIN);

        mAdapter = new FlightListAdapter(this, mDataList);
        mListView.setAdapter(mAdapter);

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                mPlateView.clearFocus();
                strQueryContext = query;
                Log.d(TAG, "onQueryTextSubmit: query=" + query);
                loadDataFromClear();
                // Returning false lets the SearchView also run its default submit action.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                strQueryContext = newText;
                // Only empty text triggers a reload, which blanks the list; non-empty text is just
                // stored until submit.
                if( GseUtil.isEmpty(newText)){
                    Log.d(TAG, "onQueryTextChange: query by null string!!");
                    loadDataFromClear();
                }
                return false;
            }
        });
    }

    /**
     * Clearing first matters because both query callbacks fill the existing list.
     */
    public void loadDataFromClear(){
        mDataList.clear();

        mStartPos = 0;

        loadData();
    }

    @Override
    protected void onDestroy() {
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        super.onDestroy();
    }

    public void loadData(){
        // An empty query sends no request and only redraws the list.
        if(GseUtil.isEmpty(strQueryContext)){
            mAdapter.notifyDataSetChanged();
        } else{
            waitDlg.setMessage("正在加载航班信息..");
            waitDlg.show();
            queryByCraftNo();
        }
    }

    private void queryByCraftNo(){
        RequestParams params = new RequestParams();
        params.put("cmd", Cmd.STR_CMD_FLIGHT_SEARCH);
        params.put("QueryType", "0");
        params.put("QueryContext", strQueryContext);

        CommonOkHttpClient.get(params, new DisposeDataListener(){
            @Override
            public void onSuccess(Object responseObj, Object reasonObj) {
                // The response is cast to String; its parsed flights go into mDataList before the
                // second query starts.
                FlightInfo.jsonToArray((String)responseObj, mDataList);
                queryByFlightNo();
                hideInput();
            }

            @Override
            public void onFailure(Object reasonObj, Object exception) {
                // On failure the chain still moves to the second query, since only that one
                // dismisses the dialog.
                queryByFlightNo();
                hideInput();
            }
        });
    }

    private void queryByFlightNo(){
        RequestParams params = new RequestParams();
        params.put("cmd", Cmd.STR_CMD_FLIGHT_SEARCH);
        params.put("QueryType", "1");
        params.put("QueryContext", strQueryContext);

        CommonOkHttpClient.get(params, new DisposeDataListener(){
            @Override
            public void onSuccess(Object responseObj, Object reasonObj) {
                waitDlg.dismiss();
                FlightInfo.jsonToArray((String)responseObj, mDataList);
                // Sorting happens once, after both result sets are in the list.
                FlightInfo.sortList(mDataList);
                mAdapter.notifyDataSetChanged();
                hideInput();
            }

            @Override
            public void onFailure(Object reasonObj, Object exception) {
                waitDlg.dismiss();
                FlightInfo.sortList(mDataList);
                mAdapter.notifyDataSetChanged();
                hideInput();
            }
        });
    }

    /**
     * Runs 300 ms later on mHandler; the callbacks call it more than once, so several hides may be
     * queued.
     */
    protected void hideInput(){
        // 延迟隐藏软键盘
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                GseUtil.hideInput(FlightSearchActivity.this, mPlateView);
            }
        }, 300);
    }

    @Override
    public void finish() {
        // The keyboard is hidden before finishing, and the transition is overridden right after
        // super.finish.
        GseUtil.hideInput(this);
        super.finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
