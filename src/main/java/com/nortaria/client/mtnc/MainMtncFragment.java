/*
 * Shows the day's fault list with a three-way filter by relief state, and loads the whole list
 * from the server page by page before showing it. loadData requests pages of DATA_REQUEST_NUM rows
 * into mDataListAll and calls itself again while full pages come back. When the chain ends it
 * sorts the rows, and doFilter copies the matching ones into mDataList, the same list object the
 * adapter reads, which is refilled in place before notifyDataSetChanged. Selecting a tab sets
 * nFilterType and refilters; clicking a row opens the detail screen, and an OK result marks that
 * row relieved.
 */
package com.nortaria.client.mtnc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.nortaria.client.cgo.R;
import com.nortaria.client.main.MainActivity;
import com.nortaria.client.main.MainFragment;
import com.nortaria.client.okhttp.CommonOkHttpClient;
import com.nortaria.client.okhttp.DisposeDataListener;
import com.nortaria.client.okhttp.RequestParams;
import com.nortaria.client.util.CommonFragmentAdapter;
import com.nortaria.client.util.GseException;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainMtncFragment extends MainFragment implements
        PopupMenu.OnMenuItemClickListener, AdapterView.OnItemClickListener, TabLayout.OnTabSelectedListener {

    /**
     * Page size of each request; a page shorter than this ends the paging chain.
     */
    public static final int DATA_REQUEST_NUM = 10;


    private ListView mListView;

    /**
     * Filtered rows shown by the list; the adapter holds this exact instance, so it is only
     * cleared and refilled, never reassigned.
     */
    private List<FaultInfo> mDataList = new ArrayList<>();
    /**
     * Every row received across all pages, kept in arrival order until the chain ends and it is
     * sorted; doFilter reads from it.
     */
    private List<FaultInfo> mDataListAll = new ArrayList<>();
    private FaultListAdapter mAdapter = null;
    protected ProgressDialog waitDlg = null;

    private int nFilterType = -1; // -1:全部 0:未解除 1:已解除

    /**
     * Position in mDataList of the row last opened, so onActivityResult can mark that row
     * relieved.
     */
    private int nCurrentItemIndex = 0;
    /**
     * Start position sent with the next page request; reset to 0 on first load and on refresh.
     */
    private int mStartPos = 0;
    private boolean mLoading = false; // 有页面请求未返回

    private TabLayout mTabLayout;
    private ViewPager mViewPager;

      @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view is built once and kept in mFragmentView; later calls reuse it, so the list,
        // tabs and loaded rows survive recreation of the view.
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_main_mtnc, container, false);
            mListView = (ListView) mFragmentView.findViewById(R.id.LISTVIEW_MAIN);
            mAdapter = new FaultListAdapter(mContext, mDataList);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(this);

            View mBtnGotoSearch = mFragmentView.findViewById(R.id.LAYOUT_BTN_GOTO_SEARCH);

            mBtnGotoSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Passes the current filtered rows, not all rows, to the search screen; with
                    // nothing shown it only toasts.
                    if (mDataList != null && mDataList.size() > 0){
                        Intent intent = new Intent(mContext, FaultSearchActivity.class);
                        Bundle bundle = new Bundle();
                        // The cast holds because mDataList is an ArrayList, which is Serializable.
                        bundle.putSerializable("FAULT_LIST_OBJ", (Serializable) mDataList);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }else {
                        Toast.makeText(mContext,"暂无数据", Toast.LENGTH_SHORT).show();
                    }



                }
            });

            mTabLayout = (TabLayout) mFragmentView.findViewById(R.id.TABLAYOUT_FAULT_MAIN);
            mViewPager = (ViewPager) mFragmentView.findViewById(R.id.VIEWPAGER_FAULT_MAIN);

            List<String> titles = new ArrayList<>();
            titles.add("全部");
            titles.add("未解除");
            titles.add("已解除");

            List<Fragment> fragments = new ArrayList<>();
            fragments.add(BlankFragment.newInstance());
            fragments.add(BlankFragment.newInstance());
            fragments.add(BlankFragment.newInstance());

            // The pager's three pages give TabLayout its three titles through setupWithViewPager;
            // the rows themselves are shown by mListView, which each tab selection refilters.
            mViewPager.setAdapter(new CommonFragmentAdapter(getActivity().getSupportFragmentManager(),fragments, titles));
            mTabLayout.setupWithViewPager(mViewPager);

            mTabLayout.addOnTabSelectedListener(this);

            // Start from the first page with no accumulated rows, the same reset the refresh menu
            // item performs.
            mStartPos = 0 ;
            mDataListAll.clear();
            loadData();
        } else {
            // A reused view may still be attached to its previous container, and Android refuses
            // to add a view that already has a parent, so it is detached first.
            ViewGroup parent = (ViewGroup) mFragmentView.getParent();
            if (parent != null) {
                parent.removeView(mFragmentView);
            }
        }
        return mFragmentView;
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tab positions 0, 1, 2 map to -1, 0, 1; for example the third tab gives 1, so doFilter
        // keeps only rows whose nRelieve is 1.
        nFilterType = tab.getPosition() -1 ;
        doFilter();
        //当tab被选中时，将listview的第1个设置为顶部
        ScrollView scroll = (ScrollView) mFragmentView.findViewById(R.id.SCROLLVIEW_MAIN);
        scroll.scrollTo(0,0);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // A load may still be showing the dialog when the fragment goes away, so it is dismissed
        // here.
        if (waitDlg != null) waitDlg.dismiss();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * when this fragment be selected change setting menu
     */
    @Override
    public void onMainFragmentSelected(boolean bSelected) {
        super.onMainFragmentSelected(bSelected);
        if (bSelected){
            // The host must be MainActivity, since mContext is cast to it to set the title and
            // menu with this fragment as the click listener.
            String strTitle = getResources().getString(R.string.sys_fragment_title_mtnc);
            ((MainActivity) mContext).setSysTitle(strTitle);
            ((MainActivity) mContext).setSysMenu(R.menu.sysmenu_mtnc,this);

        }

    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        if (item.getItemId() == R.id.action_refresh && !mLoading){
            // Restart from position 0 and drop the old rows, or the new pages would be appended
            // after the stale ones. While a load is still running (its dialog cancelled) it does
            // nothing.
            mStartPos = 0 ;
            mDataListAll.clear();
            loadData();
        }else if (item.getItemId() == R.id.action_device) {
            Intent intent = new Intent(mContext, MtncDeviceActivity.class);
            startActivity(intent);

            getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }



        return false;
    }

    /**
     * Requests one page of faults for today's date. While full pages keep arriving, it calls
     * itself for the next page (not once the fragment is gone), and the same dialog stays up
     * until the last page or an error.
     * Sorting and filtering run only once all pages are in.
     */
    public void loadData(){
        // The dialog is created once and reused, so each page in a chain calls show() on the same
        // dialog that is already showing.
        if(waitDlg == null){
            waitDlg = new ProgressDialog(mContext);
            waitDlg.setTitle("请稍候");
            waitDlg.setMessage("正在加载故障列表..");
        }
        waitDlg.show();
        mLoading = true;
        //组装参数

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");// 设置日期格式

        RequestParams params = new RequestParams();
        params.put("cmd", "7A");
        // Always asks for today's date, formatted as yyyy-MM-dd.
        params.put("date",df.format(new Date()));
        params.put("startpos", "" + mStartPos);  //发送列表起始位置
        params.put("requestnum","" + DATA_REQUEST_NUM);  //每次请求的数量


        CommonOkHttpClient.get(params, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj, Object userData) {
                Log.d("GSETAG", "onSuccess: responseObj="+ responseObj);
                mLoading = false;

                // Parses the page and appends its rows to mDataListAll; the returned GseException
                // is not thrown but carries the error code, the page's row count and the id used
                // for the next start position.
                GseException gseException = FaultInfo.jsonToArray((String) responseObj, mDataListAll);
                if (gseException.getEcode() ==  0 ) {
                    // For example, with 10 per page, a page of 10 rows leads to another request
                    // and a page of 4 ends the chain; a final page of 0 rows also ends it.
                    if (gseException.getListsize() < DATA_REQUEST_NUM) { //完成了所有的数据请求
                        waitDlg.dismiss();
                        FaultInfo.sortList(mDataListAll);
                        doFilter();
                        mAdapter.notifyDataSetChanged();
                    }else if (getActivity() != null) { //还有数据，继续请求
                        // The next page starts one past the id the server reported, e.g. 58 after
                        // 57, not at mStartPos plus the page size; once the fragment is detached
                        // the chain stops here instead.
                        mStartPos = gseException.getnMaxid() + 1;
                        loadData();
                    }
                }else { //请求返回错误
                    // An error mid-chain still shows the rows from earlier pages, sorted and
                    // filtered, and the message is toasted only when the filter leaves nothing to
                    // show.
                    waitDlg.dismiss();
                    FaultInfo.sortList(mDataListAll);
                    doFilter();
                    mAdapter.notifyDataSetChanged();
                    if (mDataList.size() == 0) {
                        Toast.makeText(mContext, gseException.getEmsg(), Toast.LENGTH_SHORT).show();
                    }
                }

            }

            @Override
            public void onFailure(Object reasonObj,Object userData) {
                // The rows already in mDataList are left as they were; nothing is sorted or
                // refiltered on failure.
                mLoading = false;
                waitDlg.dismiss();
                Toast.makeText(mContext,"请求失败",Toast.LENGTH_SHORT).show();
                mAdapter.notifyDataSetChanged();
            }
        });

    }

    //按照过滤条件过滤列表
    protected void doFilter(){
        // Cleared in place because the adapter keeps a reference to this list.
        mDataList.clear();
        for (FaultInfo faultInfo : mDataListAll) {
            if (nFilterType == -1 || nFilterType == faultInfo.nRelieve ){
                mDataList.add(faultInfo);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The index is into the filtered list, which is what the adapter shows.
        nCurrentItemIndex = position;
        FaultInfo faultInfo = mDataList.get(position);
        Intent intent = new Intent(mContext, FaultDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("FAULT_INFO_OBJ", faultInfo);
        intent.putExtras(bundle);
        startActivityForResult(intent, FaultDetailActivity.REQUEST_CODE);

        getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == FaultDetailActivity.REQUEST_CODE && resultCode ==  Activity.RESULT_OK  ) {

            // Only the in-memory row changes; it stays in the current filtered list until the next
            // doFilter, for example on the next tab selection.
            mDataList.get(nCurrentItemIndex).nRelieve = 1;
            mAdapter.notifyDataSetChanged();

        }
    }
}
