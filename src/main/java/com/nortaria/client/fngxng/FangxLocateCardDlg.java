/*
 * Pop-up dialog that shows where a card is located, for one FangxLocParam passed to show. show
 * inflates the base dialog, wires the close button and starts a LocateCardUtil on the dialog's
 * locate layout. Locating stops in onDismiss, whether the dialog closes from its button or
 * otherwise.
 */
package com.nortaria.client.fngxng;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.nortaria.client.cgo.R;
import com.nortaria.client.util.LocateCardUtil;
import com.nortaria.client.util.PupopBaseDlg;

public class FangxLocateCardDlg extends PupopBaseDlg implements View.OnClickListener{
    private static final String TAG = "GSETAG";

    private LocateCardUtil mLocateCardUtil = null;

    public static class FangxLocParam
    {
        public int      nCombID;
        public int      nCardst;
        public String   strFlsite;
    }

    public FangxLocateCardDlg(int layResId, boolean touchOut)
    {
        super(layResId, touchOut, true, null);
    }

    /**
     * Builds the dialog with the showlocatecard layout and with touchOut set to true.
     */
    public static FangxLocateCardDlg instance()
    {
        return new FangxLocateCardDlg(R.layout.showlocatecard, true);
    }

    @Override
    public void show(Activity activity, Object param) {
        // Runs the base show before reading shareView and mContext below.
        super.show(activity, param);

        shareView.findViewById(R.id.BTN_LOCATECARD_CLOSE).setOnClickListener( this );

        LinearLayout layLocate = (LinearLayout) shareView.findViewById(R.id.LAYOUT_LOCATECARD);
        this.mLocateCardUtil  = new LocateCardUtil(mContext, layLocate);
        // param must be a FangxLocParam; any other type throws ClassCastException, and null fails
        // on the field reads.
        FangxLocParam locParam = (FangxLocParam )param;
        mLocateCardUtil.startLocat(locParam.nCombID, 0, locParam.nCardst, locParam.strFlsite);
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        // mLocateCardUtil is null if the dialog was dismissed before show created it, so stopLocat
        // is only called once locating has started.
        if(null != mLocateCardUtil)
        {
            mLocateCardUtil.stopLocat();
        }
    }

    @Override
    public void onClick(View view) {
        int nCtrlID = view.getId();
        if(nCtrlID == R.id.BTN_LOCATECARD_CLOSE)
        {
            Dismiss();
        }
    }
}
