/*
 * Shows a list of named counts as a pie chart with a list beneath it. loadData clears the shared
 * mDataList and requests chart data. On success it parses the reply into that list and calls
 * loadDataToChart, which builds the pie from a sorted copy. The view, chart, list adapter and
 * progress dialog are built once in onCreateView and then reused. onAttach must run first, since
 * mContext feeds the adapter and dialog. loadData needs onCreateView done, because it uses waitDlg
 * and mAdapter.
 */
package com.nortaria.client.chrt;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.PercentFormatter;
import com.nortaria.client.cgo.R;
import com.nortaria.client.main.GseStatic;
import com.nortaria.client.okhttp.Cmd;
import com.nortaria.client.okhttp.CommonOkHttpClient;
import com.nortaria.client.okhttp.DisposeDataListener;
import com.nortaria.client.okhttp.RequestParams;
import com.nortaria.client.util.HeightListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/*
    饼状图 Fragment
 */
public class ChartFragment extends Fragment {

    private static final String TAG = "GSETAG";

    /**
     * Set in onAttach and used for the adapter, the progress dialog and the failure Toast.
     */
    protected Context mContext;

    /**
     * Kept across onCreateView calls, so the view and its widgets are built only once per fragment
     * instance.
     */
    protected View mFragmentView = null;
    protected PieChart mChart;

    protected HeightListView mListView;
    protected boolean isInitialLoaded = false;

    protected ProgressDialog    waitDlg = null;
    /**
     * The same list object is shared with mAdapter, so filling or clearing it changes the list
     * once the adapter is notified.
     */
    protected List<ChartElem> mDataList;
    protected ChartListAdapter  mAdapter;

    public ChartFragment() {
        mDataList = new ArrayList<ChartElem>();
        mAdapter = null;
    }

    /**
     * Sorts in descending nValue order: compare(5, 9) gives 9 - 5 = 4, so 9 comes before 5.
     */
    private Comparator<ChartElem> ChartItemComparator = new Comparator<ChartElem>() {
        public int compare(ChartElem m1, ChartElem m2) {
            return m2.nValue - m1.nValue;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (null == mFragmentView) {
            mFragmentView = inflater.inflate(R.layout.fragment_flight_chart, container, false);

            mChart = (PieChart) mFragmentView.findViewById(R.id.PIECHART_FLIGHT);

            mChart.setUsePercentValues(true);
            mChart.setHoleColorTransparent(false);
            mChart.setHoleRadius(40f);
            mChart.setDescription("");
            mChart.setDrawCenterText(true);
            mChart.setDrawHoleEnabled(true);
            mChart.setRotationAngle(0);
            // enable rotation of the chart by touch
            mChart.setRotationEnabled(true);
            mChart.setTouchEnabled(true);
            mChart.setCenterText("");

            mListView = (HeightListView) mFragmentView.findViewById(R.id.LISTVIEW_CHART_DATA);

            mAdapter = new ChartListAdapter(mContext, mDataList);
            mListView.setAdapter(mAdapter);

            waitDlg = new ProgressDialog(mContext);
            waitDlg.setTitle("请稍候");

        } else {
            // 已经创建了 直接加载
            ViewGroup parent = (ViewGroup) mFragmentView.getParent();
            if (parent != null) {
                parent.removeView(mFragmentView);
            }
        }

        return mFragmentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    // 更新饼状图
    public void loadDataToChart(String title) {
        // The list is refreshed from mDataList in its own order, while the pie uses a sorted copy.
        // Entry x-indices must match the positions in xVals, so both lists are filled together.
        mAdapter.notifyDataSetChanged();

        ArrayList<Entry> yVals = new ArrayList<Entry>();
        ArrayList<String> xVals = new ArrayList<String>();

        // Sorting a copy leaves mDataList, and so the list rows, in server order.
        List<ChartElem> tempArr = new ArrayList<ChartElem>();
        tempArr.addAll(mDataList);
        Collections.sort(tempArr, ChartItemComparator);

        {
            int front = 0;
            int back = tempArr.size() - 1;
            int index = 0;
            // Alternates largest and smallest values. Sorted values 9,7,4,2,1 become slices
            // 9,1,7,2,4 at indices 0 to 4. With an odd count the loop stops at front == back, and
            // that middle item is added below. An empty list gives back = -1, so no entries are
            // added.
            while (front < back) {
                yVals.add(new Entry(tempArr.get(front).nValue, index));
                xVals.add(tempArr.get(front).strKey);
                ++front;
                yVals.add(new Entry(tempArr.get(back).nValue, index + 1));
                xVals.add(tempArr.get(back).strKey);
                --back;
                index += 2;
            }

            if (front == back) {
                yVals.add(new Entry(tempArr.get(front).nValue, index));
                xVals.add(tempArr.get(front).strKey);
            }
        }

        // Three template palettes and holo blue are joined into one list of slice colours, in this
        // order.
        ArrayList<Integer> colors = new ArrayList<Integer>();


        for (int c : ColorTemplate.VORDIPLOM_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.JOYFUL_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.COLORFUL_COLORS)
            colors.add(c);

        colors.add(ColorTemplate.getHoloBlue());

        PieDataSet dataSet = new PieDataSet(yVals, "");
        dataSet.setSliceSpace(3f);
        dataSet.setColors(colors);
        dataSet.setDrawValues(true);

        PieData data = new PieData(xVals, dataSet);
        // With setUsePercentValues(true), each slice shows its share of the total. For example,
        // values 3 and 1 are drawn as 75% and 25%.
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(10f);
        data.setValueTextColor(Color.DKGRAY);

        mChart.setData(data);

        // undo all highlights
        mChart.highlightValues(null);

        mChart.setCenterText(title);

        // Forces a redraw, so the new data and centre text appear.
        mChart.invalidate();
    }

    /**
     * chartType is sent as a string. logoTitle is passed as the request hint and comes back in
     * onSuccess, where it becomes the pie's centre text.
     */
    public void loadData(int chartType, final String logoTitle) {

        waitDlg.setMessage("正在加载..");
        waitDlg.show();
        // Cleared before the request is sent, and the list told, so a failed request leaves it
        // empty; loadDataToChart notifies again on success.
        mDataList.clear();
        mAdapter.notifyDataSetChanged();

        RequestParams params = new RequestParams();
        // The command, operator number and chart type go to CommonOkHttpClient.get as request
        // parameters.
        params.put("cmd", Cmd.STR_CMD_GETCHARTDATA);
        params.put("operatorno", GseStatic.operatorno);
        params.put("charttype", "" + chartType);
        CommonOkHttpClient.get(params, new DisposeDataListener(){
            @Override
            public void onSuccess(Object responseObj, Object hint) {
                // The dialog is dismissed first, then the reply is parsed into the shared
                // mDataList and drawn.
                waitDlg.dismiss();
                ChartElem.jsonToArray((String)responseObj, mDataList);
                loadDataToChart((String)hint);
            }
            @Override
            public void onFailure(Object reasonObj, Object hint) {
                waitDlg.dismiss();
                // On failure the list stays empty from the earlier clear, and the chart keeps its
                // previous data.
                Toast.makeText(mContext, "加载失败", Toast.LENGTH_SHORT).show();
            }

        }, logoTitle);

    }

}
