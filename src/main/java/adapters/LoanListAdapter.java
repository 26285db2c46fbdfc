/*
 * Adapts loans to list rows showing title and owner name, and tracks selected row positions in a
 * list shared by getView and the selection methods. selectItem and setSelectedView replace the
 * selection and redraw every row, while toggleSelection edits it and reactivates only the clicked
 * view. getView tags each row with its position, which setSelectedView reads back. The getters
 * turn the stored positions into an index, a count or a list of loans.
 */
package adapters;

import com.lorsanor.loancalculator.R;
import finance.loan.LoanSchedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of loans (name and notes) over the store's live list, with one selected row (selectItem)
 * or several (toggleSelection). Selected rows are shown activated.
 */
public class LoanListAdapter extends ArrayAdapter<LoanSchedule> {
    private final int rowLayout;
    /**
     * Adapter positions in the order they were selected; selectItem leaves at most one here, while
     * toggleSelection allows several.
     */
    private final ArrayList<Integer> selected = new ArrayList<>();

    public LoanListAdapter(List loans, Context context, int rowLayout) {
        super(context, rowLayout, loans);
        this.rowLayout = rowLayout;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A recycled row is reused when given, so both texts and the activated state are set again
        // below for every position.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
        LoanSchedule loan = getItem(position);
        ((TextView) row.findViewById(R.id.loanName)).setText(loan.getTitle());
        ((TextView) row.findViewById(R.id.loanNotes)).setText(loan.getOwnerName());
        // setSelectedView reads this tag back as the row's position.
        row.setTag(position);
        row.setActivated(selected.contains(position));
        return row;
    }

    // single selection: the given row only
    public void selectItem(View view, int position) {
        selected.clear();
        selected.add(position);
        notifyDataSetChanged();
    }

    public void setSelectedView(View view) {
        selectItem(view, (Integer) view.getTag());
    }

    // multi-selection: adds or removes the row
    public void toggleSelection(View view, int position) {
        // The cast to Integer makes this remove(Object), which drops the value; a plain int would
        // remove by index instead. A position already present is unselected, and an absent one is
        // added.
        if (!selected.remove((Integer) position)) {
            selected.add(position);
        }
        view.setActivated(selected.contains(position));
    }

    public int getSelectedIndex() {
        // With several selected, this is the earliest one still in the list; -1 means nothing is
        // selected.
        return selected.isEmpty() ? -1 : selected.get(0);
    }

    public int getSelectedCount() {
        return selected.size();
    }

    // selected loans in selection order
    public ArrayList<LoanSchedule> getSelectedLoans() {
        ArrayList<LoanSchedule> loans = new ArrayList<>();
        for (int position : selected) {
            loans.add(getItem(position));
        }
        return loans;
    }

    public void removeSelected() {
        if (!selected.isEmpty()) {
            // Only the first selected loan is removed from the adapter, and then the whole
            // selection is emptied.
            remove(getItem(selected.get(0)));
            selected.clear();
        }
    }
}
