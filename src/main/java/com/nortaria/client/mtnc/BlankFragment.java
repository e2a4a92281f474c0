package com.nortaria.client.mtnc;

import android.support.v4.app.Fragment;

/**
 * Empty page behind each fault-list tab; the tabs only filter the list in MainMtncFragment.
 */
public class BlankFragment extends Fragment {

    public BlankFragment() {
    }

    public static BlankFragment newInstance() {
        return new BlankFragment();
    }
}
