/*
 * Lists stored loans for selection and switches the LoanStore between its two modes with a radio
 * group. onCreate fetches the store from the application, and reloadLoans builds the adapter from
 * store.getLoans() while capturing the current mode. Every mode change reloads the list and
 * refreshes the message and add button under it. Row clicks toggle selection in the adapter, and
 * checkMinimumLoans requires at least two selected rows. Add-button clicks reach the host activity
 * through ActionListener, carrying the mode captured at the last reload.
 */
package com.lorsanor.loancalculator;

import adapters.LoanListAdapter;
import mortgage.LoanStore;

import dialogs.AlertDialogs;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;

public class LoanListFragment extends ListFragment implements AdapterView.OnItemClickListener {

    public interface ActionListener {
        void onActionClick(View source, boolean mortgageMode);
    }

    /**
     * Raw list returned by the store; its size drives updateEmptyState.
     */
    ArrayList loans;

    LoanListAdapter adapter;
    RadioGroup modeGroup;
    LoanStore loanStore;
    boolean mortgageMode;
    View rootView;
    /**
     * Set only when attached to an Activity, and cleared in onDetach, so add clicks after detach
     * are ignored.
     */
    private ActionListener listener;

    public LoanListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Selection is held by the adapter, which reloadLoans replaces with a new instance.
        this.adapter.toggleSelection(v, position);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            if (context instanceof Activity) {

                // A host that is an Activity but not an ActionListener fails here with a rethrown
                // ClassCastException. Non-Activity contexts leave listener null.
                listener = (ActionListener) context;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement FragmentActivityInteraction");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before onCreateView, which reads loanStore to check the radio button.
        loanStore = ((LoanCalculatorApp) requireActivity().getApplication()).getLoanStore();

        reloadLoans();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View v = inflater.inflate(R.layout.fragment_loan_list, container, false);

        // set up list view and set this fragment as OnItemClick listener
        AbsListView lv = v.findViewById(android.R.id.list);
        lv.setOnItemClickListener(this);

        // set up mode radio group - show current mode and listen to mode change
        modeGroup = v.findViewById(R.id.radioGroup);
        // The checked button is set before the listener is bound, so this initial check does not
        // call onModeChanged. radioButton2 stands for mortgage mode.
        modeGroup.check(loanStore.isMortgageMode() ? R.id.radioButton2 : R.id.radioButton1);
        bindModeListener();

        // remember this root view
        rootView = v;
        // show/hide notes based on the resulting list size
        updateEmptyState();

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void bindModeListener() {

        modeGroup.setOnCheckedChangeListener((radioGroup, i) -> onModeChanged(radioGroup, i));
    }

    private void onModeChanged(RadioGroup group, int checkId) {

        // Each branch acts only when the choice differs from the store's current mode; for
        // example, checking radioButton1 while not in mortgage mode does nothing. Otherwise the
        // store switches mode, the list reloads and the message and button update.
        if (checkId == R.id.radioButton1) {

            if (loanStore.isMortgageMode()) {
                loanStore.setMortgageMode(false, getContext());
                reloadLoans();
                updateEmptyState();
            }
        } else {
            if (!loanStore.isMortgageMode()) {
                loanStore.setMortgageMode(true, getContext());
                reloadLoans();
                updateEmptyState();
            }
        }
    }

    private void onFirstAddClick(View view) {
        if (listener != null)
            listener.onActionClick(view, mortgageMode);
    }

    private void onSecondAddClick(View view) {
        if (listener != null) {
            listener.onActionClick(view, mortgageMode);
        }
    }

    //
    // Returns false and shows the instruction when the adapter reports fewer than two loans
    //
    public boolean checkMinimumLoans() {
        // Counts selected rows, not loans in the list. With zero or one selected, it shows the
        // item instruction alert and returns false.
        boolean result = true;

        FragmentManager manager = requireActivity().getSupportFragmentManager();
        Resources res = requireActivity().getResources();

        if (adapter.getSelectedCount() < 2) {
            String message = res.getString(R.string.item_instruction);
            DialogFragment dialog = AlertDialogs.newInstance(message);
            dialog.show(manager, "dialog_alert");

            result = false;
        }

        return result;
    }

    private void reloadLoans() {

        loans = loanStore.getLoans();
        mortgageMode = loanStore.isMortgageMode();

        // A new adapter is built on each call and replaces the list's current adapter.
        adapter = new LoanListAdapter(loans, getActivity(), R.layout.fragment_loan_row);
        setListAdapter(adapter);
    }

    //
    // With fewer than two loans the user sees instruction text and an add button;
    // otherwise only the instruction text is shown.
    private void updateEmptyState() {

        TextView message = rootView.findViewById(R.id.messageView);
        Button add = rootView.findViewById(R.id.addLoanButton);

        // Zero loans asks for a first loan, one loan asks for a second, and two or more hide the
        // button and show only the instruction. Each case that shows the button rebinds its click
        // handler.
        if (loans.size() == 0) {
            message.setText(R.string.need_first_love);
            add.setOnClickListener(view -> onFirstAddClick(view));

            // show button
            add.setVisibility(View.VISIBLE);
        } else if (loans.size() < 2){
            message.setText(R.string.need_second_love);
            add.setOnClickListener(view -> onSecondAddClick(view));

            // show button
            add.setVisibility(View.VISIBLE);
        } else {
            message.setText(R.string.item_instruction);
            // hide button
            add.setVisibility(View.GONE);
        }
    }
}
