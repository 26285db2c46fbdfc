package com.lorsanor.loancalculator;

import androidx.fragment.app.Fragment;

public class LoanResultFragment extends Fragment {

    public static LoanResultFragment newInstance() {
        return new LoanResultFragment();
    }

    public void updateResults(boolean primaryMode, boolean compactView, boolean fullView) {
    }

    public void setExpanded(boolean expanded) {
    }
}
