package ui;

/**
 * Labels for a spinner, each with an int value (or its index when no values are given), and the
 * selected one.
 */
public class ChoiceOptions {
    private String[] items;
    private int[] values;
    private int selectedIndex;

    /** Selects the item whose value is selectedValue, or the first one when none has it. */
    public ChoiceOptions(String[] items, String[] values, int selectedValue) {
        setItems(items, values, selectedValue);
    }

    /** Items valued by their index. */
    public ChoiceOptions(String[] items, int selectedIndex) {
        this.items = items;
        values = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            values[i] = i;
        }
        // An out-of-range index leaves the selection at 0, the field's default.
        select(selectedIndex);
    }

    public void setItems(String[] items, String[] values, int selectedValue) {
        this.items = items;
        this.values = new int[values.length];
        selectedIndex = 0;
        for (int i = 0; i < values.length; i++) {
            // trim allows spaces around the number; a non-numeric entry throws
            // NumberFormatException.
            this.values[i] = Integer.parseInt(values[i].trim());
            if (this.values[i] == selectedValue) {
                // The loop keeps going after a match, so when values repeat the last match wins.
                selectedIndex = i;
            }
        }
    }

    public void select(int index) {
        // An out-of-range index is ignored and the current selection is kept.
        if (index >= 0 && index < items.length) {
            selectedIndex = index;
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public int getSelectedValue() {
        return values[selectedIndex];
    }

    public int size() {
        return items.length;
    }

    public String getItem(int index) {
        return items[index];
    }
}
