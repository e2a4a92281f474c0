/*
 * Base for the main tabs; MainActivity drives its selected and resumed flags.
 */
package com.nortaria.client.main;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

public class MainFragment extends Fragment {

    protected static final String TAG = MainActivity.TAG;

    protected Context mContext = null;
    protected View mFragmentView = null;
    protected boolean isFragmentSelected = false;
    protected boolean isFragmentResumed = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stores the host activity rather than the context argument.
        mContext = this.getActivity();
    }

    public void onMainFragmentSelected(boolean visble) {
        isFragmentSelected = visble;
        setResume(visble);
    }

    public void initSelected() {
        isFragmentSelected = true;
        isFragmentResumed = true;
    }

    /**
     * Resumed only while also selected: setResume(true) on an unselected tab leaves it false.
     */
    public void setResume(boolean resume) {
        isFragmentResumed = resume&&isFragmentSelected;
    }

}
