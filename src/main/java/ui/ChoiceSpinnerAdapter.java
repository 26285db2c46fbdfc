package ui;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Spinner adapter over the labels of a ChoiceOptions; it reads them on each call, so
 * notifyDataSetChanged shows the items set later by setItems.
 */
public class ChoiceSpinnerAdapter extends ArrayAdapter<String> {
    private final ChoiceOptions options;

    public ChoiceSpinnerAdapter(Context context, int resource, ChoiceOptions options) {
        // The superclass list stays empty; getCount and getItem are overridden so every read goes
        // to options.
        super(context, resource);
        this.options = options;
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public String getItem(int position) {
        return options.getItem(position);
    }
}
