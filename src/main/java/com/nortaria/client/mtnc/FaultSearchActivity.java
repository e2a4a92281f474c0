/*
 * Shows a searchable list of faults handed in through the Intent, and opens a detail screen for a
 * tapped row. The full list arrives as the serializable extra FAULT_LIST_OBJ. filterByBridge
 * copies matching records into mDataList, the same list object the adapter reads, and then
 * notifies the adapter. Submitting a query filters, and clearing the text restores the full list.
 * A tap passes the chosen record to FaultDetailActivity and waits for a result.
 */
package com.nortaria.client.mtnc;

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
import com.nortaria.client.util.GseUtil;

import java.util.ArrayList;
import java.util.List;

public class FaultSearchActivity extends AppCompatActivity
                    implements AdapterView.OnItemClickListener{

    private static final String TAG = "GSETAG";
    private ListView mListView;
    private SearchView mSearchView;

    private List<FaultInfo> mDataListAll = new ArrayList<FaultInfo>();      // 所有数据
    /**
     * Cleared and refilled in place rather than replaced, because the adapter holds this exact
     * reference.
     */
    private List<FaultInfo> mDataList =  new ArrayList<FaultInfo>();        // 查询后的列表（页面显示）
    private FaultListAdapter mAdapter =  null;


    private String strSearchBridge  = "";
    private int nCurrentItemIndex   = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setContentView(R.layout.activity_fault_search);

        Toolbar toolbar = (Toolbar)this.findViewById(R.id.SYSTEM_TOOLBAR);
        setSupportActionBar(toolbar);

        findViewById(R.id.BTN_SYS_TITLE_LEFT).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FaultSearchActivity.this.finish();
            }
        });

        mSearchView = (SearchView) findViewById(R.id.SEARCHVIEW_MAIN);
        mSearchView.findViewById(R.id.search_plate).setBackgroundColor(Color.TRANSPARENT);
        mSearchView.requestFocusFromTouch();
        mSearchView.clearFocus();

        mListView = (ListView) findViewById(R.id.LISTVIEW_MAIN);

        // 设置mListView内容
        mAdapter = new FaultListAdapter(this, mDataList);
        mListView.setAdapter(mAdapter);

        // 设置mListView的Item点击事件
        mListView.setOnItemClickListener(this);

        //SearchView：搜索框结果监听处理
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                //提交搜索内容时响应（回车）
                strSearchBridge = query;

                Log.d(TAG, "onQueryTextSubmit: query=" + query);

                filterByBridge();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                //相应内容改变
                strSearchBridge = newText;

                // Typing alone does not filter. Only an empty query re-runs the filter here, which
                // shows every record; any other text waits for a submit.
                if( GseUtil.isEmpty( newText)){

                    Log.d(TAG, "onQueryTextChange: query by null string!!");
                    filterByBridge();
                }

                return false;
            }
        });


        // 获得传入的故障列表
        mDataListAll =  (List<FaultInfo>) getIntent().getExtras().getSerializable("FAULT_LIST_OBJ");

        Log.d(TAG, "FaultSearchActivity onCreate: mDataListAll.size()=" + mDataListAll.size());

    }

    @Override
    protected void onResume() {
        super.onResume();

        // 延迟清除搜索框焦点
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mSearchView.clearFocus();
            }
        }, 10);

    }



    /**
     * Matches in both directions. Query "12" keeps bridge "A12" because the name contains it, and
     * query "A12B" keeps it because the query contains the name; an empty query keeps everything.
     */
    public void filterByBridge(){

        Log.d(TAG, "filterByBridge !!!");

        mDataList.clear();

        for( FaultInfo info: mDataListAll){

            if( strSearchBridge.equals("") || info.strBridge.contains(strSearchBridge) || strSearchBridge.contains(info.strBridge)){
                mDataList.add(info);
            }
        }

        mAdapter.notifyDataSetChanged();
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        nCurrentItemIndex = i;
        // The position indexes the filtered list, which is the list the adapter shows.
        FaultInfo info = mDataList.get(i);

        Bundle bundle = new Bundle();
        bundle.putSerializable("FAULT_INFO_OBJ", info);


        Intent intent = new Intent(FaultSearchActivity.this, FaultDetailActivity.class);
        intent.putExtras(bundle);

        startActivityForResult(intent, FaultDetailActivity.REQUEST_CODE);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }


    @Override
    public void finish() {
        super.finish();

        // Slides in the reverse direction to the animation used when the detail screen opens.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
