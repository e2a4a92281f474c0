/*
 * Shows the repair history of one fault as a list that loads in pages of five. Each request with
 * command "81" sends the event ID and a cursor, nMaxSuppID, which starts at 0 and after each page
 * becomes one past the highest record ID seen. New records are appended to the list shared with
 * SupHistListAdapter. One button below the list both asks for the next page and shows whether a
 * page is loading, more remain, none remain or the load failed.
 */
package com.nortaria.client.mtnc;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.nortaria.client.cgo.R;
import com.nortaria.client.okhttp.CommonOkHttpClient;
import com.nortaria.client.okhttp.DisposeDataListener;
import com.nortaria.client.okhttp.RequestParams;

import java.util.ArrayList;
import java.util.List;

public class FaultHistoryFragment extends Fragment implements View.OnClickListener{

    private static final int COUNT_PER_PAGE = 5;
    private static final String TAG = "GSETAG";
    /**
     * Cursor sent as maxid; it is 0 before the first page, so the first request starts from the
     * beginning.
     */
    private int nMaxSuppID = 0;
    private FaultInfo mFaultInfo;
    private ListView mListView;
    private Button mBtnLoadMore;
    private SupHistListAdapter mAdapter;
    private List<SupHistInfo> mListData;
    private Handler mHandler = new Handler();
    protected Context mContext;



    public FaultHistoryFragment() {
    }

     public static FaultHistoryFragment newInstance() {
        FaultHistoryFragment fragment = new FaultHistoryFragment();
        return fragment;
   }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle icicle) {
        View rootView = inflater.inflate(R.layout.fragment_fault_history, container, false);

        mListView = (ListView)rootView.findViewById(R.id.LISTVIEW_MAIN);
        mBtnLoadMore = (Button)rootView.findViewById(R.id.BTN_LOAD_MORE);
        mBtnLoadMore.setOnClickListener(this);
        mFaultInfo = (FaultInfo)getActivity().getIntent().getSerializableExtra("FAULT_INFO_OBJ");

        // The adapter keeps this same list, so appending to it and then calling
        // notifyDataSetChanged is how new pages appear.
        mListData = new ArrayList<SupHistInfo>();
        mAdapter = new SupHistListAdapter(mContext, mListData);
        mListView.setAdapter(mAdapter);
        // Posting defers the first load until onCreateView has returned.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        });

        return rootView;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.BTN_LOAD_MORE){
            loadData();
        }
    }



    public void loadData(){
        RequestParams params = new RequestParams();
        params.put("cmd", "81");
        params.put("eventid", mFaultInfo.strEventID);
        params.put("maxid", ""+nMaxSuppID);
        params.put("num", ""+COUNT_PER_PAGE);

        // The button doubles as the status line: loading, more, no more, or failed. It takes no
        // tap while a page is loading, so the same page is not asked for twice.
        mBtnLoadMore.setText(R.string.solu_list_loading);
        mBtnLoadMore.setEnabled(false);
        CommonOkHttpClient.get(params, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj, Object tag) {
                mBtnLoadMore.setEnabled(true);
                List<SupHistInfo> listData = new ArrayList<SupHistInfo>();
                SupHistInfo.jsonToArray((String)responseObj, listData);
                // An empty page and a short page both show the no-more text; the button stays
                // enabled, so another tap sends the same cursor again.
                if ( listData.size() == 0 ){
                    mBtnLoadMore.setText(R.string.solu_list_loadnomore);
                }else{
                    if(listData.size() < COUNT_PER_PAGE){             //加载全部完成
                        mBtnLoadMore.setText(R.string.solu_list_loadnomore);
                    }else{
                        mBtnLoadMore.setText(R.string.solu_list_loadclickto);
                    }

                    for (int i=0; i<listData.size(); i++){
                        SupHistInfo sd = listData.get(i);
                        // Example: records with IDs 3, 7 and 5 move the cursor from 0 to 4, then
                        // to 8, and 5 leaves it at 8. It ends one past the highest ID whatever the
                        // order.
                        if(nMaxSuppID <= sd.nID){
                            nMaxSuppID = sd.nID + 1;
                        }
                        // Numbering runs on across pages: with five rows already shown, the next
                        // record becomes "#6".
                        sd.strIndex = "#"+(mListData.size()+1);
                        mListData.add(sd);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Object reasonObj, Object tag) {
                // Re-enabled on failure as well, so a tap retries with the unchanged cursor.
                mBtnLoadMore.setEnabled(true);
                mBtnLoadMore.setText(R.string.solu_list_loadfail);
            }
        });
    }

}
