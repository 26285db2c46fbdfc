/*
 * Edits the name and note of one loan and saves it to LoanStore. newInstance puts the loan in the
 * arguments as a Serializable, and onCreate reads it back. onCreateView prefills the fields when
 * the loan already has a title and tells the host through SaveListener. The host then calls
 * saveLoan, which validates the name, writes the name and note into the loan and saves the store.
 */
package com.lorsanor.loancalculator;

import finance.loan.LoanSchedule;
import mortgage.LoanStore;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

// save an amortization loan/mortgage with name and note
public class SaveLoanFragment extends Fragment {
    private static final String LOAN_ARG = "loan_to_save";
    EditText nameInput;
    EditText notesInput;
    LoanSchedule loan;
    private SaveListener listener;

    public SaveLoanFragment() {
        // Required empty public constructor
    }

    /**
     * The fragment must be created this way: onCreateView dereferences loan, which stays null
     * without these arguments.
     */
    public static SaveLoanFragment newInstance(LoanSchedule loan) {
        SaveLoanFragment fragment = new SaveLoanFragment();

        Bundle args = new Bundle();
        args.putSerializable(LOAN_ARG, loan);
        fragment.setArguments(args);
        return fragment;
    }

    //
    // Validates the name and stores the loan; returns false on invalid input
    //
    public boolean saveLoan() {
        LoanStore store = LoanStore.getInstance(getActivity());
        String trimmedName = nameInput.getText().toString().trim();

        // A name of only spaces trims to empty and is rejected; for example "  " fails, while "
        // Car " is saved as "Car".
        if (trimmedName.isEmpty()) {
            nameInput.setError(getString(R.string.loan_name_empty));
            nameInput.requestFocus();
            return false;
        }

        // The duplicate check goes through the store, which receives this loan along with the
        // name.
        if (store.hasOtherLoanNamed(nameInput.getText().toString(), loan)) {
            nameInput.setError(getString(R.string.loan_name_exists));
            nameInput.requestFocus();
            return false;
        }

        loan.setTitle(trimmedName);
        // The notes field is stored through setOwnerName.
        loan.setOwnerName(notesInput.getText().toString());

        // Add, then save. saveLoan returns true only after both calls.
        store.addLoan(loan);
        store.save(getContext());

        return true;
    }

    //
    // Passes a status message to the host
    //
    public void notifySaved(String status) {

        if (listener != null) {
            listener.onLoanSaved(status);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {

        super.onAttach(context);

        try {
            // The cast is unconditional, so any host that does not implement SaveListener makes
            // attach fail.
            listener = (SaveListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement FragmentActivityInteraction");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {

            // On API 33 and later the typed getSerializable overload is used; earlier versions
            // need the cast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                loan = getArguments().getSerializable(LOAN_ARG, LoanSchedule.class);
            } else {
                loan = (LoanSchedule) getArguments().getSerializable(LOAN_ARG);
            }

            Log.d("loanCalc", "SaveFragment get loan");
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.save_loan_fragment, container, false);

        nameInput = root.findViewById(R.id.saveName);
        notesInput = root.findViewById(R.id.saveNote);

        // A non-empty title means an existing loan is being edited, so the host is told and the
        // fields are filled. A loan without a title leaves them blank.
        if (loan.getTitle() != null && !loan.getTitle().isEmpty()) {

            notifySaved(requireActivity().getResources().getString(R.string.loan_edit_ok));
            nameInput.setText(loan.getTitle());
            notesInput.setText(loan.getOwnerName());
        }

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    //
    // Callback implemented by the host activity
    //
    public interface SaveListener {
        void onLoanSaved(String status);
    }

}
