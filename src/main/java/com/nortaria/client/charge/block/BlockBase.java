/*
 * Serves as the base for the charge-entry blocks of a fragment: it wires EditText fields to
 * pick-list, date and time dialogs, reads radio-group choices as indexes, and checks start and end
 * times. It also posts each record in mBlockFlschgList to the server. Call initView after
 * construction; it stores the sign type and registers a one-shot layout pass that hides short
 * masked sections and makes taller masks swallow touches. uploadData counts in-flight requests
 * with a semaphore, so its listener runs once, after the last response arrives.
 */
package com.nortaria.client.charge.block;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.nortaria.client.cgo.R;
import com.nortaria.client.charge.FlschgInfo;
import com.nortaria.client.main.GseStatic;
import com.nortaria.client.okhttp.Cmd;
import com.nortaria.client.okhttp.CommonOkHttpClient;
import com.nortaria.client.okhttp.DisposeDataListener;
import com.nortaria.client.okhttp.RequestParams;
import com.nortaria.client.util.GseUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;

public class BlockBase {
    protected static final String TAG = "GSETAG";
    /**
     * Not read anywhere in this class; setScroll takes its target as a parameter instead.
     */
    protected View mScroToView = null;

    public static final int SIGNTYPE_SIGN = 0;
    public static final int SIGNTYPE_SAVE = 1;
    /**
     * Sign type that forbids the shift handover: initView hides the save button when it is passed.
     */
    public static final int SIGNTYPE_NULL = 2;  // 不能进行交接班操作

    public static final int FSITE_CHGTYPE_FMC = 0;
    public static final int FSITE_CHGTYPE_TPT = 1;
    public static final int FSITE_CHGTYPE_ARS = 2;
    public static final int FSITE_CHGTYPE_LWB = 3;
    public static final int FSITE_CHGTYPE_DPC = 4;
    public static final int FSITE_CHGTYPE_WST = 5;
    public static final int FSITE_CHGTYPE_SGT = 6;
    public static final int FSITE_CHGTYPE_TLL = 7;
    public static final int FSITE_CHGTYPE_PGB = 8;
    public static final int FSITE_CHGTYPE_JKS = 9;
    public static final int FSITE_CHGTYPE_EGT = 10;
    public static final int FSITE_CHGTYPE_BTC = 11;
    public static final int FSITE_CHGTYPE_CCH = 12;
    public static final int FSITE_CHGTYPE_NCA = 13;
    public static final int FSITE_CHGTYPE_SAC = 14;
    public static final int FSITE_CHGTYPE_LFS = 15;
    public static final int FSITE_CHGTYPE_LDB = 21;
    public static final int FSITE_CHGTYPE_GPU = 22;
    public static final int FSITE_CHGTYPE_ACU = 23;
    public static final int FSITE_CHGTYPE_DIU = 24;
    public static final int FSITE_CHGTYPE_MDL = 25;
    public static final int FSITE_CHGTYPE_CYB = 26;
    public static final int FSITE_CHGTYPE_OGT = 27;
    public static final int FSITE_CHGTYPE_TLS = 28;
    public static final int FSITE_CHGTYPE_PSS = 29;
    public static final int FSITE_CHGTYPE_PST = 30;
    public static final int FSITE_CHGTYPE_GPS = 31;
    public static final int FSITE_CHGTYPE_PSF = 32;
    public static final int FSITE_CHGTYPE_PIL = 51;
    public static final int FSITE_CHGTYPE_PSN = 53;
    public static final int FSITE_CHGTYPE_ACF = 54;
    public static final int FSITE_CHGTYPE_SKW = 55;
    public static final int FSITE_CHGTYPE_MGT = 56;

    public static final int FSITE_CHGTYPE_PGS = 20;
    public static final int FSITE_CHGTYPE_CCG = 40;
    public static final int FSITE_CHGTYPE_CHC = 41;
    public static final int FSITE_CHGTYPE_SCG = 42;
    public static final int FSITE_CHGTYPE_OCM = 43;
    public static final int FSITE_CHGTYPE_TWC = 44;
    public static final int FSITE_CHGTYPE_GGT = 45;
    public static final int FSITE_CHGTYPE_CCC = 46;

