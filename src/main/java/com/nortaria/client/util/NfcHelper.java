/*
 * Reads NFC tag IDs for an activity through foreground dispatch and shows them in one of three
 * popup dialogs chosen by type. The constructor picks the dialog and calls initNFC, which checks
 * the adapter and builds the pending intent and filters that startListener passes to
 * enableForegroundDispatch; stopListener turns it off. recvNfc inspects the current intent, set by
 * setIntent or taken from the activity, turns a tag's UID into a hex string, shows the dialog, and
 * then clearNfc blanks the intent action so the same intent is not handled twice. It also holds
 * the broadcast action and extra keys LocateCardUtil uses to report a finished check-in.
 */
package com.nortaria.client.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.util.Log;

import com.nortaria.client.cgo.R;

//=====================================================================
//NFC工具类
//=====================================================================
public class NfcHelper
{
    //***************************************************************************************
    private static final String TAG = "GSETAG";
    /**
     * ANDed with isNFC_support in recvNfc; once false it stays false for this instance.
     */
    private boolean isSwipeEnable = true;
    private boolean isNFC_support;
    private Activity mActivity;
    private Intent mIntent = null;

    private NfcAdapter mNfcAdapter = null;
    private PendingIntent mPendingIntent = null;
    private IntentFilter tagDetected = null;
    private IntentFilter[] intentFiltersArray;
    private String strSupportMessage;

    /**
     * Set from the tag UID in recvNfc and blanked by clearNfc at the end of the same call, so it
     * is empty again when recvNfc returns.
     */
    public String strCardID = "";

    //***************************************************************************************
    public static final String MESSAGE_RECEIVED_ACTION_NFC = "com.nortaria.client.MESSAGE_RECEIVED_ACTION_NFC";
    public static final String KEY_MESSAGE_COMBID = "KEY_MESSAGE_COMBID";
    public static final String KEY_MESSAGE_TASKID = "KEY_MESSAGE_TASKID";
    /**
     * LocateCardUtil sends 1 under this key after a successful check-in.
     */
    public static final String KEY_MESSAGE_CARDSTATUS = "MESSAGE_CARDSTATUS";      //定位卡片已完成签到

    //***************************************************************************************
    public static final int NFC_TYPE_FNGX = 0;
    public static final int NFC_TYPE_TASK = 1;
    public static final int NFC_TYPE_MLST = 2;

    private NfcPopBaseDlg mNfcPupDlg;

    //***************************************************************************************
    public NfcHelper(Activity activity, int type)
    {
        mActivity = activity;

        // Any type other than NFC_TYPE_FNGX or NFC_TYPE_TASK gets the third dialog.
        if (type == NFC_TYPE_FNGX) {
            mNfcPupDlg = new NfcPupFangxDlg(activity);

        } else if (type == NFC_TYPE_TASK) {
            mNfcPupDlg = new NfcPupCommnDlg(activity);

        } else {
            mNfcPupDlg = new NfcPupMlistDlg(activity);
        }

        initNFC();
    }

