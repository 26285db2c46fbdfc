/*
 * Shows saved loans with single selection and a long-press context menu. Its edit, amortization
 * detail and delete actions are forwarded to the host through ContextMenuListener. The adapter,
 * built in onCreate from LoanStore.getLoans(), holds the selected row that confirmDelete and
 * hasSelection check. Deletion goes through a confirmation dialog whose answer comes back as a
 * fragment result. On the positive button, the adapter removes the selected loan and the store is
 * saved.
 */
package com.lorsanor.loancalculator;

import adapters.LoanListAdapter;
import mortgage.LoanStore;

import dialogs.AlertDialogs;
import dialogs.ConfirmDialogFragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;

public class SavedLoansFragment extends ListFragment {

    public interface ContextMenuListener {

        void onContextAction(MenuItem item);
    }

    LoanListAdapter adapter;
    private ContextMenuListener listener;
    private AbsListView listView;

    public SavedLoansFragment() {
        // Required empty public constructor
    }

    /**
     * Registered under the same request key that confirmDelete passes to ConfirmDialogFragment. A
     * result with another key, or any button other than positive, leaves the list unchanged.
     */
    private void onDeleteResult(String requestKey, Bundle result) {

         // delete the current selected loan if confirmed
        if (requestKey.equals("1969") && result.getInt("result_tag") == DialogInterface.BUTTON_POSITIVE) {
            adapter.removeSelected();
            LoanStore.getInstance(getActivity()).save(getActivity());
            Toast.makeText(getActivity(), "Selected loan has been removed", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Plain taps select a single row by position; long-press selection happens in
        // onCreateContextMenu.
        this.adapter.selectItem(v, position);
    }

    @Override
    public void onAttach(@NonNull Context context) {

        super.onAttach(context);

        try {
            if (context instanceof Activity) {

                // A host that is an Activity but not a ContextMenuListener fails here with a
                // rethrown ClassCastException.
                listener = (ContextMenuListener) context;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement FragmentActivityInteraction");
        }
    }

    /**
     * The three actions are handled only when a listener is attached. Otherwise, and for any other
     * item, the superclass decides.
     */
    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {

        if (item.getItemId() == R.id.edit_item) {

            if (listener != null) {

                listener.onContextAction(item);
                return true;
            }

        } else if (item.getItemId() == R.id.amortization_detail ||
                item.getItemId() == R.id.delete_me) {
            if (listener != null) {

                listener.onContextAction(item);
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LoanStore store = LoanStore.getInstance(getActivity());
        ArrayList loans = store.getLoans();
        // Same adapter class as LoanListFragment, but with its own row layout.
        adapter = new LoanListAdapter(loans, getActivity(), R.layout.fragment_saved_loan_row);

        setListAdapter(adapter);
    }
    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, @NonNull View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = requireActivity().getMenuInflater();
        // The menuInfo cast below holds because the menu was registered on an AbsListView, which
        // supplies AdapterContextMenuInfo. The long-pressed row becomes the selection that the
        // menu actions apply to.
        inflater.inflate(R.menu.menu_saved_loans, menu);

        // mark the long-pressed row as selected
        adapter.setSelectedView(((AdapterView.AdapterContextMenuInfo) menuInfo).targetView);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View v = inflater.inflate(R.layout.fragment_loan_list_alt, container, false);
        listView = v.findViewById(android.R.id.list);

        // A long press on a row now opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public void confirmDelete() {

        FragmentManager manager = requireActivity().getSupportFragmentManager();
        Resources res = requireActivity().getResources();

        // An index of -1 means nothing is selected. With a selection, the result listener is
        // registered with this fragment as lifecycle owner, so the answer is delivered only while
        // the fragment is at least started.
        if (adapter.getSelectedIndex() >= 0) {

            DialogFragment dialog = ConfirmDialogFragment.newInstance("", res.getString(R.string.remove_loan_message), "1969");
            manager.setFragmentResultListener("1969", this, this::onDeleteResult);
            dialog.show(manager, "dialog_confirm");
        } else {

            String message = res.getString(R.string.no_loan_selected);
            DialogFragment dialog = AlertDialogs.newInstance(message);
            dialog.show(manager, "dialog_alert");
        }
    }

    public boolean hasSelection() {

        FragmentManager manager = requireActivity().getSupportFragmentManager();
        Resources res = requireActivity().getResources();

        boolean result = true;

        // Returns false and shows the no-selection alert when the adapter reports index -1.
        if (adapter.getSelectedIndex() == -1) {

            String message = res.getString(R.string.no_loan_selected);
            DialogFragment dialog = AlertDialogs.newInstance(message);
            dialog.show(manager, "dialog_alert");
            result = false;
        }

        return result;
    }
}
