/*
 * Builds and runs a right-side filter panel of checkboxes, one per flight site, grouped under
 * organisation headings. initOrg must run once after the view exists; it builds the grid and ties
 * each SiteInfo to its CheckBox. setData then checks the boxes named in a '*'-separated site
 * string and starts listening for changes. While the user toggles boxes, onCheckedChanged caps the
 * checked count at MAX_FAV_SITE_COUNT and rewrites the followed-sites label. The OK button turns
 * the checked boxes back into a '*'-separated string for the registered listener, while Cancel
 * only notifies it.
 */
package com.nortaria.client.comm;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.client.cgo.R;

import java.util.List;

public class FlightRightNavFragment extends Fragment
        implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener{
    private static final String TAG = "GSETAG";

    /**
     * Root view kept from onCreateView; initOrg looks up the site table and the label in it, so
     * initOrg needs onCreateView to have run first.
     */
    private View mView;
    /**
     * Set in onAttach and used to create every dynamic view and the toast.
     */
    private Context mContext;

    /**
     * Set only through setOnFragmentListener; both buttons call it without a null check, so it
     * must be set before either is clicked.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Looked up in initOrg and rewritten by setData and onCheckedChanged to list the checked
     * sites.
     */
    private TextView mFavItems;

    /**
     * Stays null until initOrg; once set, later initOrg calls do nothing and OK clicks are
     * handled, while before that OK returns early.
     */
    private List<OrgInfo> mOrgList = null;

    /**
     * Each selected site followed by '*', e.g. "A*C*", or empty when none is selected; setData
     * reads the same format back.
     */
    public String strSiteParam = "";

    /**
     * onRightNavNeg is fired by Cancel, onRightNavPos by OK with the built site string.
     */
    public interface OnFragmentInteractionListener {
        void onRightNavNeg();
        void onRightNavPos(String strParam);
    }

    public static FlightRightNavFragment newInstance() {
        return new FlightRightNavFragment();
    }

    public FlightRightNavFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_flight_right_nav, container, false);

        View btn;

        btn = v.findViewById(R.id.BTN_FILTER_CANCEL);
        btn.setOnClickListener(this);

        btn = v.findViewById(R.id.BTN_FILTER_OK);
        btn.setOnClickListener(this);

        mView = v;
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void setOnFragmentListener(OnFragmentInteractionListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        if( v.getId() == R.id.BTN_FILTER_CANCEL){
            mListener.onRightNavNeg();
        }
        else if( v.getId() == R.id.BTN_FILTER_OK){
            if( mOrgList == null) return;

            // Rebuilt from scratch on every OK so it reflects only the boxes checked at that
            // moment.
            strSiteParam = "";

            for( int i = 0; i < mOrgList.size(); i ++){
                OrgInfo o_info = mOrgList.get(i);

                for( int j = 0; j < o_info.mSiteList.size(); j ++){
                    SiteInfo s_info = o_info.mSiteList.get(j);
                    // Skips sites that have no CheckBox attached.
                    if( s_info.mCheckBox == null) continue;
                    if( s_info.mCheckBox.isChecked()){
                        // Sites are visited in list order and each keeps a trailing '*': checking
                        // A and C gives "A*C*"; nothing checked gives "".
                        strSiteParam = strSiteParam + s_info.strFlightSite + "*";
                    }
                }
            }

            mListener.onRightNavPos(strSiteParam);
        }
    }

    /**
     * Enforced in onCheckedChanged when a box is newly checked.
     */
    public final static int MAX_FAV_SITE_COUNT = 30;

    /**
     * Running count of checked boxes, reset and recounted by setData and stepped up or down by
     * onCheckedChanged.
     */
    private int nCurFavCount = 0;

    /**
     * Needs the view created and the fragment attached, because it reads mView, mContext and
     * getActivity; it keeps the given list itself rather than a copy.
     */
    public void initOrg(List<OrgInfo> OrgList){
        if( mOrgList == null) {
            mOrgList = OrgList;
            // Headings, divider lines and rows are appended to this layout in list order.
            LinearLayout table = (LinearLayout)mView.findViewById(R.id.LAYOUT_SITE_SELECTION_TABLE );

            mFavItems = (TextView)mView.findViewById(R.id.TEXT_FAVI_TEMS);

            int color_organ = Color.parseColor("#000000");
            int color_line = Color.parseColor("#555555");

            int screenWidth = getActivity().getResources().getDisplayMetrics().widthPixels;

            for( int i = 0; i < mOrgList.size(); i ++){
                OrgInfo organ = mOrgList.get(i);
                TextView text_organ = new TextView(mContext);
                text_organ.setTextColor(color_organ);
                text_organ.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                text_organ.setText(organ.strOrganName);
                LinearLayout.LayoutParams organ_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                organ_params.setMargins(5, 10, 5, 5);  //4个参数按顺序分别是左上右下

                text_organ.setLayoutParams(organ_params);
                text_organ.setGravity(Gravity.LEFT);
                table.addView(text_organ);

                // A full-width view one pixel high with a grey background serves as the divider
                // under each organisation name.
                TextView line_organ = new TextView(mContext);
                LinearLayout.LayoutParams line_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                line_organ.setLayoutParams(line_params);
                line_organ.setBackgroundColor(color_line);
                table.addView(line_organ);

                // 每行3个机位
                int row_count = (organ.mSiteList.size()+2)/3;

                int site_index = 0;

                // The row count rounds up: 7 sites give (7+2)/3 = 3 rows, the last holding one
                // real box and two placeholders; 0 sites give 0 rows, leaving only the heading and
                // divider.
                for( int j = 0; j < row_count; j ++){
                    LinearLayout.LayoutParams hor_params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

                    LinearLayout row = new LinearLayout(mContext);
                    row.setLayoutParams(hor_params);
                    row.setOrientation(LinearLayout.HORIZONTAL);

                    table.addView(row);

                    // Weight 1.0 on each of the three boxes makes them split the row width
                    // equally, which is why short rows are padded.
                    LinearLayout.LayoutParams site_params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            1.0f
                    );

                    // Keeps the last real site's text of this row, which the placeholders reuse.
                    String strSite = "";
                    for( int k = 0; k < 3; k ++){
                        if( site_index < organ.mSiteList.size()){
                            SiteInfo site = organ.mSiteList.get(site_index);
                            CheckBox check_site = new CheckBox(mContext);
                            check_site.setLayoutParams(site_params);
                            check_site.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10 );
                            check_site.setTextColor(color_organ);
                            strSite = site.strFlightSite;
                            check_site.setText(strSite);
                            row.addView(check_site);
                            // This link is what setData, onCheckedChanged and onClick later read;
                            // placeholders get no such link and no listener.
                            site.mCheckBox = check_site;
                            site_index ++;
                        }
                        else{
                            // 不可见的占位项，保持每行宽度对齐
                            CheckBox check_site = new CheckBox(mContext);
                            check_site.setLayoutParams(site_params);
                            check_site.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10 );

                            check_site.setText(strSite);
                            // INVISIBLE still takes its weighted share of the row, unlike GONE.
                            check_site.setVisibility(View.INVISIBLE);
                            row.addView(check_site);
                        }
                    }
                }
            }
        }
    }

    /**
     * Must follow initOrg, since it walks mOrgList and each site's mCheckBox.
     */
    public void setData(String strSites){
        strSiteParam = strSites;
        nCurFavCount = 0;

        // The leading '*' puts a '*' on both sides of every name: "A*C*" becomes "*A*C*", which
        // contains "*A*" and "*C*" but not "*A1*", so one name never matches inside another.
        String key_str = "*"+strSiteParam;

        String strSite = "";
        int nChecked = 0;

        for( int i = 0; i < mOrgList.size(); i ++) {
            OrgInfo organ = mOrgList.get(i);

            for( int j = 0; j < organ.mSiteList.size(); j ++) {
                SiteInfo site = organ.mSiteList.get(j);
                if( key_str.contains("*"+site.strFlightSite+"*")){
                    site.mCheckBox.setChecked(true);
                    if( nChecked == 0) {
                        strSite = site.strFlightSite;
                    }
                    else{
                        strSite = strSite + ", " +site.strFlightSite;
                    }
                    nChecked ++;
                }
                else{
                    site.mCheckBox.setChecked(false);
                }
                // The listener is attached only after the box's state is set, so on the first call
                // these setChecked calls do not reach onCheckedChanged.
                site.mCheckBox.setOnCheckedChangeListener(this);
            }
        }

        // Shows the no-sites text when nothing matched, otherwise the prefix followed by the
        // comma-separated names.
        if( strSite.equals("")){
            mFavItems.setText("暂未关注机位");
        }
        else{
            mFavItems.setText("已关注：" + strSite);
        }

        // Overwrites the count with the matches found, so any listener changes during the loop do
        // not carry over; "A*C*" leaves it at 2.
        nCurFavCount = nChecked;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // At the cap a new check is undone with a toast; unchecking is always allowed.
        if( nCurFavCount >= MAX_FAV_SITE_COUNT && isChecked){
            buttonView.setChecked(false);
            Toast.makeText(mContext, "关注个数最多不能超过30个", Toast.LENGTH_SHORT).show();
            return;
        }
        else if( isChecked){
            nCurFavCount ++;
        }
        else{
            nCurFavCount --;
        }

        // The label is rebuilt by rescanning every box in list order rather than being patched.
        String strSite = "";
        int nChecked = 0;

        for( int i = 0; i < mOrgList.size(); i ++) {
            OrgInfo organ = mOrgList.get(i);

            for( int j = 0; j < organ.mSiteList.size(); j ++) {
                SiteInfo site = organ.mSiteList.get(j);
                if( site.mCheckBox.isChecked()){
                    if( nChecked == 0) {
                        strSite = site.strFlightSite;
                    }
                    else{
                        strSite = strSite + ", " +site.strFlightSite;
                    }
                    nChecked ++;
                }
            }
        }

        if( strSite.equals("")){
            mFavItems.setText("暂未关注机位");
        }
        else{
            mFavItems.setText("已关注：" + strSite);
        }
    }
}