    //***************************************************************************************
    public void initNFC()
    {
        Log.d(TAG, "initNFCData: !!!!!!!!!!!!!!!!!!!!!");
        // Starts true and is cleared when there is no adapter or NFC is turned off;
        // strSupportMessage then holds the reason and is empty when NFC is usable.
        isNFC_support = true;

        mNfcAdapter = NfcAdapter.getDefaultAdapter(mActivity.getApplicationContext());   //检查设备是否有NFC模块
        if (mNfcAdapter == null) {
            strSupportMessage = "设备不支持NFC！";
            isNFC_support = false;
        } else if (!mNfcAdapter.isEnabled()) {
            strSupportMessage = "设备未开启NFC！";
            isNFC_support = false;
        } else {
            strSupportMessage = "";
        }

        // Targets this activity's own class with FLAG_ACTIVITY_SINGLE_TOP, so a scanned tag is
        // delivered to the running instance instead of a new one.
        mPendingIntent = PendingIntent.getActivity(mActivity, 0, new Intent(mActivity, mActivity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        // Setup an intent filter for all MIME based dispatches
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        IntentFilter techDetected = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
        try {
            ndef.addDataType("*/*");
            techDetected.addDataType("*/*");

        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("fail", e);
        }

        // Used together with getTechLists in startListener; a tag that matches none of them is not
        // sent to this activity by foreground dispatch.
        intentFiltersArray = new IntentFilter[]{ndef, techDetected,};
    }

    //***************************************************************************************
    public void setIntent(Intent it)
    {
        mIntent = it;
    }

    //***************************************************************************************
    public static String[][] getTechLists(Context context)
    {
        // Each string array is one tech list; Android matches a tag when it supports every tech in
        // any one of the lists.
        return new String[][]{
                context.getResources().getStringArray(R.array.NfcA),
                context.getResources().getStringArray(R.array.NfcB),
                context.getResources().getStringArray(R.array.Ndef),
                context.getResources().getStringArray(R.array.NfcV),
                context.getResources().getStringArray(R.array.IsoDep),
                context.getResources().getStringArray(R.array.MifareClassic),
                context.getResources().getStringArray(R.array.NdefFormatable),
                context.getResources().getStringArray(R.array.MifareUltralight)
        };
    }

    //***************************************************************************************
    public void startListener()
    {
        // Runs whenever an adapter exists, even with NFC turned off; Android requires a matching
        // stopListener before the activity leaves the foreground.
        if (mNfcAdapter != null)
            mNfcAdapter.enableForegroundDispatch(mActivity, mPendingIntent, intentFiltersArray, getTechLists(mActivity));
    }

    //***************************************************************************************
    public void stopListener()
    {
        if (mNfcAdapter != null)
            mNfcAdapter.disableForegroundDispatch(mActivity);       //在activity stop之前，使前台优先模式失效.
    }

    //***************************************************************************************
    public void clearNfc()
    {
        // Blanking the action makes a later recvNfc on the same intent skip it, for example when
        // the activity resumes again.
        if (mIntent != null)
            mIntent.setAction("");

        strCardID = "";
    }

    //***************************************************************************************
    public void recvNfc()
    {
        // isSwipeEnable starts true and never becomes true again here, so one call without NFC
        // support disables reading for good.
        isSwipeEnable &= isNFC_support;
        if (!isSwipeEnable)
            return;

        if (mIntent == null) {
            // Falls back to the activity's launch intent when setIntent was not called.
            mIntent = mActivity.getIntent();
        }

        Log.d(TAG, "NfcActivity onResume: @@@@@@@@@@@@@ mIntent.getAction()=" + mIntent.getAction());
        // Accepts all three discovery actions, including ACTION_TAG_DISCOVERED, which is not among
        // the dispatch filters.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(mIntent.getAction())
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(mIntent.getAction())
                || NfcAdapter.ACTION_TAG_DISCOVERED.equals(mIntent.getAction()))
        {
            Tag tagFromIntent = mIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // Returns before clearNfc, so the intent keeps its action and strCardID keeps its
            // previous value.
            if (tagFromIntent == null) {
                Log.d(TAG, "processIntent: tagFromIntent == null!!!!");
                return;
            }

            byte[] uid = tagFromIntent.getId();
            if (uid != null) {
                strCardID = GseUtil.bytesToHexString(uid, false);
                Log.d(TAG, "recvNfc: strCardID=" + strCardID);
                // The dialog gets the hex ID before clearNfc blanks strCardID.
                mNfcPupDlg.show(NfcPopBaseDlg.NFC_STATUS_WAIT, strCardID);

            } else {
                //刷卡功能失败
                Log.d(TAG, "recvNfc: nfc read card fail!!!");
                mNfcPupDlg.show(NfcPopBaseDlg.NFC_STATUS_FAIL, "");
            }

            clearNfc();
        }
    }

    //***************************************************************************************
    public void setNfcParams(String params1, int params2)
    {
        // Forwards to the dialog chosen in the constructor.
        mNfcPupDlg.setParams(params1, params2);
    }
}
