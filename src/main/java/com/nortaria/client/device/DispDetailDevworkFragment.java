/*
 * Shows the work-sheet tab for one dispatched task. newInstance stores the TaskInfo in the
 * argument bundle, and onCreate reads it back. onCreateView then uses it once to fill the header
 * texts and build a six-page ViewPager, where each page pairs one bridge power item with one
 * bridge air-conditioning item. The inflated view is cached and reused on later calls. Page
 * changes update the "n/6" label and notify the selected page's fragment.
 */
package com.nortaria.client.device;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortaria.client.cgo.R;
import com.nortaria.client.dispcomm.TaskInfo;
import com.nortaria.client.util.CommonFragmentAdapter;
import com.nortaria.client.util.GseUtil;

import java.util.ArrayList;
import java.util.List;

public class DispDetailDevworkFragment extends Fragment implements ViewPager.OnPageChangeListener {

    private static final String TAG = "GSETAG";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Holds twelve item texts. Indices 0–5 go with the power titles (0–2 connect, 3–5 disconnect),
     * and 6–11 go with the air-conditioning titles (6–8 connect, 9–11 disconnect). Page p uses
     * SHTCTN[p] and SHTCTN[p+6].
     */
    private static final String[] SHTCTN = {"将供电电缆至少放出至标志线处或者全部放出，接驳前检查确认电缆插头、飞机电源插座、插钉完好。",
                                            "确保电缆与飞机外电源面板连接到位、牢靠，接通供电电门前确认收到机务人员可以供电的手势信号。",
                                            "合理摆放供电电缆，避免廊桥行走轮、车辆等碾压电缆。",
                                            "打开延时电门前确认电缆预留长度足够，监控电缆的摆放情况，避免拉拽、碾压电缆。",
                                            "确认收到机务人员可以断开电源的手势信号，确认桥载空调已经断开，风管已回收。",
                                            "拔下电缆插头猴，检查电缆插头，飞机电缆插座、插钉是否完好。",
                                            "连接前确认桥在电源已接好供电，飞机空调接口及乔爱空调风管接头完好、无异物。",
                                            "连接前确认收到机务人员可以连接的手势信号。",
                                            "连接后检查接头处连接牢靠。",
                                            "断开前确认收到机务人员可以断开的手势信号。",
                                            "拔下风管接头后，检查确认飞机空调接口及桥载空调风管完好，将飞机空调接口盖板关闭。",
                                            "风管回收时，确保留有足够的长度，避免廊桥升起时扯断风管。"};
    private Context mContext;
    /**
     * This is set only when arguments exist, yet onCreateView dereferences it without a check, so
     * the fragment has to be created through newInstance.
     */
    private TaskInfo mFlightInfo;
    /**
     * Caches the root view so that repeated onCreateView calls return the same already-populated
     * view instead of rebuilding the pages.
     */
    protected View mFragmentView = null;
    private ViewPager mViewPager;
    private TextView mTextPage;
    /**
     * Holds the six pages in display order. onPageSelected indexes this list by position and casts
     * each entry to DispDetailWorkShtFragment.
     */
    private List<Fragment> fragmentList = new ArrayList<Fragment>();

    public DispDetailDevworkFragment() {
    }

