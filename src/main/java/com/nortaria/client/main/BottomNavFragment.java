/*
 * Bottom navigation bar with four tabs. The main tab's icons and label come from the arguments
 * given to newInstance, and the other tabs' come from resources. Each tab is a NavItemHolder bound
 * to views in one inflated layout. A click deactivates the current holder, activates the clicked
 * one and reports its index, 0 to 3, to the host context, which must implement
 * OnNavSelectedListener. mSelNav tracks the one active tab and starts at the main tab once
 * onCreateView has run.
 */
package com.nortaria.client.main;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortaria.client.cgo.R;

public class BottomNavFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "GSETAG";

    private static final String ARG_MAINNOR = "MainNor";
    private static final String ARG_MAINACT = "MainAct";
    private static final String ARG_MAINTXT = "MAINTXT";
    private static final String ARG_NAVELEMS = "NAVELEMS";
    private Context mContext;

    private Handler mHandler = new Handler();

    private OnNavSelectedListener mNavSelectedListener;

    private int nResMainNor;
    private int nResMainAct;

    private String mMainText;

    private NavItemHolder mNavMain;
    private NavItemHolder mNavFlig;
    private NavItemHolder mNavMess;
    private NavItemHolder mNavPers;

    private NavItemHolder mSelNav = null;

    public interface OnNavSelectedListener {
        void onNavSelectedChange(int index);
    }

    public BottomNavFragment() {
        // Required empty public constructor
    }

    /**
     * mainNor and mainAct are drawable ids for the main tab's normal and active icons. They are
     * stored in the arguments bundle, so they survive the fragment being recreated.
     */
    public static BottomNavFragment newInstance(int mainNor, int mainAct, String mainText) {
        BottomNavFragment fragment = new BottomNavFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MAINNOR, mainNor);
        args.putInt(ARG_MAINACT, mainAct);
        args.putString(ARG_MAINTXT, mainText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;

        // The cast throws ClassCastException when the host does not implement
        // OnNavSelectedListener.
        mNavSelectedListener = (OnNavSelectedListener)context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.layout_nav_bottom, container, false);
        // This requires the fragment to have been created through newInstance; without arguments b
        // is null.
        Bundle b = getArguments();

        int mainNor = b.getInt(ARG_MAINNOR);
        int mainAct = b.getInt(ARG_MAINACT);
        String mainText = b.getString(ARG_MAINTXT);

        Resources res = mContext.getResources();
        String fligTxt = res.getString(R.string.sys_fragment_title_flig);
        String messTxt = res.getString(R.string.sys_fragment_title_mess);
        String persTxt = res.getString(R.string.sys_fragment_title_pers);

        mNavMain = new NavItemHolder(view,mainText, R.id.LAYOUT_SYSNAV_MAIN, R.id.IMG_SYSNAV_MAIN, R.id.TEXT_SYSNAV_MAIN,mainNor,mainAct, this);
        mNavFlig = new NavItemHolder(view,fligTxt,R.id.LAYOUT_SYSNAV_FLIG, R.id.IMG_SYSNAV_FLIG, R.id.TEXT_SYSNAV_FLIG,R.drawable.ic_nav_flig_normal,R.drawable.ic_nav_flig_active, this);
        mNavMess = new NavItemHolder(view,messTxt,R.id.LAYOUT_SYSNAV_MESS, R.id.IMG_SYSNAV_MESS, R.id.TEXT_SYSNAV_MESS,R.drawable.ic_nav_mess_normal,R.drawable.ic_nav_mess_active, this);
        mNavPers = new NavItemHolder(view,persTxt,R.id.LAYOUT_SYSNAV_PERS, R.id.IMG_SYSNAV_PERS, R.id.TEXT_SYSNAV_PERS,R.drawable.ic_nav_pers_normal,R.drawable.ic_nav_pers_active, this);

        // The main tab starts active, and the listener is not called for this initial state.
        mNavMain.setActive(true);
        mSelNav = mNavMain;

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void setMsgUnread(boolean isunread){
        mNavMess.setMsgUnread(isunread);
    }

    @Override
    public void onClick(View v) {
        if(null != mSelNav){
            // Clicking the tab that is already active does nothing and sends no callback.
            if(v.getId() == mSelNav.getId())
                return;
            else{
                mSelNav.setActive(false);
            }
        }

        int index = 0;

        switch (v.getId()){
            case R.id.LAYOUT_SYSNAV_MAIN:
                mSelNav = mNavMain;
                mSelNav.setActive(true);
                index = 0;
                break;

            case R.id.LAYOUT_SYSNAV_FLIG:
                mSelNav = mNavFlig;
                mSelNav.setActive(true);
                index = 1;
                break;

            case R.id.LAYOUT_SYSNAV_MESS:
                mSelNav = mNavMess;
                // Opening the messages tab clears its unread dot.
                setMsgUnread(false);
                mSelNav.setActive(true);
                index = 2;
                break;

            case R.id.LAYOUT_SYSNAV_PERS:
                mSelNav = mNavPers;
                mSelNav.setActive(true);
                index = 3;
                break;

        }

        mNavSelectedListener.onNavSelectedChange(index);
    }

    /**
     * This is an inner class of the fragment, and setActive reads the fragment's mContext for its
     * colors.
     */
    public class NavItemHolder{
        private LinearLayout mLayout;
        private ImageView mImage;
        private TextView mText;
        private TextView mRedDot;

        private int mResLayout;
        private int mResNormal;
        private int mResActive;
        public boolean isActive = false;

        public NavItemHolder(View parent, String navtext, int reslayout,int resimg,int restext,int resnor,int resact,View.OnClickListener clk)
        {
            mLayout = (LinearLayout)parent.findViewById(reslayout);
            mImage = (ImageView)parent.findViewById(resimg);
            mText = (TextView)parent.findViewById(restext);
            // The dot is found by one id that all four holders share, and it stays hidden until
            // setMsgUnread(true) is called.
            mRedDot = (TextView)parent.findViewById(R.id.TEXT_SYSNAV_UNREAD_DOT);
            mRedDot.setVisibility(View.INVISIBLE);

            mLayout.setOnClickListener(clk);

            mResLayout = reslayout;
            mResNormal = resnor;
            mResActive = resact;

            mImage.setImageResource(mResNormal);
            mText.setText(navtext);
        }


        public void setMsgUnread(boolean isUnread){
            mRedDot.setVisibility(isUnread?View.VISIBLE:View.INVISIBLE);
        }


        public void setText(String text)
        {
            mText.setText(text);
        }

        /**
         * Returns the layout id, which onClick compares with the clicked view's id because the
         * click listener is attached to that layout.
         */
        public int getId()
        {
            return mResLayout;
        }

        public void setActive(boolean actived)
        {
            isActive = actived;
            // The colors are looked up on every call through the Resources getColor(int) overload,
            // which takes no theme.
            int normalColor = mContext.getResources().getColor(R.color.colorNavNormal);
            int activeColor = mContext.getResources().getColor(R.color.colorNavActive);

            mImage.setImageResource(isActive?mResActive:mResNormal);
            mText.setTextColor(isActive?activeColor:normalColor);
        }
    }
}