    public static final int FSITE_CHGTYPE_DIL = 50;

    public static final int FSITE_CHGTYPE_HJL = 52;


    /**
     * Each array's position matters: getRdCntFmc and the other radio readers return the index of
     * the checked id here, so button 0..3 maps to result 0..3.
     */
    protected static final int[] fmcids = {R.id.RADIO_BTN_FMC_0, R.id.RADIO_BTN_FMC_1, R.id.RADIO_BTN_FMC_2, R.id.RADIO_BTN_FMC_3};
    protected static final int[] tptids = {R.id.RADIO_BTN_TPT_0, R.id.RADIO_BTN_TPT_1, R.id.RADIO_BTN_TPT_2, R.id.RADIO_BTN_TPT_3};

    protected Context mContext;
    protected View mFragView;
    /**
     * Defaults to SIGNTYPE_SAVE until initView overwrites it; getSignType returns the stored
     * value.
     */
    protected int nSigntype = SIGNTYPE_SAVE;
    public int nCmbID;
    public String strArrvTime;
    public String strLeavTime;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds this block. uploadData uses it for the empty-list callback.
     */
    protected Handler mHandler = new Handler();
    /**
     * Guards initMaskView so its mask pass runs only once, even though the layout listener stays
     * registered and fires on every later layout.
     */
    protected boolean isHeighted = false;
    /**
     * Never touched in this class. Only mBlockFlschgList is uploaded and validated here.
     */
    protected List<FlschgInfo> mAllFlschgList = new ArrayList<>();
    protected List<FlschgInfo> mBlockFlschgList = new ArrayList<>();

    //网络请求相关
    public interface OnUploadFlsChgListener{
        void onUploadFlsChgFinished();
    }
    /**
     * Set by uploadData and called from every completion path. A second uploadData call before the
     * first finishes replaces it.
     */
    private OnUploadFlsChgListener mListener = null;
    private static final int MAX_SEMAPHORE_NUM = 100;
    /**
     * Starts with all 100 permits; each outstanding request holds one. Being back at 100 means no
     * request is pending.
     */
    private Semaphore mSemaphore = new Semaphore(MAX_SEMAPHORE_NUM);

    public BlockBase(Context context, View fragview){
        mContext = context;
        mFragView = fragview;
    }



    /**
     * Scrolls the main ScrollView so that the given view's top sits 10 px below the visible top. A
     * null view is ignored.
     */
    private void setScroll(View scroview){
        if (scroview == null){
            return;
        }
        ScrollView scro = (ScrollView)mFragView.findViewById(R.id.SCROLLVIEW_MAIN);
        scro.smoothScrollTo(0, scroview.getTop() - 10);
    }