    /**
     * The TaskInfo travels as a Serializable under ARG_PARAM1, so it is restored from the
     * arguments when the system recreates the fragment.
     */
    public static DispDetailDevworkFragment newInstance(TaskInfo flightInfo) {
        DispDetailDevworkFragment fragment = new DispDetailDevworkFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, flightInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mFlightInfo = (TaskInfo) getArguments().getSerializable(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if(mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_disp_devwork, container, false);

            TextView textView = (TextView)mFragmentView.findViewById(R.id.TEXT_DEVWORK_FLIGHTNO);
            textView.setText(mFlightInfo.getFlightNo());

            TextView textPlno = (TextView)mFragmentView.findViewById(R.id.TEXT_DEVWORK_PLANENO);
            textPlno.setText(mFlightInfo.strPlaneNo);

            TextView textFsite = (TextView)mFragmentView.findViewById(R.id.TEXT_DEVWORK_FSITE);
            textFsite.setText(mFlightInfo.strFlightSite);

            TextView textDate = (TextView)mFragmentView.findViewById((R.id.TEXT_DEVWORK_DATE));
            // The date shown is the shortened arrival time (strTimeIn), not a departure time.
            textDate.setText(GseUtil.shortDate(mFlightInfo.strTimeIn));

            mViewPager = (ViewPager)mFragmentView.findViewById(R.id.VIEWPAGER_WORKSHT);
            // With a limit of 6 and only six pages, every page stays alive, so no page is
            // destroyed while swiping.
            mViewPager.setOffscreenPageLimit(6);

            //六页工作单，每页包含一条桥载电源工作项和一条桥载空调工作项
            int nCmbID = mFlightInfo.nCmbID;
            String site = mFlightInfo.strFlightSite;
            Log.d(TAG, "onCreateView: nCmbID=" + nCmbID + ", site=" + site);
            // The last argument is a serial number from 1 to 12, equal to the SHTCTN index plus
            // one. For example, the third page pairs SHTCTN[2] numbered 3 with SHTCTN[8] numbered
            // 9.
            fragmentList.add(DispDetailWorkShtFragment.newInstance(new WorkshtInfo("桥载电源连接", SHTCTN[0], nCmbID, site, 1), new WorkshtInfo("桥载空调连接", SHTCTN[6], nCmbID, site, 7)));
            fragmentList.add(DispDetailWorkShtFragment.newInstance(new WorkshtInfo("桥载电源连接", SHTCTN[1], nCmbID, site, 2), new WorkshtInfo("桥载空调连接", SHTCTN[7], nCmbID, site, 8)));
            fragmentList.add(DispDetailWorkShtFragment.newInstance(new WorkshtInfo("桥载电源连接", SHTCTN[2], nCmbID, site, 3), new WorkshtInfo("桥载空调连接", SHTCTN[8], nCmbID, site, 9)));
            fragmentList.add(DispDetailWorkShtFragment.newInstance(new WorkshtInfo("桥载电源断开", SHTCTN[3], nCmbID, site, 4), new WorkshtInfo("桥载空调断开", SHTCTN[9], nCmbID, site, 10)));
            fragmentList.add(DispDetailWorkShtFragment.newInstance(new WorkshtInfo("桥载电源断开", SHTCTN[4], nCmbID, site, 5), new WorkshtInfo("桥载空调断开", SHTCTN[10], nCmbID, site, 11)));
            fragmentList.add(DispDetailWorkShtFragment.newInstance(new WorkshtInfo("桥载电源断开", SHTCTN[5], nCmbID, site, 6), new WorkshtInfo("桥载空调断开", SHTCTN[11], nCmbID, site, 12)));
            CommonFragmentAdapter myAdapter = new CommonFragmentAdapter(getActivity().getSupportFragmentManager(), fragmentList);
            mViewPager.setAdapter(myAdapter);
            mViewPager.addOnPageChangeListener(this);

            mTextPage = (TextView)mFragmentView.findViewById(R.id.TEXT_PAGE);

            // The dialog is a static field shared by the page fragments and is replaced each time
            // the view is built. It needs mContext, which onAttach sets before onCreateView runs.
            DispDetailWorkShtFragment.waitDlg = new ProgressDialog(this.mContext);
            DispDetailWorkShtFragment.waitDlg.setTitle("请稍候");

        } else {
            // A View can have only one parent, so the cached view must be removed from its old
            // container before it is returned. Otherwise adding it again throws an
            // IllegalStateException.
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
        // Keeps the context for building the shared progress dialog in onCreateView.
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * The position is zero-based, so selecting position 2 shows "3/6". The denominator is fixed at
     * six to match the pages built in onCreateView.
     */
    @Override
    public void onPageSelected(int position) {
        //更换页码显示
        mTextPage.setText((position+1) + "/6");

        // Tells the newly visible page that it is now selected.
        DispDetailWorkShtFragment fragment = (DispDetailWorkShtFragment)fragmentList.get(position);
        fragment.setFragementSelected();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
