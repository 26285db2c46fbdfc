/*
 * Robolectric tests of saving loans and of the saved-loan list and compare screens, each starting
 * from MainActivity and following the real activity hand-offs. The current field holds the one
 * live ActivityController. next() reads the intent the current activity started, checks its target
 * class, pauses and stops the old activity, and builds the new one from that intent. In this way
 * every test moves from screen to screen the way the system would. Saved loans are checked through
 * the LoanStore singleton. List rows are picked by clicking laid-out ListView children, then acted
 * on through the list fragment's context handler or the toolbar menu.
 */
package com.lorsanor.loancalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lorsanor.loancalculator.MainJobsTest.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.viewpager2.widget.ViewPager2;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;

import app.format.LoanFormatUtils;
import finance.loan.LoanSchedule;
import mortgage.LoanStore;

/** Save, save as new, saved loans list and compare, each started from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SaveJobsTest {
    /**
     * Controller of the activity on screen. startMain() and next() replace it, and next() stops
     * the previous activity before building the next one.
     */
    private ActivityController<? extends Activity> current;

    @Before
    public void resetApp() throws Exception {
        // The same shared reset from MainJobsTest that the other job tests call, run before every
        // test.
        MainJobsTest.resetApp();
    }

    private MainActivity startMain() {
        // setup() takes the activity through creation to resumed and visible, and idle() then runs
        // pending work.
        current = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return (MainActivity) current.get();
    }

    // the activity the current one started, as the system would bring it up after stopping this one
    @SuppressWarnings("unchecked")
    private <T extends Activity> T next(Class<T> type) {
        // Throws a NullPointerException if the current activity started nothing, since the intent
        // is then null.
        Intent intent = shadowOf(current.get()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The old activity is paused and stopped, not destroyed, as when another activity covers
        // it.
        current.pause().stop();
        // The new activity gets the exact started intent, so its extras and flags reach it as they
        // would on a device.
        current = Robolectric.buildActivity(type, intent).setup();
        idle();
        return (T) current.get();
    }

    private void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    private SaveActivity openSave(MainActivity main, String amount, boolean asNew) {
        // A null amount leaves the form's amount field as it is.
        if (amount != null) {
            ((EditText) main.findViewById(R.id.main_amount_input)).setText(amount);
        }
        // asNew picks Save as new instead of Save. Both lead to SaveActivity.
        menu(main, asNew ? R.id.actionSaveAsNewLoan : R.id.actionSaveLoan);
        return next(SaveActivity.class);
    }

    private MainActivity save(SaveActivity save, String name) {
        ((EditText) save.findViewById(R.id.saveName)).setText(name);
        menu(save, R.id.actionSave);
        // Saving must start MainActivity again, which next() asserts.
        return next(MainActivity.class);
    }

    // the app with loans "A" (100000) and "B" (50000) saved in loan mode
    private MainActivity mainWithTwoLoans() {
        // A plain save first names the form's loan A. Save as new with 50000 then adds B, and the
        // tests below expect A kept at 100000 and B selected.
        MainActivity main = save(openSave(startMain(), "100000", false), "A");
        return save(openSave(main, "50000", true), "B");
    }

    private static ListFragment listFragment(FragmentActivity activity) {
        // Both list screens host their ListFragment in host_container.
        return (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.host_container);
    }

    private static void clickRow(FragmentActivity activity, int position) {
        ListView list = listFragment(activity).getListView();
        // Without measure and layout, the ListView has no child views and getChildAt returns null.
        // The 1000 by 2000 bounds leave room for the rows these tests click.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // The position is passed as both the position and the row id.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    private static void contextAction(LoanListActivity activity, int id) {
        // Calls the fragment's context handler directly with a fake item instead of opening a
        // long-press menu. The action therefore applies to whatever row was clicked before, or
        // finds none.
        listFragment(activity).onContextItemSelected(new RoboMenuItem(id));
        idle();
    }

    private static String dialogMessage(FragmentActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Reads the platform message view of the dialog shown under that tag. Fails with an
        // exception if no fragment has the tag.
        return ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private LoanListForCompareActivity openCompare(MainActivity main) {
        NavigationView nav = main.findViewById(R.id.main_nav_view);
        // Fires the drawer item through its menu, then expects LoanListForCompareActivity to be
        // started.
        nav.getMenu().performIdentifierAction(R.id.navComparison, 0);
        idle();
        return next(LoanListForCompareActivity.class);
    }

    private static String cell(Activity activity, int row, int column) {
        // Row 0 of the compare table holds the loan titles, one column per loan starting at column
        // 1. The rows below it hold figures.
        TableRow line = (TableRow) ((TableLayout) activity.findViewById(R.id.compareTable)).getChildAt(row);
        return ((TextView) line.getChildAt(column)).getText().toString();
    }

    private static ArrayList loans(Activity activity) {
        // The raw list is returned, so callers cast each entry to LoanSchedule.
        return LoanStore.getInstance(activity).getLoans();
    }

    @Test
    public void saveWithBlankNameShowsErrorAndSavesNothing() {
        SaveActivity save = openSave(startMain(), null, false);
        ((EditText) save.findViewById(R.id.saveName)).setText("   ");
        // A name of only spaces counts as empty. The field shows the empty-name error, no activity
        // starts and the store stays empty.
        menu(save, R.id.actionSave);

        EditText name = save.findViewById(R.id.saveName);
        assertEquals(save.getString(R.string.loan_name_empty), name.getError().toString());
        assertNull(shadowOf(save).getNextStartedActivity());
        assertFalse(LoanStore.getInstance(save).hasLoans());
    }

    @Test
    public void saveWithUsedNameShowsErrorAndAddsNothing() {
        MainActivity main = save(openSave(startMain(), null, false), "Home");
        SaveActivity save = openSave(main, null, true);
        ((EditText) save.findViewById(R.id.saveName)).setText("Home");
        // Save as new under a name already used must be refused with the name-exists error.
        menu(save, R.id.actionSave);

        assertEquals(save.getString(R.string.loan_name_exists),
                ((EditText) save.findViewById(R.id.saveName)).getError().toString());
        assertNull(shadowOf(save).getNextStartedActivity());
        // Only the first Home loan is in the store.
        assertEquals(1, loans(save).size());
    }

    @Test
    public void saveWithNewNameStoresItMakesItCurrentAndTitlesTheForm() throws Exception {
        SaveActivity save = openSave(startMain(), "123456", false);
        ((EditText) save.findViewById(R.id.saveNote)).setText("first house");
        // The note typed above is expected back from getOwnerName on the stored loan.
        MainActivity main = save(save, "Home");

        Intent back = main.getIntent();
        // The intent back to MainActivity clears the stack above it and carries return_to_main_act
        // set to true.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(back.getBooleanExtra("return_to_main_act", false));
        assertEquals("Home", ((Toolbar) main.findViewById(R.id.main_toolbar)).getTitle().toString());
        // The amount is parsed back from the formatted field text, so formatting does not matter,
        // within 0.001.
        assertEquals(123456.0, LoanFormatUtils.parseNumber(
                ((EditText) main.findViewById(R.id.main_amount_input)).getText().toString()), 0.001);

        // After MainJobsTest.resetStore() the selected loan must still be Home, with its note.
        MainJobsTest.resetStore();
        LoanSchedule stored = LoanStore.getInstance(main).getSelectedLoan();
        assertEquals("Home", stored.getTitle());
        assertEquals("first house", stored.getOwnerName());
    }

    @Test
    public void saveAsNewKeepsTheOriginalAndAddsACopy() {
        MainActivity main = mainWithTwoLoans();

        ArrayList loans = loans(main);
        // Order follows saving order: A first, then B, each with the amount typed before its save.
        assertEquals(2, loans.size());
        assertEquals("A", ((LoanSchedule) loans.get(0)).getTitle());
        assertEquals(100000.0, ((LoanSchedule) loans.get(0)).getCurrentBalance(), 0.001);
        assertEquals("B", ((LoanSchedule) loans.get(1)).getTitle());
        assertEquals(50000.0, ((LoanSchedule) loans.get(1)).getCurrentBalance(), 0.001);
        assertEquals("B", LoanStore.getInstance(main).getSelectedLoan().getTitle());
    }

    @Test
    public void loanListMenuItemIsEnabledOnlyWithSavedLoans() {
        MainActivity main = startMain();
        Toolbar toolbar = main.findViewById(R.id.main_toolbar);
        // With no saved loans the loan list item is disabled. After one save it becomes enabled on
        // the new MainActivity.
        assertFalse(toolbar.getMenu().findItem(R.id.actionLoanList).isEnabled());

        main = save(openSave(main, null, false), "Home");
        toolbar = main.findViewById(R.id.main_toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.actionLoanList).isEnabled());
    }

    @Test
    public void listEditLoadsThatLoansFiguresIntoTheForm() {
        MainActivity main = mainWithTwoLoans();
        menu(main, R.id.actionLoanList);
        LoanListActivity list = next(LoanListActivity.class);
        // Row 0 is A, the first loan saved.
        clickRow(list, 0);
        contextAction(list, R.id.edit_item);

        // Edit brings MainActivity back with A's title and amount in the form, although B was
        // selected before.
        main = next(MainActivity.class);
        assertEquals("A", ((Toolbar) main.findViewById(R.id.main_toolbar)).getTitle().toString());
        assertEquals(100000.0, LoanFormatUtils.parseNumber(
                ((EditText) main.findViewById(R.id.main_amount_input)).getText().toString()), 0.001);
    }

    @Test
    public void listAmortizationDetailOpensThatLoansAmortizationPage() {
        MainActivity main = mainWithTwoLoans();
        menu(main, R.id.actionLoanList);
        LoanListActivity list = next(LoanListActivity.class);
        clickRow(list, 0);
        contextAction(list, R.id.amortization_detail);

        main = next(MainActivity.class);
        assertEquals("A", LoanStore.getInstance(main).getSelectedLoan().getTitle());
        ViewPager2 pager = main.findViewById(R.id.pager);
        // Amortization detail opens pager page 2, whose chart's first data set is A's balance
        // line.
        assertEquals(2, pager.getCurrentItem());
        LineDataSet balance = ((LineChart) main.findViewById(R.id.lineChart)).getData().getDataSetByIndex(0);
        // The balance line starts at the full 100000 and ends at zero.
        assertEquals(100000f, balance.getEntryForIndex(0).getY(), 0.01f);
        assertEquals(0f, balance.getEntryForIndex(balance.getEntryCount() - 1).getY(), 0.01f);
        assertFalse(((TextView) main.findViewById(R.id.titleView10)).getText().toString().isEmpty());

        pager.setCurrentItem(1, false);
        idle();
        ListView rows = main.findViewById(R.id.resultsList);
        // The results list has one row fewer than the balance line has points, because entry 0 of
        // the line is the opening balance.
        assertEquals(balance.getEntryCount() - 1, rows.getAdapter().getCount());
    }

    @Test
    public void listWithoutSelectionAlertsNoLoanSelected() {
        MainActivity main = mainWithTwoLoans();
        menu(main, R.id.actionLoanList);
        LoanListActivity list = next(LoanListActivity.class);
        // No row was clicked, so the action has no loan to act on.
        contextAction(list, R.id.amortization_detail);

        assertEquals(list.getString(R.string.no_loan_selected), dialogMessage(list, "dialog_alert"));
        // The alert replaces navigation: nothing is started.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void deleteAsksAndOnOkTheLoanIsGoneAfterRestart() throws Exception {
        MainActivity main = mainWithTwoLoans();
        menu(main, R.id.actionLoanList);
        LoanListActivity list = next(LoanListActivity.class);
        clickRow(list, 0);
        contextAction(list, R.id.delete_me);

        // Delete first asks for confirmation in a dialog tagged dialog_confirm.
        assertEquals(list.getString(R.string.remove_loan_message), dialogMessage(list, "dialog_confirm"));
        DialogFragment confirm = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("dialog_confirm");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After OK the list adapter drops to one loan at once.
        assertEquals(1, listFragment(list).getListAdapter().getCount());

        // After the store reset only B remains, so the deletion was stored.
        MainJobsTest.resetStore();
        ArrayList loans = loans(list);
        assertEquals(1, loans.size());
        assertEquals("B", ((LoanSchedule) loans.get(0)).getTitle());
    }

    @Test
    public void deleteCancelledKeepsTheLoan() {
        MainActivity main = mainWithTwoLoans();
        menu(main, R.id.actionLoanList);
        LoanListActivity list = next(LoanListActivity.class);
        clickRow(list, 0);
        contextAction(list, R.id.delete_me);
        DialogFragment confirm = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("dialog_confirm");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancel leaves both loans in the store.
        idle();

        assertEquals(2, loans(list).size());
    }

    @Test
    public void compareWithOneLoanShowsAddButtonThatOpensTheFormInTheListsMode() {
        // With a single saved loan, the compare screen asks for another loan and shows the add
        // button.
        LoanListForCompareActivity compare = openCompare(save(openSave(startMain(), null, false), "A"));

        View add = compare.findViewById(R.id.addLoanButton);
        assertEquals(View.VISIBLE, add.getVisibility());
        assertEquals(compare.getString(R.string.need_second_love),
                ((TextView) compare.findViewById(R.id.messageView)).getText().toString());

        add.performClick();
        Intent intent = shadowOf(compare).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Each default is the opposite of the expected value, so each assertion fails if its extra
        // is missing.
        assertFalse(intent.getBooleanExtra("mortgage_mode", true));
        assertTrue(intent.getBooleanExtra("nav_calc_mode_select", false));
    }

    @Test
    public void compareTwoSelectedShowsBothLoansFigures() {
        LoanListForCompareActivity compare = openCompare(mainWithTwoLoans());
        // With two loans the add button is gone.
        assertEquals(View.GONE, compare.findViewById(R.id.addLoanButton).getVisibility());
        // Clicking rows 0 and 1 selects both loans before Compare.
        clickRow(compare, 0);
        clickRow(compare, 1);
        menu(compare, R.id.actionCompare);

        // 30 years at 6% monthly: 599.55 on 100000 and 299.78 on 50000
        assertEquals("A", cell(compare, 0, 1));
        assertEquals("B", cell(compare, 0, 2));
        assertEquals(LoanFormatUtils.formatCurrency(599.55), cell(compare, 1, 1));
        assertEquals(LoanFormatUtils.formatCurrency(299.78), cell(compare, 1, 2));
        // Row 3 for A is row 2 plus the 100000 loaned: 100000 + 115838.19 = 215838.19. 599.55 ×
        // 360 gives 215838.00; the 0.19 gap comes from the payment being rounded to cents.
        assertEquals(LoanFormatUtils.formatCurrency(115838.19), cell(compare, 2, 1));
        assertEquals(LoanFormatUtils.formatCurrency(215838.19), cell(compare, 3, 1));
        // Row 4 must read the same for both loans.
        assertEquals(cell(compare, 4, 1), cell(compare, 4, 2));
    }

    @Test
    public void compareOneSelectedShowsTheInstructionAlert() {
        LoanListForCompareActivity compare = openCompare(mainWithTwoLoans());
        clickRow(compare, 0);
        clickRow(compare, 1);
        // A second click on row 1 deselects it, leaving only row 0 selected.
        clickRow(compare, 1);
        menu(compare, R.id.actionCompare);

        assertEquals(compare.getString(R.string.item_instruction), dialogMessage(compare, "dialog_alert"));
        // With one loan selected, Compare shows the instruction alert and fills no table rows.
        assertEquals(0, ((TableLayout) compare.findViewById(R.id.compareTable)).getChildCount());
    }

    @Test
    public void radioSwitchesTheListToTheOtherModesLoans() {
        LoanListForCompareActivity compare = openCompare(save(openSave(startMain(), null, false), "A"));
        ((RadioButton) compare.findViewById(R.id.radioButton2)).setChecked(true);
        // radioButton2 switches the store to mortgage mode.
        idle();

        assertTrue(LoanStore.getInstance(compare).isMortgageMode());
        // A was saved in loan mode, so the mortgage list is empty and asks for a first loan.
        assertEquals(0, listFragment(compare).getListAdapter().getCount());
        assertEquals(compare.getString(R.string.need_first_love),
                ((TextView) compare.findViewById(R.id.messageView)).getText().toString());

        ((RadioButton) compare.findViewById(R.id.radioButton1)).setChecked(true);
        idle();
        // Switching back with radioButton1 shows A again.
        assertEquals(1, listFragment(compare).getListAdapter().getCount());
    }
}
