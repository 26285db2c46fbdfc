/*
 * Tests the LoanStore singleton under Robolectric, simulating an app restart by clearing its
 * static instance so the next getInstance reads its files again. The tests check the default
 * draft, that saved loans and the draft survive a restart, and selection when an entry is
 * replaced. They also cover the duplicate-name check, reset, and switching to mortgage mode, which
 * shows a different loan list and remembers the mode across restarts.
 */
package mortgage;

import static org.junit.Assert.*;

import android.content.Context;

import finance.loan.LoanSchedule;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoanStoreTest {
    private Context context;

    /**
     * Every test starts from a fresh instance, not the one an earlier test left in the static
     * field.
     */
    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        restart();
    }

    // drops the singleton, so the next getInstance reads the files again
    private LoanStore restart() throws Exception {
        // The lookup is by the literal field name, so renaming LoanStore's static field makes this
        // throw NoSuchFieldException and every test fail in setUp.
        Field f = LoanStore.class.getDeclaredField("instance");
        f.setAccessible(true);
        // The first null is the target object, which is ignored because the field is static.
        f.set(null, null);
        return LoanStore.getInstance(context);
    }

    /**
     * clear() zeroes the time of day, so two dates built for the same day compare equal; the month
     * is 1-based here and converted to Calendar's 0-based month.
     */
    private static Date date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return c.getTime();
    }

    /**
     * The argument values reappear in the reload assertions: 15 years and 6 months of term, rate
     * basis 1, rate 0.375, payment 1234.5, extra frequency 2, extra payment 250 and extra period
     * 3. The memo is the name plus "-memo", so distinct names give distinct memos.
     */
    private static LoanSchedule loan(String name, double amount) {
        LoanSchedule l = new LoanSchedule(name, "notes", "d", "t", "c", "r", false, amount, 6, 15, 1,
                0.375, date(2025, 3, 17), 26, 1234.5, 2, 250, 3, false);
        l.setMemo(name + "-memo");
        return l;
    }

    @Test
    public void startsWithDefaultDraftAndNoSelection() throws Exception {
        LoanStore store = LoanStore.getInstance(context);
        assertFalse(store.hasLoans());
        assertTrue(store.hasNoSelection());
        LoanSchedule d = store.getSelectedLoan();
        // A fresh store with no saved draft gives 200000 over 30 years at 6%, paid 12 times a
        // year, solving for the payment.
        assertEquals(200000, d.getCurrentBalance(), 0);
        assertEquals(30, d.getTermYears());
        assertEquals(6, d.getInterestRate(), 0);
        assertEquals(12, d.getPeriodsPerYear());
        assertTrue(d.isSolveForPayment());
        assertFalse(d instanceof AmortizedLoan);

        // the draft is kept as a copy and survives a restart through its own file
        LoanSchedule edited = loan("", 5000);
        store.setDraftLoan(edited);
        // This change comes after setDraftLoan, so the 5000 read back below would become 1 if the
        // store kept this same object.
        edited.setCurrentBalance(1);
        store.saveDraft(context);
        LoanSchedule back = restart().getSelectedLoan();
        assertEquals(5000, back.getCurrentBalance(), 0);
        assertEquals(15, back.getTermYears());
    }

    @Test
    public void savedLoansReloadWithTheirTermsAndSelection() throws Exception {
        LoanStore store = LoanStore.getInstance(context);
        store.addLoan(loan("Car", 12345.678));
        store.addLoan(loan("Home", 200000));
        // Written before the restart, because the restarted store only has what it reads back from
        // its files.
        store.save(context);

        store = restart();
        assertEquals(2, store.getLoans().size());
        LoanSchedule l = store.getSelectedLoan();
        // After the reload, the selected loan is the one added last, "Home".
        assertEquals("Home", l.getTitle());
        assertEquals("notes", l.getOwnerName());
        assertFalse(l.isSolveForPayment());
        assertEquals(200000, l.getCurrentBalance(), 0);
        assertEquals(1234.5, l.getPayment(), 0);
        assertEquals(15, l.getTermYears());
        assertEquals(6, l.getTermMonths());
        assertEquals(1, l.getRateBasis());
        assertEquals(0.375, l.getInterestRate(), 0);
        assertEquals(2, l.getExtraFrequency());
        assertEquals(250, l.getExtraPayment(), 0);
        assertEquals(3, l.getExtraPaymentPeriod());
        // dates are kept by month and year
        assertEquals(date(2025, 3, 1), l.getNextDate());
        // getLoans yields plain Objects, hence the cast; the zero tolerance means the balance must
        // round-trip exactly, decimals included.
        assertEquals(12345.678, ((LoanSchedule) store.getLoans().get(0)).getCurrentBalance(), 0);
    }

    @Test
    public void selectionReplaceDuplicateNamesAndReset() throws Exception {
        LoanStore store = LoanStore.getInstance(context);
        LoanSchedule car = loan("Car", 1000), home = loan("Home", 2000);
        store.addLoan(car);
        store.addLoan(home);
        assertEquals("Home", store.getSelectedLoan().getTitle());
        // the same memo replaces the entry, which becomes the only selected one
        car.setCurrentBalance(1500);
        // Adding an entry with a memo already in the list replaces that entry instead of appending
        // one, so the count stays 2 and the new balance of 1500 is what gets selected.
        store.addLoan(car);
        assertEquals(2, store.getLoans().size());
        int selected = 0;
        for (Object o : store.getLoans()) {
            // Selection is counted through isPaymentsInAdvance, and exactly one entry must report
            // it after the replacement.
            if (((LoanSchedule) o).isPaymentsInAdvance()) selected++;
        }
        assertEquals(1, selected);
        assertEquals(1500, store.getSelectedLoan().getCurrentBalance(), 0);

        // The name is trimmed (" Home " matches), matched case-sensitively ("home" does not
        // match), the loan passed in is excluded, and a blank name never counts as taken.
        assertTrue(store.hasOtherLoanNamed(" Home ", car));
        assertFalse(store.hasOtherLoanNamed("Home", home));
        assertFalse(store.hasOtherLoanNamed("home", car));
        assertFalse(store.hasOtherLoanNamed("", car));

        // New scenario: no selection, saved; the default draft comes back
        store.reset(context);
        assertTrue(store.hasNoSelection());
        assertEquals(200000, store.getSelectedLoan().getCurrentBalance(), 0);
        // reset clears only the selection and saves it, so a restarted store still has no
        // selection but keeps both loans.
        assertTrue(restart().hasNoSelection());
        assertEquals(2, LoanStore.getInstance(context).getLoans().size());
    }

    @Test
    public void modeSwitchUsesTheOtherFilesAndIsRemembered() throws Exception {
        LoanStore store = LoanStore.getInstance(context);
        store.addLoan(loan("Car", 1000));
        store.save(context);

        // With one car loan saved, switching modes shows an empty list and a default draft that is
        // an AmortizedLoan with tax 3000.
        store.setMortgageMode(true, context);
        assertFalse(store.hasLoans());
        AmortizedLoan draft = (AmortizedLoan) store.getSelectedLoan();
        assertEquals(3000, draft.getTax(), 0);
        // The asserted getters below map back to these arguments: term 25 years, price 225000, fee
        // rate 20 as a percent, tax 3600, insurance 900, interest-only true and annual fee 85.
        AmortizedLoan m = new AmortizedLoan("House", "", "", "", "", "", 180000, 0, 25, 0, 5.5,
                date(2025, 6, 1), 0, 0, 0, 12, 225000, 20, 3600, 900, 0.75, true, 85, true, false, true, 0);
        m.setMemo("house");
        store.addLoan(m);
        store.save(context);

        // Switching back shows "Car" again, so each mode keeps its own list.
        store.setMortgageMode(false, context);
        assertEquals("Car", store.getSelectedLoan().getTitle());

        store = restart();
        assertFalse(store.isMortgageMode());
        store.setMortgageMode(true, context);
        // Nothing was saved after switching, yet the restarted store is in mortgage mode, so
        // setMortgageMode persists the mode by itself.
        store = restart();
        assertTrue(store.isMortgageMode());
        AmortizedLoan h = (AmortizedLoan) store.getSelectedLoan();
        assertEquals("House", h.getTitle());
        assertEquals(25, h.getTermYears());
        assertEquals(225000, h.getPrice(), 0);
        assertEquals(20, h.getFeeRate(), 0);
        assertTrue(h.isPercentFee());
        assertEquals(3600, h.getTax(), 0);
        assertEquals(900, h.getInsurance(), 0);
        assertTrue(h.isInterestOnly());
        assertEquals(85, h.getAnnualFee(), 0);
    }
}