    /**
     * Records the sign type before anything else so getSignType reflects it, then installs the
     * mask handling.
     */
    public void initView(int signtype) {
        nSigntype = signtype;
        FloatingActionButton fabtn = (FloatingActionButton)mFragView.findViewById(R.id.FABTN_CHARGE_SAVE);
        if (signtype == SIGNTYPE_NULL) {
            fabtn.setVisibility(View.GONE);
        }

        initMaskView();
    }
    // 布局完成后：可见蒙版的区块过矮则隐藏，否则蒙版覆盖整个区块并拦截触摸
    public void initMaskView(){
        final View scrollContent = mFragView.findViewById(R.id.LAYOUT_SCROLLCONTENT);
        ViewTreeObserver observer = scrollContent.getViewTreeObserver();
        final int[] viewRes = {
                R.id.LAYOUT_CHARGE_QWU,
                R.id.LAYOUT_CHARGE_SKW,
                R.id.LAYOUT_CHARGE_CJR,
                R.id.LAYOUT_CHARGE_KET,
                R.id.LAYOUT_CHARGE_LVF,
                R.id.LAYOUT_CHARGE_QLW,
                R.id.LAYOUT_CHARGE_CLN,
                R.id.LAYOUT_CHARGE_ICE,
                R.id.LAYOUT_CHARGE_YDC,
                R.id.LAYOUT_CHARGE_WCG
        };

        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            // Early layout passes can report zero height before the content is measured; skipping
            // them keeps isHeighted false, so a later pass still does the work.
            if (scrollContent.getHeight() == 0){
                return;
            }
            if (!isHeighted) {  // 只处理一次
                isHeighted = true;

                // 遍历蒙版组件
                for (int idres : viewRes) {
                    View v = mFragView.findViewById(idres);
                    View maskView = v.findViewById(R.id.LAYOUT_CHARGE_MASK);
                    // Only sections whose mask is showing are changed; sections with hidden masks
                    // stay interactive.
                    if (maskView.getVisibility() == View.VISIBLE){
                        int hei = v.findViewById(R.id.LAYOUT_BLOCK_CONTENT).getHeight();
                        // The content height is converted to dp for the test. For example, a block
                        // 30 dp tall is hidden completely, while a 120 dp block keeps its mask,
                        // stretched to its full pixel height.
                        if (GseUtil.px2dip(mContext, hei) > 38) {
                            maskView.setMinimumHeight(hei);
                            maskView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    // Returning true consumes every touch, so the inputs under the
                                    // stretched mask never receive taps.
                                    return true; // 则触摸事件终止。
                                }
                            });
                        }
                        else{
                            v.setVisibility(View.GONE);
                        }
                    }
                }
            }
            }
        });
    }

    public int getSignType() {
        return nSigntype;
    }

    public void setDatatoView(List<FlschgInfo> chgListAll){
    }



    /**
     * The same Calendar is handed to both EditTime and EditDate, so a time pick keeps the date
     * already chosen and a date pick keeps the chosen time.
     */
    protected void initEditDatetime(EditText date, EditText tim, String real){
        Calendar calendar = Calendar.getInstance();
        Date redate = GseUtil.getDateFromString(real);

        if (redate == null){
            // When parsing fails on a non-empty 19-character string, the time field keeps whatever
            // text it already has. Any other unparsable value clears it.
            if (!GseUtil.isEmpty(real) && real.length() == 19) {
            }
            else {
                tim.setText("");
            }
            // With no parsed value, the calendar stays at now; the time text is not filled, but
            // the picker still opens at the current time.
            initEditTime(tim, calendar, false);
        }
        else{
            calendar.setTime(redate);
            initEditTime(tim, calendar, true);
        }

        initEditDate(date, calendar);
    }
    protected void initEditDate(EditText edit, Calendar ca) {
        new EditDate(edit, ca);
    }
    protected void initEditTime(EditText edit, Calendar ca, boolean isFilltext) {
        new EditTime(edit, ca, isFilltext);
    }
    /**
     * Labels double as the tag values, so the String[] EditSel overload stores the chosen label
     * itself as the tag.
     */
    protected void initEditSelect(EditText edit, String title, String[] vals){
        new EditSel(mContext, edit, title, vals, vals);
    }
    protected void initEditCount(EditText edit, int defIndex, int cnt) {
        String strUnit = "次";
        // Values run from 0 to cnt inclusive. For example, cnt 3 gives "0次".."3次" with tags 0..3.
        int len = cnt + 1;
        String[] vals = new String[len];
        int[] vali = new int[len];
        for (int i = 0; i <= cnt; i++) {
            vals[i] = "" + i + strUnit;
            vali[i] = i;
        }
        // A default outside 0..cnt leaves the field's text and tag unchanged until the user picks.
        if (defIndex >= 0 && defIndex <= cnt) {
            edit.setText(vals[defIndex]);
            edit.setTag(vali[defIndex]);
        }
        new EditSel(mContext, edit, "请选择次数", vals, vali);
    }

    /**
     * Same shape as initEditCount: max 5 offers 0..5 people, and the tag holds the Integer count.
     */
    protected void initEditPecnt(EditText edit, int def, int max) {
        String strUnit = "人";
        // 人数
        int len = max + 1;
        String[] times = new String[len];
        int[] vals = new int[len];
        for (int i = 0; i <= max; i++) {
            times[i] = "" + i + strUnit;
            vals[i] = i;
        }
        if (def >= 0 && def <= max) {
            edit.setText(times[def]);
            edit.setTag(vals[def]);
        }
        new EditSel(mContext, edit, "请选择人数", times, vals);
    }
    /**
     * Whole hours 0..max. The tag is an Integer, while initEditHourf stores a Float tag.
     */
    protected void initEditHours(EditText edit, int def, int max) {
        String strUnit = "小时";
        // 整小时
        int len = max + 1;
        String[] times = new String[len];
        int[] vals = new int[len];
        for (int i = 0; i <= max; i++) {
            times[i] = "" + i + strUnit;
            vals[i] = i;
        }
        if (def >= 0 && def <= max) {
            edit.setText(times[def]);
            edit.setTag(vals[def]);
        }
        new EditSel(mContext, edit, "请选择工时", times, vals);
    }
    protected void initEditHourf(EditText edit, float def, int max) {
        String strUnit = "小时";
        // 以半小时为步长
        int len = max * 2 + 1;
        String[] times = new String[len];
        float[] vals = new float[len];
        for (int i = 0; i <= max * 2; i++) {
            float d = i / 2.0f;
            times[i] = "" + d + strUnit;
            vals[i] = d;
        }
        // Truncates to the half-hour step below. For example, def 1.5 gives index 3 ("1.5小时"), but
        // def 1.3 gives index 2 ("1.0小时").
        int iDef = (int)(def * 2.0f);
        if (iDef >= 0 && iDef <= max * 2) {
            edit.setText(times[iDef]);
            edit.setTag(vals[iDef]);
        }
        new EditSel(mContext, edit, "请选择工时", times, vals);
    }

    /**
     * Returns the checked button's position in ids. No match, including no selection, also yields
     * 0, so it cannot be told apart from the first button.
     */
    protected int getRdCntComm(RadioGroup rg, int[] ids) {
        int selId = rg.getCheckedRadioButtonId();
        for (int i = 0; i < ids.length; i ++) {
            if (selId == ids[i]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Unlike getRdCntComm, this returns -1 when nothing in ids is checked, so callers can detect
     * an empty choice.
     */
    protected int getRdCntQwl(RadioGroup rg, int[] ids) {
        int selId = rg.getCheckedRadioButtonId();
        Log.d(TAG, "getRdCntQwl: selId=" + selId);
        for (int i = 0; i < ids.length; i ++) {
            if (selId == ids[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns position plus one, so 0 means no match. For example, the second button gives 2.
     */
    protected int getRdCntMtc(RadioGroup rg, int[] ids) {
        int selId = rg.getCheckedRadioButtonId();
        for (int i = 0; i < ids.length; i ++) {
            if (selId == ids[i]) {
                return i + 1; // 注意+1
            }
        }
        return 0;
    }

    protected int getRdCntFmc(RadioGroup rg, int[] chkids) {
        int selId = rg.getCheckedRadioButtonId();
        for (int i = 0; i < chkids.length; i ++) {
            if (selId == chkids[i]) {
                return i;
            }
        }
        return 0;
    }
    /**
     * While the field has focus, a zero value is blanked so the user can type freely; on leaving,
     * a value that parses as 0 is written back as "0".
     */
    protected void setEdit0(EditText edit) {
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText ed = (EditText)v;
                int cnt = GseUtil.parseInt(ed.getText().toString());
                if (cnt == 0) {
                    ed.setText(hasFocus ? "" : "0");
                }
            }
        });
    }



    public void uploadData(OnUploadFlsChgListener listener){
        mListener = listener;
        Log.d(TAG, "uploadData: mBlockFlschgList.size()=" + mBlockFlschgList.size());
        if (mBlockFlschgList.isEmpty()){
            // Even with nothing to send, the callback is posted rather than run inline, so callers
            // always receive it after uploadData returns.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onUploadFlsChgFinished();
                }
            });
            return;
        }

        for (FlschgInfo chgdata : mBlockFlschgList){
            // One permit is taken per record before posting. For example, 3 records leave 97
            // available, and the callback fires when the third response restores 100.
            mSemaphore.tryAcquire();
            Log.d(TAG, "[uploadData] Request num=" + (MAX_SEMAPHORE_NUM - mSemaphore.availablePermits()));

            RequestParams params = new RequestParams();
            params.put("cmd", Cmd.STR_CMD_POSTFSITECHGINFO);
            params.put("OperatorNo", GseStatic.operatorno);
            params.put("CmbID", "" + nCmbID);
            params.put("SvrType", "" + chgdata.nSvrType);
            params.put("ChgType", "" + chgdata.nChgType);
            params.put("UseCount", "" + chgdata.nUseCount);
            // Both times pass through GseUtil.getChgtime before sending; the start and end data
            // fields are sent as plain string concatenations.
            params.put("UseStartTime", GseUtil.getChgtime(chgdata.strUseStartTime));
            params.put("UseEndTime", GseUtil.getChgtime(chgdata.strUseEndTime));
            params.put("UseStartData", "" + chgdata.strUseStartData);
            params.put("UseEndData", "" + chgdata.strUseEndData);
            params.put("Remark", chgdata.strRemarks);

            CommonOkHttpClient.post(params,
                    new DisposeDataListener() {
                        @Override
                        public void onSuccess(Object responseObj, Object resobj) {
                            Log.d(TAG, "[uploadData] onSuccess: " + responseObj);
                            // The permit is released before the check, so the response that brings
                            // the count back to MAX_SEMAPHORE_NUM is the one that runs the
                            // listener.
                            mSemaphore.release();
                            Log.d(TAG, "[uploadData] : Request num=" + (MAX_SEMAPHORE_NUM - mSemaphore.availablePermits()) + " LEFT!!");
                            if (mSemaphore.availablePermits() == MAX_SEMAPHORE_NUM){  // 全部请求结束后回调
                                mListener.onUploadFlsChgFinished();
                            }
                        }
                        @Override
                        public void onFailure(Object reasonObj, Object errobj) {
                            // A failure releases its permit just like a success, so a failed
                            // request still lets the batch complete. The listener is not told
                            // which records failed.
                            mSemaphore.release();
                            Log.d(TAG, "[uploadData] onFailure: Request num=" + (MAX_SEMAPHORE_NUM - mSemaphore.availablePermits()) + " LEFT!!");
                            if (mSemaphore.availablePermits() == MAX_SEMAPHORE_NUM){  // 全部请求结束后回调
                                mListener.onUploadFlsChgFinished();
                            }
                        }
                    });
        }

    }

    /**
     * Only records whose start and end strings are both 19 characters long are checked; others
     * pass unchecked. The check stops at the first bad record and shows a toast.
     */
    public boolean isCanSign(Context context){
        for (FlschgInfo chgdata : mBlockFlschgList){
            if (!GseUtil.isEmpty(chgdata.strUseStartTime) && chgdata.strUseStartTime.length() == 19
                    && !GseUtil.isEmpty(chgdata.strUseEndTime) && chgdata.strUseEndTime.length() == 19){
                // This is a plain string comparison, and equal start and end values also fail
                // because of the >= 0 test.
                if (chgdata.strUseStartTime.compareTo(chgdata.strUseEndTime) >= 0){
                    Toast.makeText(context, "结束时间不能早于开始时间", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Binds an EditText to a single-choice list dialog: the field shows mItem[which] and stores
     * the index-aligned data value as its tag. Each overload fills only one of the data arrays.
     */
    private class EditSel {  // 选项编辑框
        private EditText mEdit;
        private String[] mItem;
        private int[] mData;
        private float[] fData;
        private String[] sData;
        private AlertDialog.Builder mBuilder;

        public EditSel(Context context, EditText edit, String title, String[] items, int[] datas) {
            mEdit = edit;
            mItem = items;
            mData = datas;
            // The builder is created once and reused, so every click re-shows a dialog with the
            // same items and title.
            mBuilder = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setItems(mItem, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mEdit.setText(mItem[which]);
                            mEdit.setTag(mData[which]);
                        }
                    });
            mEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBuilder.show();
                }
            });
        }
        public EditSel(Context context, EditText edit, String title, String[] items, float[] fdatas) {
            mEdit = edit;
            mItem = items;
            fData = fdatas;
            mBuilder = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setItems(mItem, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mEdit.setText(mItem[which]);
                            // The tag is the Float half-hour value from initEditHourf, not the
                            // label index.
                            mEdit.setTag(fData[which]);
                        }
                    });
            mEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBuilder.show();
                }
            });
        }
        public EditSel(Context context, EditText edit, String title, String[] items, String[] sdatas) {
            mEdit = edit;
            mItem = items;
            sData = sdatas;
            mBuilder = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setItems(mItem, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mEdit.setText(mItem[which]);
                            // For initEditSelect, sData is the same array as mItem, so the tag
                            // equals the displayed label.
                            mEdit.setTag(sData[which]);
                        }
                    });
            mEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBuilder.show();
                }
            });
        }
    }



    /**
     * Shows the time as zero-padded "HH:mm" and opens a 24-hour picker that starts from
     * mDefCalendar.
     */
    public class EditTime {  // 时间编辑框
        private EditText mEdit;
        private Calendar mDefCalendar;
        private final DecimalFormat df = new DecimalFormat("00");  // 设置格式化对象

        public EditTime(EditText edit,
                        final Calendar calendar, boolean isFilltext) {
            mEdit = edit;
            // A null calendar falls back to the current time, so the picker always has a starting
            // value.
            if (calendar == null) {
                mDefCalendar = Calendar.getInstance();
            }
            else {
                mDefCalendar = calendar;
            }

            // When false, the field's text is left alone, but the picker still starts at the
            // calendar's hour and minute.
            if (isFilltext) {
                edit.setText(df.format(mDefCalendar.get(Calendar.HOUR_OF_DAY)) + ":" +
                        df.format(mDefCalendar.get(Calendar.MINUTE)));
            }

            mEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TimePickerDialog dialog = new TimePickerDialog(mContext, TimePickerDialog.THEME_HOLO_LIGHT,
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                    mEdit.setText(df.format(hourOfDay) + ":" +
                                                    df.format(minute));

                                    // Only the hour and minute change; the year, month and day are
                                    // re-read from the shared calendar so any date picked earlier
                                    // survives. Seconds reset to 0.
                                    int year = mDefCalendar.get(Calendar.YEAR);
                                    int month = mDefCalendar.get(Calendar.MONTH);
                                    int day = mDefCalendar.get(Calendar.DAY_OF_MONTH);
                                    mDefCalendar.set(year, month, day, hourOfDay, minute, 0);
                                }
                            },
                            mDefCalendar.get(Calendar.HOUR_OF_DAY),
                            mDefCalendar.get(Calendar.MINUTE), true);
                    dialog.show();
                }
            });
        }

    }

    /**
     * Shows the date as "yyyy-MM-dd" and opens a date picker that starts from mDefCalendar.
     */
    public class EditDate {
        private EditText mEdit;
        private Calendar mDefCalendar;
        private final DecimalFormat df = new DecimalFormat("00");

        public EditDate(EditText edit, Calendar calendar) {
            mEdit = edit;
            if (calendar == null) {
                mDefCalendar = Calendar.getInstance();
            }
            else {
                mDefCalendar = calendar;
            }

            // Calendar months are 0-based, hence the +1. For example, MONTH 0 with day 5 in year
            // 2020 prints "2020-01-05".
            edit.setText(df.format(mDefCalendar.get(Calendar.YEAR)) + "-" +
                    df.format(mDefCalendar.get(Calendar.MONTH) + 1) + "-" +
                    df.format(mDefCalendar.get(Calendar.DAY_OF_MONTH)));

            mEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DatePickerDialog dialog = new DatePickerDialog(mContext, DatePickerDialog.THEME_HOLO_LIGHT,
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                    // The picker's month is also 0-based. It is shown plus one but
                                    // stored unchanged, and set(y, m, d) leaves the hour and
                                    // minute in the shared calendar intact.
                                    mEdit.setText(year + "-" +
                                            df.format(month + 1) + "-" +
                                            df.format(dayOfMonth));
                                    mDefCalendar.set(year, month, dayOfMonth);
                                }
                            },
                            mDefCalendar.get(Calendar.YEAR),
                            mDefCalendar.get(Calendar.MONTH),
                            mDefCalendar.get(Calendar.DAY_OF_MONTH));
                    dialog.show();
                }
            });
        }

    }

}
