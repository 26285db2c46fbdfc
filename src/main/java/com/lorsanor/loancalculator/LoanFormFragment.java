/*
 * Runs the loan or mortgage input form of the app, with its results, an optional extra-payment
 * section and a refinance comparison card. initializeUI loads the store's selected loan,
 * configureViews finds the widgets and shows the loan or mortgage rows, populateViews copies loan
 * fields into them, and only then does bindListeners attach handlers. User edits raise isDirty
 * through text watchers. verifyInput checks and normalizes the fields and, when they are dirty,
 * readLoan writes them into loanData; updateView then rebuilds the schedule and shows totals. The
 * refinance card follows the same pattern through verifyElaborationInput and elaborateOnView, and
 * onStop stores the loan once a dirty read has marked it prepaid.
 */
package com.lorsanor.loancalculator;

import dialogs.AlertDialogs;
import ui.ChoiceOptions;
import ui.ChoiceSpinnerAdapter;
import ui.DatePickerDialogs;

import app.format.LoanFormatUtils;

import finance.loan.LoanSchedule;
import finance.loan.LoanSummary;
import finance.loan.PaymentRow;
import finance.loan.ScheduleTotals;

import mortgage.AmortizedLoan;
import mortgage.LoanStore;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class LoanFormFragment extends Fragment {
    private Spinner extraPeriodsPerYearSpinner;
    private EditText extraPaymentsInput;
    /**
     * Set while verifyInput, verifyElaborationInput and updateView rewrite fields, so that the
     * text watchers and spinner listeners ignore those writes and don't mark the form as edited.
     */
    boolean isValidating;
    private EditText extraPaymentsNumInput;
    /**
     * True for the whole of initializeUI; like isValidating, it keeps setup writes from marking
     * the form dirty or asking the activity for a refresh.
     */
    boolean isLoading;
    private TextView interestSavedView;
    /**
     * Raised only by user edits while neither loading nor validating. verifyInput reads the form
     * into loanData only while this is set, and then clears it, so an unchanged form is never read
     * back.
     */
    boolean isDirty;
    private TextView timeSavedView;
    private LinearLayout elaborationHeader;
    private LinearLayout elaborationCard;
    private TextView closeElaborationView;
    private EditText rateInput;
    private EditText termYearsInput;
    private EditText costInput;
    private EditText selectedDateInput;
    /**
     * Refinance date. updateElaboration takes it from loanData, or uses today when the loan has
     * none, and picker results replace it. verifyElaborationInput passes it to Calendar.setTime,
     * so it must be set before the card is validated.
     */
    private Date selectedDate;
    private TextView balanceAtDateView;
    private CheckBox includePrepayment;
    private Button calculateButton;
    private TextView currentPaymentView;
    private TextView newPaymentView;
    private TextView currentExtraView;
    private TextView newCostView;
    private TextView currentTotalView;
    private TextView newTotalView;
    private TextView currentInterestView;
    private TextView newInterestView;
    private TextView currentPayoffView;
    private TextView newPayoffView;
    private ScrollView mainScrollView;
    private View mainView;
    private RadioGroup rgChooser;
    private EditText mainAmountInput;
    private LinearLayout resultsSection;
    private ChoiceOptions timePeriodsOptions;
    private TextView refinanceHelpView;
    private ChoiceOptions extraPeriodsPerYear;
    private TextView savingsMessage;
    private Spinner frequencySpin;
    private TextView payoffMessage;
    private Spinner compoundingSpinner;
    private Spinner downPaymentType;
    /**
     * Spinner position of the rate basis the rate field is currently expressed in. The compounding
     * listener compares the newly chosen position with it to pick a conversion, then stores the
     * new position.
     */
    private int interestKind;
    private EditText downPaymentInput;
    private EditText yearsInput;
    private EditText homePriceInput;
    private EditText monthsInput;
    private EditText taxInput;
    private TextView periodsPerYearHint;
    private EditText insuranceInput;
    private EditText annualRateInput;
    private EditText annualFeeInput;
    private EditText startDateInput;
    private EditText pmiInput;
    private TextView alternateAmountView;
    private TextView totalPaymentsView;
    private TextView paymentTitle;
    private TextView totalInterestView;
    private TextView monthlyTotalView;
    private TextView lastPaymentDateView;
    private TextView pmiLabel;
    private TextView mainAmountLabel;
    private TextView mortgageAlternateView;
    private TextView alternateAmountLabel;
    /**
     * Host activity, cast in onAttach. It receives refresh, details and summary visibility
     * notices, and its currentLoan field is pointed at loanData on load and after each dirty read.
     */
    MainActivity myActivity;
    /**
     * The loan being edited, fetched from the store in initializeUI. In mortgage mode it is cast
     * to AmortizedLoan wherever mortgage fields are read or written.
     */
    private LoanSchedule loanData;
    /**
     * First payment date, shown in the start date field, replaced by start date picker results and
     * written to the loan by readLoan.
     */
    private Date startingDate;
    private LoanStore mLoanStore;
    private LinearLayout extraPaymentsTitle;
    SharedPreferences prefs;
    private LinearLayout extraDetailsSection;
    boolean linkCompound;
    private ImageView extraPaymentsImage;
    /**
     * Compounding periods per year, read from preferences in onCreate and passed to every schedule
     * build, summary and balance lookup. saveCompoundingPeriod can replace it with the payment
     * frequency.
     */
    int compoundingPeriod;
    private ChoiceSpinnerAdapter extraSpinnerAdapter;
    boolean isMortgageMode;
    /**
     * True when solving for the payment, so the main amount field holds the balance; false when it
     * holds the payment instead. It is set from the loan in populateViews and from the radio group
     * afterwards.
     */
    private boolean paymentMode = true;
    /**
     * Set once the missing-PMI alert has been shown, so verifyInput raises the alert only once.
     * readLoan stores it in the mortgage's interest-only field and populateViews restores it from
     * there.
     */
    private boolean amountAlertShown = false;
    /**
     * Current down payment unit: 0 for percent and 1 for amount, matching the down payment spinner
     * positions. The spinner listener converts the field only when the chosen position differs
     * from this value.
     */
    int downPaymentMode = 0;

    /**
     * Recomputes the refinance comparison when the prepayment box changes. If the card's inputs
     * fail validation, the field error shown by the check is all that happens. The scroll is
     * posted so that it runs after the new results have been laid out.
     */
    private void onIncludePrepaymentChanged(CompoundButton button, boolean checked) {
        if (verifyElaborationInput()) {
            elaborateOnView();
            LoanFormatUtils.hideKeyboard(requireActivity());
            mainScrollView.post(() -> mainScrollView.fullScroll(View.FOCUS_DOWN));
        }
    }

    /**
     * Factory taking no arguments; the fragment gets all its state from the loan store and
     * preferences in onCreate and onCreateView.
     */
    public static LoanFormFragment newInstance() {
        return new LoanFormFragment();
    }

    /**
     * Refills the refinance inputs from loanData, then reruns the comparison only when the card is
     * showing and its inputs pass validation. It is called after each successful main-form update
     * so the card follows the edited loan.
     */
    private void refreshAmounts() {
        updateElaboration();
        if (elaborationCard.getVisibility() == View.VISIBLE && verifyElaborationInput()) {
            elaborateOnView();
        }
    }

    /**
     * Refills the extra-payment frequency choices in place for a new payment frequency and
     * notifies the adapter, so the spinner keeps the adapter created in initExtraTimeSpinner. The
     * -100 selection argument is passed straight through to ChoiceOptions.setItems.
     */
    private void setExtraSpinner(int periodsPerYear, Resources res) {
        initExtraPeriodsPerYear(periodsPerYear, -100, res, false);
        extraSpinnerAdapter.notifyDataSetChanged();
    }

    /**
     * Attaches every handler after populateViews has filled the widgets, so its setText calls
     * reach no watchers. Mortgage-only fields get listeners only in mortgage mode, because
     * configureViews looks those fields up only then.
     */
    private void bindListeners() {
        bindRgChooser();
        mainAmountInput.addTextChangedListener(new DirtyTextWatcher());
        annualRateInput.setOnEditorActionListener(this::onAnnualRateEditorAction);
        compoundingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                double rate = LoanFormatUtils.parseNumber(annualRateInput.getText().toString());
                double converted = 0.0;
                // Converts only a positive rate, and only when the basis really changes. Either
                // way interestKind takes the new position, so the next change converts from the
                // basis now on screen.
                if (rate > 0.0 && interestKind != pos) {
                    // Convert the entered rate between the rate bases
                    switch (interestKind) {
                        case 0:
                            if (pos == 1) {
                                // From basis 0 to 1 the annual rate is split into periods: 6 with
                                // 12 compounding periods becomes 0.5.
                                converted = rate / compoundingPeriod;
                            } else {
                                // From basis 0 to 2 the per-period rate is compounded over a year:
                                // 6 with 12 periods gives (1 + 0.005)^12 - 1, about 6.168 after
                                // scaling by 100.
                                double base = Math.pow(rate / 100.0 / compoundingPeriod + 1.0, compoundingPeriod);
                                converted = (base - 1.0) * 100.0;
                            }
                            break;
                        case 1:
                            if (pos == 0) {
                                // From basis 1 back to 0 the per-period rate is multiplied out:
                                // 0.5 with 12 periods becomes 6.
                                converted = compoundingPeriod * rate;
                            } else {
                                // Multiplying and dividing by compoundingPeriod cancel, leaving (1
                                // + rate/100)^m - 1. With 0.5 and 12 periods this gives about
                                // 6.168, the same value case 0 reaches from 6.
                                double base = Math.pow(rate * compoundingPeriod / 100.0 / compoundingPeriod + 1.0, compoundingPeriod);
                                converted = (base - 1.0) * 100.0;
                            }
                            break;
                        case 2:
                            if (pos == 0) {
                                // From basis 2 to 0 the yearly growth is split into m equal
                                // compounding steps: 6 with 12 periods gives 12 × (1.06^(1/12) -
                                // 1) × 100, about 5.841.
                                converted = compoundingPeriod * (Math.pow(rate / 100.0 + 1.0, 1.0 / compoundingPeriod) - 1.0) * 100.0;
                            } else {
                                // The m factors cancel, leaving the single-period rate. 6 gives
                                // about 0.487, which is 5.841 divided by 12.
                                converted = compoundingPeriod * (Math.pow(rate / 100.0 + 1.0, 1.0 / compoundingPeriod) - 1.0) * (100.0 / compoundingPeriod);
                            }
                            break;
                    }
                    // The write goes through the rate field's dirty watcher, so a converted rate
                    // counts as a user edit unless loading or validation is under way.
                    annualRateInput.setText(LoanFormatUtils.formatNumberDigits(converted, 3));
                }
                interestKind = pos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        annualRateInput.addTextChangedListener(new DirtyTextWatcher());
        yearsInput.addTextChangedListener(new DirtyTextWatcher());
        monthsInput.addTextChangedListener(new DirtyTextWatcher());
        extraPaymentsTitle.setOnClickListener(this::onExtraPaymentsTitleClick);
        extraPaymentsInput.addTextChangedListener(new DirtyTextWatcher());
        extraPaymentsNumInput.addTextChangedListener(new DirtyTextWatcher());
        extraPaymentsNumInput.setOnEditorActionListener(this::onExtraCountEditorAction);
        bindStartDateListener();
        frequencySpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            private int countFreq = 0;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The first callback comes from setting up the spinner
                if (++countFreq > 1) {
                    // timePeriodsOptions keeps its own selection, so it is moved to the spinner's
                    // position before its numeric value is read.
                    timePeriodsOptions.select(frequencySpin.getSelectedItemPosition());
                    int periodsPerYear = timePeriodsOptions.getSelectedValue();
                    saveCompoundingPeriod(periodsPerYear);
                    int months = LoanFormatUtils.parseInteger(monthsInput.getText().toString());
                    // Term length in months, for example 2 years 3 months gives 27.
                    int totalPeriods = LoanFormatUtils.parseInteger(yearsInput.getText().toString()) * 12 + months;
                    // Hides the months field when the whole term is shorter than one payment
                    // interval, using integer division. With 1 payment a year the limit is 12, so
                    // a 0-year 6-month term hides it. With 12 the limit is 1, and with 24 it is 0,
                    // so the field never hides. The value 26 is excluded outright. While the field
                    // is hidden, verifyInput requires whole years.
                    if (periodsPerYear != 26 && totalPeriods < 12 / periodsPerYear) {
                        monthsInput.setVisibility(View.INVISIBLE);
                        periodsPerYearHint.setVisibility(View.INVISIBLE);
                    } else {
                        monthsInput.setVisibility(View.VISIBLE);
                        periodsPerYearHint.setVisibility(View.VISIBLE);
                    }
                    // The extra-payment choices depend on the payment frequency, so they are
                    // rebuilt before any recalculation.
                    setExtraSpinner(periodsPerYear, requireActivity().getResources());
                    // Recalculates at once only for user changes. If verifyInput fails, its error
                    // stays on screen and neither the results nor the refinance card are
                    // refreshed.
                    if (!isValidating && !isLoading) {
                        isDirty = true;
                        myActivity.markRefreshPending();
                        if (verifyInput()) {
                            updateView();
                            refreshAmounts();
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        if (isMortgageMode) {
            annualFeeInput.setOnEditorActionListener(this::onAnnualFeeEditorAction);
            pmiInput.setOnEditorActionListener(this::onPmiEditorAction);
            downPaymentType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // Converts the field's value when the unit toggles, so the same down payment
                    // is kept. With price 200000, an amount of 40000 becomes 20 percent and a loan
                    // of 160000; 20 percent back to an amount gives 40000 and again a loan of
                    // 160000.
                    if (downPaymentMode != pos) {
                        double downPayment = LoanFormatUtils.parseNumber(downPaymentInput.getText().toString());
                        double price = LoanFormatUtils.parseNumber(homePriceInput.getText().toString());
                        if (pos == 0) {
                            downPaymentInput.setText(LoanFormatUtils.formatNumberDigits(downPayment / price * 100.0, 3));
                            mainAmountInput.setText(LoanFormatUtils.formatNumberDigits(price - downPayment, 2));
                        } else {
                            double amount = downPayment / 100.0 * price;
                            downPaymentInput.setText(LoanFormatUtils.formatNumberDigits(amount, 2));
                            mainAmountInput.setText(LoanFormatUtils.formatNumberDigits(price - amount, 2));
                        }
                        downPaymentMode = pos;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // The price field gets both watchers: DownPaymentTextWatcher keeps the derived loan
            // amount and the PMI rows current on each text change, while DirtyTextWatcher marks
            // the form as edited. The down payment field has only the first, but its changes still
            // reach the amount field, which has a dirty watcher.
            homePriceInput.addTextChangedListener(new DownPaymentTextWatcher());
            downPaymentInput.addTextChangedListener(new DownPaymentTextWatcher());
            homePriceInput.addTextChangedListener(new DirtyTextWatcher());
            taxInput.addTextChangedListener(new DirtyTextWatcher());
            insuranceInput.addTextChangedListener(new DirtyTextWatcher());
            pmiInput.addTextChangedListener(new DirtyTextWatcher());
            annualFeeInput.addTextChangedListener(new DirtyTextWatcher());
        }
        extraPeriodsPerYearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            private int count = 0;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Like the frequency listener, this skips the first selection callback and then
                // recalculates only on user choices.
                if (++count > 1) {
                    if (!isValidating && !isLoading) {
                        isDirty = true;
                        myActivity.markRefreshPending();
                        if (verifyInput()) {
                            updateView();
                            refreshAmounts();
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        bindSelectedDateListener();
        calculateButton.setOnClickListener(this::onCalculateClick);
        closeElaborationView.setOnClickListener(this::onCloseElaborationClick);
        includePrepayment.setOnCheckedChangeListener(this::onIncludePrepaymentChanged);
        extraPaymentsNumInput.setOnEditorActionListener(this::onExtraCountDoneAction);
        costInput.setOnEditorActionListener(this::onCostEditorAction);
        refinanceHelpView.setOnClickListener(this::onHelpClick);
    }

    /**
     * Focuses a field that failed validation and asks for the soft keyboard, so the user can
     * correct the value at once.
     */
    private void showKeyboard(View view) {
        view.requestFocus();
        ((InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Opens or closes the extra-payment section and swaps its header image. On opening, empty
     * amount and first-period fields are filled from the loan's stored values. On either change
     * the Done key placement is recomputed, because the last visible field changes.
     */
    private void toggleExtraDetails() {
        if (extraDetailsSection.getVisibility() == View.VISIBLE) {
            extraDetailsSection.setVisibility(View.GONE);
            myActivity.setDetailsShown(false);
            myActivity.markRefreshPending();
            extraPaymentsImage.setImageResource(R.drawable.form_extra_closed);
        } else {
            extraDetailsSection.setVisibility(View.INVISIBLE);
            extraDetailsSection.setVisibility(View.VISIBLE);
            myActivity.setDetailsShown(true);
            myActivity.markRefreshPending();
            if (extraPaymentsInput.getText() == null || extraPaymentsInput.getText().toString().equals("")) {
                extraPaymentsInput.setText(LoanFormatUtils.formatNumberDigits(loanData.getExtraPayment(), 2));
            }
            if (extraPaymentsNumInput.getText() == null || extraPaymentsNumInput.getText().toString().equals("")) {
                extraPaymentsNumInput.setText("" + loanData.getExtraPaymentPeriod());
            }
            extraPaymentsImage.setImageResource(R.drawable.form_extra_open);
        }
        // Posted so the scroll happens after the section's new height is laid out.
        mainScrollView.post(() -> mainScrollView.fullScroll(View.FOCUS_DOWN));
        updateImeOptions(isMortgageMode, extraDetailsSection.getVisibility() == View.VISIBLE, mainView.findViewById(R.id.pmi_input_row).getVisibility() == View.VISIBLE);
        // Toggling counts as an edit because readLoan writes extraFrequency 0 when the section is
        // closed and the spinner's value when it is open.
        if (!isValidating && !isLoading) {
            isDirty = true;
        }
    }

    /**
     * Ties the compounding period to the payment frequency only when the link_compound preference
     * is on; every call also refreshes linkCompound from preferences. The value 26 never becomes
     * the compounding period, and an unchanged value is not rewritten. The period is stored as a
     * string under compounding_period, the form onCreate parses.
     */
    private void saveCompoundingPeriod(int periodsPerYear) {
        if ((linkCompound = prefs.getBoolean("link_compound", false)) && periodsPerYear != 26 && compoundingPeriod != periodsPerYear) {
            compoundingPeriod = periodsPerYear;
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("compounding_period", "" + compoundingPeriod);
            ed.apply();
        }
    }

    /**
     * Picks which field's keyboard action is Done so that it falls on the last visible input. That
     * is the extra first-period field when extras are open; otherwise the PMI field when it is
     * shown in mortgage mode, otherwise the annual fee field, or the months field for a plain
     * loan. Fields earlier in that chain get Next. The editor handlers react only to Done, so this
     * also decides which field recalculates from the keyboard.
     */
    private void updateImeOptions(boolean isMortgage, boolean showExtras, boolean showPmi) {
        if (!isMortgage) {
            if (showExtras) {
                monthsInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                extraPaymentsNumInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
            } else {
                monthsInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
        } else {
            monthsInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            if (showExtras) {
                pmiInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                annualFeeInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                extraPaymentsNumInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
            } else if (showPmi) {
                pmiInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
                annualFeeInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            } else {
                annualFeeInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
        }
    }

    /**
     * Lists only extra frequencies no higher than the payment frequency, ending with the one-time
     * choice whose value is -1. With 4 payments a year, for example, the values are 4, 2, 1 and
     * -1, and unlisted frequencies fall back to the list for 12. With create set a new
     * ChoiceOptions is made; otherwise the existing one is refilled, so the adapter bound to it
     * stays valid.
     */
    private void initExtraPeriodsPerYear(int periodsPerYear, int extraFrequency, Resources res, boolean create) {
        String[] values;
        String[] items;
        switch (periodsPerYear) {
            case 1:
                items = new String[]{res.getString(R.string.form_extra_annually), res.getString(R.string.form_extra_once)};
                values = new String[]{"1", "-1"};
                break;
            case 2:
                items = new String[]{res.getString(R.string.form_extra_semiannually), res.getString(R.string.form_extra_annually), res.getString(R.string.form_extra_once)};
                values = new String[]{"2", "1", "-1"};
                break;
            case 4:
                items = new String[]{res.getString(R.string.form_extra_quarterly), res.getString(R.string.form_extra_semiannually), res.getString(R.string.form_extra_annually), res.getString(R.string.form_extra_once)};
                values = new String[]{"4", "2", "1", "-1"};
                break;
            case 24:
                items = new String[]{res.getString(R.string.form_extra_semimonthly), res.getString(R.string.form_extra_monthly), res.getString(R.string.form_extra_quarterly), res.getString(R.string.form_extra_semiannually), res.getString(R.string.form_extra_annually), res.getString(R.string.form_extra_once)};
                values = new String[]{"24", "12", "4", "2", "1", "-1"};
                break;
            case 26:
                items = new String[]{res.getString(R.string.form_extra_biweekly), res.getString(R.string.form_extra_semiannually), res.getString(R.string.form_extra_annually), res.getString(R.string.form_extra_once)};
                values = new String[]{"26", "2", "1", "-1"};
                break;
            default:
                items = new String[]{res.getString(R.string.form_extra_monthly), res.getString(R.string.form_extra_quarterly), res.getString(R.string.form_extra_semiannually), res.getString(R.string.form_extra_annually), res.getString(R.string.form_extra_once)};
                values = new String[]{"12", "4", "2", "1", "-1"};
                break;
        }
        if (create) {
            extraPeriodsPerYear = new ChoiceOptions(items, values, extraFrequency);
        } else {
            extraPeriodsPerYear.setItems(items, values, extraFrequency);
        }
    }

    /**
     * Shows the PMI input and payment rows while the down payment is under 20 percent and hides
     * them at 20 or more. Each branch changes the rows only when they are in the other state. The
     * Done key is reassigned afterwards, since the PMI field may have become, or stopped being,
     * the last visible one.
     */
    private void updatePmiVisibility(double percent, View mainView) {
        if (percent < 20.0) {
            if (mainView.findViewById(R.id.pmi_input_row).getVisibility() == View.GONE) {
                mainView.findViewById(R.id.pmi_input_row).setVisibility(View.VISIBLE);
                mainView.findViewById(R.id.pmi_payment_row).setVisibility(View.VISIBLE);
            }
        } else if (mainView.findViewById(R.id.pmi_input_row).getVisibility() == View.VISIBLE) {
            mainView.findViewById(R.id.pmi_input_row).setVisibility(View.GONE);
            mainView.findViewById(R.id.pmi_payment_row).setVisibility(View.GONE);
        }
        updateImeOptions(isMortgageMode, extraDetailsSection.getVisibility() == View.VISIBLE, percent < 20.0);
    }

    private void bindRgChooser() {
        rgChooser.setOnCheckedChangeListener(this::onRgChangedMode);
    }

    private void bindStartDateListener() {
        startDateInput.setOnClickListener(this::onStartDateClick);
    }

    private void bindSelectedDateListener() {
        selectedDateInput.setOnClickListener(this::onSelectedDateClick);
    }

    /**
     * Offers percent or the locale's currency symbol as the down payment unit, with values 0 and 1
     * matching downPaymentMode and readLoan's percent test on position 0.
     */
    private void initDownPaymentSpinner(int type) {
        String currencySymbol = "$";
        try {
            // Currency.getInstance throws for a locale whose country has no supported currency;
            // the symbol then stays $.
            currencySymbol = Currency.getInstance(Locale.getDefault()).getSymbol();
        } catch (Exception e) {
        }
        String[] items = {"%", currencySymbol};
        String[] values = {"0", "1"};
        ChoiceOptions options = new ChoiceOptions(items, values, type);
        ArrayAdapter adapter = new ChoiceSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        downPaymentType.setAdapter(adapter);
        downPaymentType.setSelection(options.getSelectedIndex());
    }

    /**
     * Payment frequency labels and their numeric values come from two parallel string arrays. The
     * ChoiceOptions is kept in timePeriodsOptions so that readLoan and verifyInput can turn the
     * spinner position into periods per year.
     */
    private void initTimeSpinner(int periodsPerYear, Resources res) {
        String[] items = res.getStringArray(R.array.form_payment_frequencies);
        String[] values = res.getStringArray(R.array.form_payment_frequency_values);
        timePeriodsOptions = new ChoiceOptions(items, values, periodsPerYear);
        ArrayAdapter adapter = new ChoiceSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, timePeriodsOptions);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        frequencySpin.setAdapter(adapter);
        frequencySpin.setSelection(timePeriodsOptions.getSelectedIndex());
    }

    /**
     * Creates the extra-frequency options and their adapter once per load. Later payment frequency
     * changes refill them through setExtraSpinner instead of creating new ones.
     */
    private void initExtraTimeSpinner(int periodsPerYear, int extraFrequency, Resources res) {
        initExtraPeriodsPerYear(periodsPerYear, extraFrequency, res, true);
        (extraSpinnerAdapter = new ChoiceSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, extraPeriodsPerYear))
                .setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        extraPeriodsPerYearSpinner.setAdapter(extraSpinnerAdapter);
        extraPeriodsPerYearSpinner.setSelection(extraPeriodsPerYear.getSelectedIndex());
    }

    /**
     * Fills the [0] placeholder in the second rate-basis label with the name of the current
     * compounding frequency. Selection is by position because rate bases are identified by index,
     * the same index interestKind holds.
     */
    private void initCompoundingSpinner(int rateBasis, Resources res) {
        String[] items = res.getStringArray(R.array.form_rate_bases);
        items[1] = items[1].replace("[0]", LoanFormatUtils.frequencyName(requireActivity(), compoundingPeriod));
        ChoiceOptions options = new ChoiceOptions(items, rateBasis);
        ArrayAdapter adapter = new ChoiceSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        compoundingSpinner.setAdapter(adapter);
        compoundingSpinner.setSelection(rateBasis);
    }

    /**
     * Copies loanData into the widgets during initializeUI, before bindListeners attaches any
     * watcher. interestKind is set before the rate spinner is built, so the compounding listener's
     * first callback sees no basis change and leaves the loaded rate alone.
     */
    private void populateViews() {
        LoanSchedule loan = loanData;
        if (loan != null) {
            if (loan.getTitle() != null) {
                ((MainActivity) requireActivity()).setColoredTitle(loanData.getTitle());
            }
            if (loanData.isSolveForPayment()) {
                rgChooser.check(R.id.solve_for_payment);
            } else {
                rgChooser.check(R.id.solve_for_amount);
            }
            // The assignment inside the condition also sets paymentMode. In payment mode the field
            // shows the balance, otherwise the payment.
            if (paymentMode = loanData.isSolveForPayment()) {
                mainAmountInput.setText(LoanFormatUtils.formatNumberDigits(loanData.getCurrentBalance(), 2));
            } else {
                mainAmountInput.setText(LoanFormatUtils.formatNumberDigits(loanData.getPayment(), 2));
            }
            // For a mortgage the loan amount is derived from price and down payment, so the amount
            // field is disabled. The loan is switched to payment mode only after paymentMode has
            // been read from it, and updatePrice runs before the price is shown.
            if (isMortgageMode) {
                AmortizedLoan mortgage = (AmortizedLoan) loanData;
                loanData.setSolveForPayment(true);
                mortgage.updatePrice();
                // Percent down payments show 3 decimals and amounts 2. downPaymentMode is set to
                // match the spinner, so its listener does not convert the value on its first
                // callback.
                if (mortgage.isPercentFee()) {
                    downPaymentInput.setText(LoanFormatUtils.formatNumberDigits(mortgage.getFeeRate(), 3));
                } else {
                    downPaymentInput.setText(LoanFormatUtils.formatNumberDigits(mortgage.getFeeRate(), 2));
                }
                homePriceInput.setText(LoanFormatUtils.formatNumberDigits(mortgage.getPrice(), 2));
                initDownPaymentSpinner(!mortgage.isPercentFee() ? 1 : 0);
                downPaymentMode = !mortgage.isPercentFee() ? 1 : 0;
                taxInput.setText(LoanFormatUtils.formatNumberDigits(mortgage.getTax(), 2));
                insuranceInput.setText(LoanFormatUtils.formatNumberDigits(mortgage.getInsurance(), 2));
                annualFeeInput.setText(LoanFormatUtils.formatNumberDigits(mortgage.getAnnualFee(), 2));
                pmiInput.setText(LoanFormatUtils.formatNumberDigits(mortgage.getSurcharge(), 3));
                // Restores the one-time PMI alert flag from the mortgage's interest-only field,
                // where readLoan stores it.
                amountAlertShown = mortgage.isInterestOnly();
                mainAmountInput.setEnabled(false);
                mainAmountInput.setFocusable(false);
            } else {
                mainAmountInput.setEnabled(true);
            }
            yearsInput.setText("" + loanData.getTermYears());
            monthsInput.setText("" + loanData.getTermMonths());
            interestKind = loanData.getRateBasis();
            initCompoundingSpinner(loanData.getRateBasis(), getResources());
            annualRateInput.setText(LoanFormatUtils.formatNumberDigits(loanData.getInterestRate(), 3));
            initTimeSpinner(loanData.getPeriodsPerYear(), requireActivity().getResources());
            startingDate = loanData.getNextDate();
            startDateInput.setText(LoanFormatUtils.formatMonthYear(startingDate));
            // A positive extra frequency means the loan has extra payments, so the section opens
            // with the stored frequency. Otherwise the spinner is built with selection 0 and the
            // section is hidden, but the amount fields are still filled so reopening shows the
            // stored values.
            if (loanData.getExtraFrequency() > 0) {
                extraDetailsSection.setVisibility(View.VISIBLE);
                myActivity.setDetailsShown(true);
                initExtraTimeSpinner(loanData.getPeriodsPerYear(), loanData.getExtraFrequency(), requireActivity().getResources());
                extraPaymentsInput.setText(LoanFormatUtils.formatNumberDigits(loanData.getExtraPayment(), 2));
                extraPaymentsNumInput.setText("" + loanData.getExtraPaymentPeriod());
                extraPaymentsImage.setImageResource(R.drawable.form_extra_open);
            } else {
                initExtraTimeSpinner(loanData.getPeriodsPerYear(), 0, requireActivity().getResources());
                extraDetailsSection.setVisibility(View.GONE);
                myActivity.setDetailsShown(false);
                extraPaymentsInput.setText(LoanFormatUtils.formatNumberDigits(loanData.getExtraPayment(), 2));
                extraPaymentsNumInput.setText("" + loanData.getExtraPaymentPeriod());
                extraPaymentsImage.setImageResource(R.drawable.form_extra_closed);
            }
            // PMI visibility for Done placement is taken from the stored fee percent, using the
            // same 20 percent threshold as updatePmiVisibility.
            updateImeOptions(isMortgageMode, loanData.getExtraFrequency() > 0, isMortgageMode && ((AmortizedLoan) loanData).getFeePercent() < 20.0);
        }
    }

    /**
     * Both pickers share the dialog tag but use different request keys. The result listener
     * registered for each key sends the chosen date to the refinance handler or to the start date
     * handler, and it is tied to this fragment's lifecycle.
     */
    private void showDatePicker(Date current, boolean forSelectedDate) {
        FragmentManager fm = requireActivity().getSupportFragmentManager();
        DialogFragment dialog;
        if (forSelectedDate) {
            dialog = DatePickerDialogs.newInstance(current, requireActivity().getResources().getString(R.string.form_pick_month), "1972");
            fm.setFragmentResultListener("1972", this, this::onSelectedDateResult);
        } else {
            dialog = DatePickerDialogs.newInstance(current, requireActivity().getResources().getString(R.string.form_pick_month), "1970");
            fm.setFragmentResultListener("1970", this, this::onStartDateResult);
        }
        dialog.show(fm, "dialog_date");
    }

    /**
     * Looks up the widgets and switches the layout between loan and mortgage rows. Mortgage-only
     * fields are looked up only in mortgage mode, so in loan mode they stay null; their uses sit
     * behind isMortgageMode checks or inside listeners attached only in mortgage mode.
     */
    private void configureViews() {
        Resources res = getResources();
        if (isMortgageMode) {
            homePriceInput = mainView.findViewById(R.id.home_price_input);
            downPaymentInput = mainView.findViewById(R.id.down_payment_input);
            taxInput = mainView.findViewById(R.id.property_tax_input);
            insuranceInput = mainView.findViewById(R.id.insurance_input);
            pmiInput = mainView.findViewById(R.id.pmi_input);
            annualFeeInput = mainView.findViewById(R.id.hoa_input);
            mainView.findViewById(R.id.loan_title).setVisibility(View.GONE);
            mainView.findViewById(R.id.mortgage_title).setVisibility(View.VISIBLE);
            mainView.findViewById(R.id.home_price_row).setVisibility(View.VISIBLE);
            mainView.findViewById(R.id.down_payment_row).setVisibility(View.VISIBLE);
            mainView.findViewById(R.id.property_tax_row).setVisibility(View.VISIBLE);
            mainView.findViewById(R.id.insurance_row).setVisibility(View.VISIBLE);
            mainView.findViewById(R.id.hoa_row).setVisibility(View.VISIBLE);
            mainView.findViewById(R.id.payment_title_row).setVisibility(View.VISIBLE);
            mainView.findViewById(R.id.monthly_total_row).setVisibility(View.VISIBLE);
            mainView.findViewById(R.id.mortgage_inputs_divider).setVisibility(View.VISIBLE);
            mainView.findViewById(R.id.mortgage_results_divider).setVisibility(View.VISIBLE);
        } else {
            ((RadioButton) mainView.findViewById(R.id.solve_for_amount)).setText(res.getString(R.string.form_solve_loan_amount));
            mainView.findViewById(R.id.loan_title).setVisibility(View.VISIBLE);
            mainView.findViewById(R.id.mortgage_title).setVisibility(View.GONE);
            mainView.findViewById(R.id.home_price_row).setVisibility(View.GONE);
            mainView.findViewById(R.id.down_payment_row).setVisibility(View.GONE);
            mainView.findViewById(R.id.property_tax_row).setVisibility(View.GONE);
            mainView.findViewById(R.id.pmi_input_row).setVisibility(View.GONE);
            mainView.findViewById(R.id.insurance_row).setVisibility(View.GONE);
            mainView.findViewById(R.id.hoa_row).setVisibility(View.GONE);
            mainView.findViewById(R.id.pmi_payment_row).setVisibility(View.GONE);
            mainView.findViewById(R.id.payment_title_row).setVisibility(View.GONE);
            mainView.findViewById(R.id.monthly_total_row).setVisibility(View.GONE);
            mainView.findViewById(R.id.mortgage_inputs_divider).setVisibility(View.GONE);
            mainView.findViewById(R.id.mortgage_results_divider).setVisibility(View.GONE);
        }
        mainScrollView = mainView.findViewById(R.id.form_scroll);
        rgChooser = mainView.findViewById(R.id.solve_for_group);
        if (isMortgageMode) {
            downPaymentType = mainView.findViewById(R.id.down_payment_type);
        }
        mainAmountInput = mainView.findViewById(R.id.main_amount_input);
        mainAmountLabel = mainView.findViewById(R.id.main_amount_label);
        frequencySpin = mainView.findViewById(R.id.payment_frequency_spinner);
        yearsInput = mainView.findViewById(R.id.years_input);
        monthsInput = mainView.findViewById(R.id.months_input);
        periodsPerYearHint = mainView.findViewById(R.id.periods_per_year_hint);
        compoundingSpinner = mainView.findViewById(R.id.rate_basis_spinner);
        annualRateInput = mainView.findViewById(R.id.annual_rate_input);
        startDateInput = mainView.findViewById(R.id.start_date_input);
        paymentTitle = mainView.findViewById(R.id.payment_title);
        monthlyTotalView = mainView.findViewById(R.id.monthly_total_view);
        pmiLabel = mainView.findViewById(R.id.pmi_label);
        mortgageAlternateView = mainView.findViewById(R.id.mortgage_alternate_view);
        alternateAmountLabel = mainView.findViewById(R.id.alternate_amount_label);
        alternateAmountView = mainView.findViewById(R.id.alternate_amount_view);
        totalPaymentsView = mainView.findViewById(R.id.total_payments_view);
        totalInterestView = mainView.findViewById(R.id.total_interest_view);
        lastPaymentDateView = mainView.findViewById(R.id.last_payment_date_view);
        extraPaymentsTitle = mainView.findViewById(R.id.extra_payments_header);
        extraDetailsSection = mainView.findViewById(R.id.extra_payments_section);
        extraPaymentsImage = mainView.findViewById(R.id.extra_payments_image);
        extraPeriodsPerYearSpinner = mainView.findViewById(R.id.extra_frequency_spinner);
        extraPaymentsInput = mainView.findViewById(R.id.extra_payment_input);
        extraPaymentsNumInput = mainView.findViewById(R.id.extra_first_period_input);
        interestSavedView = mainView.findViewById(R.id.interest_saved_view);
        timeSavedView = mainView.findViewById(R.id.time_saved_view);
        elaborationHeader = mainView.findViewById(R.id.refinance_header);
        elaborationCard = mainView.findViewById(R.id.refinance_card);
        closeElaborationView = mainView.findViewById(R.id.refinance_close);
        rateInput = mainView.findViewById(R.id.refinance_rate_input);
        termYearsInput = mainView.findViewById(R.id.refinance_years_input);
        costInput = mainView.findViewById(R.id.refinance_cost_input);
        selectedDateInput = mainView.findViewById(R.id.refinance_date_input);
        balanceAtDateView = mainView.findViewById(R.id.balance_at_date_view);
        includePrepayment = mainView.findViewById(R.id.refinance_prepay_check);
        calculateButton = mainView.findViewById(R.id.refinance_calculate_button);
        currentPaymentView = mainView.findViewById(R.id.current_payment_view);
        newPaymentView = mainView.findViewById(R.id.new_payment_view);
        currentExtraView = mainView.findViewById(R.id.current_extra_view);
        newCostView = mainView.findViewById(R.id.new_cost_view);
        currentTotalView = mainView.findViewById(R.id.current_total_view);
        newTotalView = mainView.findViewById(R.id.new_total_view);
        currentInterestView = mainView.findViewById(R.id.current_interest_view);
        newInterestView = mainView.findViewById(R.id.new_interest_view);
        currentPayoffView = mainView.findViewById(R.id.current_payoff_view);
        newPayoffView = mainView.findViewById(R.id.new_payoff_view);
        resultsSection = mainView.findViewById(R.id.refinance_results);
        refinanceHelpView = mainView.findViewById(R.id.refinance_help_link);
        savingsMessage = mainView.findViewById(R.id.refinance_savings_message);
        payoffMessage = mainView.findViewById(R.id.refinance_payoff_message);
        // With the phone keypad option set, the numeric fields use the phone input type in place
        // of the type given in the layout.
        if (LoanCalculatorApp.usePhoneKeypad) {
            if (isMortgageMode) {
                homePriceInput.setInputType(InputType.TYPE_CLASS_PHONE);
                downPaymentInput.setInputType(InputType.TYPE_CLASS_PHONE);
                taxInput.setInputType(InputType.TYPE_CLASS_PHONE);
                insuranceInput.setInputType(InputType.TYPE_CLASS_PHONE);
                annualFeeInput.setInputType(InputType.TYPE_CLASS_PHONE);
                pmiInput.setInputType(InputType.TYPE_CLASS_PHONE);
            }
            mainAmountInput.setInputType(InputType.TYPE_CLASS_PHONE);
            annualRateInput.setInputType(InputType.TYPE_CLASS_PHONE);
            extraPaymentsInput.setInputType(InputType.TYPE_CLASS_PHONE);
            rateInput.setInputType(InputType.TYPE_CLASS_PHONE);
            costInput.setInputType(InputType.TYPE_CLASS_PHONE);
            costInput.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        // The PMI rows start in the state that matches the stored fee percent. This runs last
        // because updatePmiVisibility reads extraDetailsSection, which is assigned above.
        if (isMortgageMode) {
            updatePmiVisibility(((AmortizedLoan) loanData).getFeePercent(), mainView);
        }
    }

    /**
     * Switching what is solved for swaps the entered value with the computed one, so neither is
     * lost. For a loan, the amount field trades places with the alternate result; for a mortgage,
     * the price field trades with the mortgage alternate view. With 100000 entered and a payment
     * of 536.82 shown, solving for amount puts 536.82 in the field and 100000 in the result. The
     * swap passes through the dirty watcher, so verifyInput then reads the new values.
     */
    private void onRgChangedMode(RadioGroup group, int id) {
        if (!isMortgageMode) {
            double amount = LoanFormatUtils.parseNumber(mainAmountInput.getText().toString());
            double alternate = LoanFormatUtils.parseCurrency(alternateAmountView.getText().toString());
            mainAmountInput.setText(LoanFormatUtils.formatNumber(alternate));
            alternateAmountView.setText(LoanFormatUtils.formatCurrency(amount));
        } else {
            double amount = LoanFormatUtils.parseNumber(homePriceInput.getText().toString());
            double alternate = LoanFormatUtils.parseCurrency(mortgageAlternateView.getText().toString());
            homePriceInput.setText(LoanFormatUtils.formatNumber(alternate));
            mortgageAlternateView.setText(LoanFormatUtils.formatCurrency(amount));
        }
        if (id == R.id.solve_for_payment) {
            paymentMode = true;
            loanData.setSolveForPayment(true);
        } else {
            paymentMode = false;
            loanData.setSolveForPayment(false);
        }
        if (verifyInput()) {
            updateView();
            refreshAmounts();
        }
    }

    private void onStartDateClick(View view) {
        showDatePicker(startingDate, false);
    }

    private void onSelectedDateClick(View view) {
        showDatePicker(selectedDate, true);
    }

    /**
     * Handles the refinance date picker. The typed getSerializable overload exists from API 33;
     * older versions need the cast. A new date updates the balance shown for that date and reruns
     * the comparison when the card validates.
     */
    private void onSelectedDateResult(String requestKey, Bundle result) {
        if (requestKey.equals("1972")) {
            Date resultDate;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                resultDate = result.getSerializable(DatePickerDialogs.KEY_DATE, Date.class);
            } else {
                resultDate = (Date) result.getSerializable(DatePickerDialogs.KEY_DATE);
            }
            if (selectedDate != resultDate) {
                selectedDate = resultDate;
                selectedDateInput.setText(LoanFormatUtils.formatMonthYear(resultDate));
                ScheduleTotals totals = new ScheduleTotals();
                // balanceBeforePeriod fills a fresh ScheduleTotals that is not used further here;
                // only the returned balance is shown.
                double balance = loanData.balanceBeforePeriod(compoundingPeriod, selectedDate, totals);
                balanceAtDateView.setText(LoanFormatUtils.formatNumber(balance));
                if (verifyElaborationInput()) {
                    elaborateOnView();
                }
            }
        }
    }

    /**
     * A new start date marks the form dirty and recalculates, since the first payment date shifts
     * the whole schedule.
     */
    private void onStartDateResult(String requestKey, Bundle result) {
        if (requestKey.equals("1970")) {
            Date resultDate = (Date) result.getSerializable(DatePickerDialogs.KEY_DATE);
            if (startingDate != resultDate) {
                startingDate = resultDate;
                if (!isValidating && !isLoading) {
                    isDirty = true;
                    myActivity.markRefreshPending();
                }
                startDateInput.setText(LoanFormatUtils.formatMonthYear(startingDate));
                if (verifyInput()) {
                    updateView();
                    refreshAmounts();
                }
            }
        }
    }

    /**
     * Recalculates only on Done and returns false, so the keyboard's default Done handling still
     * runs after the recalculation.
     */
    private boolean onAnnualRateEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE && verifyInput()) {
            updateView();
            refreshAmounts();
        }
        return false;
    }

    /**
     * Opening or closing the section changes whether extra payments are read, so the form is
     * recalculated afterwards.
     */
    private void onExtraPaymentsTitleClick(View view) {
        toggleExtraDetails();
        if (verifyInput()) {
            updateView();
            refreshAmounts();
        }
    }

    private boolean onExtraCountDoneAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE && verifyInput()) {
            updateView();
            refreshAmounts();
        }
        return false;
    }

    /**
     * Done in the refinance cost field recalculates only the comparison, not the main form.
     */
    private boolean onCostEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE && verifyElaborationInput()) {
            elaborateOnView();
            mainScrollView.post(() -> mainScrollView.fullScroll(View.FOCUS_DOWN));
        }
        return false;
    }

    private void onHelpClick(View view) {
        startActivity(new Intent(getContext(), RefinanceHelpActivity.class));
    }

    private boolean onExtraCountEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE && verifyInput()) {
            updateView();
            refreshAmounts();
        }
        return false;
    }

    private boolean onAnnualFeeEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE && verifyInput()) {
            updateView();
            refreshAmounts();
        }
        return false;
    }

    private boolean onPmiEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE && verifyInput()) {
            updateView();
            refreshAmounts();
        }
        return false;
    }

    /**
     * Hides the keyboard after a successful comparison so the results at the bottom are not
     * covered.
     */
    private void onCalculateClick(View view) {
        if (verifyElaborationInput()) {
            elaborateOnView();
            LoanFormatUtils.hideKeyboard(requireActivity());
            mainScrollView.post(() -> mainScrollView.fullScroll(View.FOCUS_DOWN));
        }
    }

    private void onCloseElaborationClick(View view) {
        setElaborateVisibility(View.GONE);
    }

    /**
     * The title is read before verifyInput runs. After a successful read, a titled loan is added
     * to the store, saved and confirmed with a toast, and null is returned. An untitled loan is
     * returned to the caller without being stored, and null also signals failed validation.
     */
    public LoanSchedule saveLoan() {
        String loanTitle = loanData.getTitle();
        if (verifyInput()) {
            updateView();
            readLoan();
            if (loanTitle == null || loanTitle.equals("")) {
                return loanData;
            }
            mLoanStore.addLoan(loanData);
            mLoanStore.save(getContext());
            Toast.makeText(requireContext().getApplicationContext(), getResources().getString(R.string.form_loan_saved), Toast.LENGTH_SHORT).show();
        }
        return null;
    }

    /**
     * Returns a copy of the freshly read loan with a new random memo and a blank title and owner,
     * or null when the form fails validation. The prepaid flag is cleared on loanData itself, so
     * onStop skips storing it unless a later edit sets the flag again.
     */
    public LoanSchedule duplicateLoan() {
        LoanSchedule clone;
        if (verifyInput()) {
            updateView();
            readLoan();
            clone = loanData.clone();
            clone.setMemo(UUID.randomUUID().toString());
            clone.setTitle("");
            clone.setOwnerName("");
            loanData.setPrepaid(false);
        } else {
            clone = null;
        }
        return clone;
    }

    /**
     * Writes every form field back into loanData. verifyInput calls it only after all checks pass,
     * and saveLoan and duplicateLoan call it again directly. In mortgage mode outside payment mode
     * the price field holds the payment, because onRgChangedMode swapped the values there.
     */
    public void readLoan() {
        loanData.setSolveForPayment(paymentMode);
        if (isMortgageMode) {
            AmortizedLoan mortgage = (AmortizedLoan) loanData;
            if (paymentMode) {
                mortgage.setPrice(LoanFormatUtils.parseNumber(homePriceInput.getText().toString()));
                loanData.setCurrentBalance(LoanFormatUtils.parseNumber(mainAmountInput.getText().toString()));
            } else {
                loanData.setPayment(LoanFormatUtils.parseNumber(homePriceInput.getText().toString()));
            }
            mortgage.setFeeRate(LoanFormatUtils.parseNumber(downPaymentInput.getText().toString()));
            mortgage.setPercentFee(downPaymentType.getSelectedItemPosition() == 0);
            mortgage.setTax(LoanFormatUtils.parseNumber(taxInput.getText().toString()));
            mortgage.setInsurance(LoanFormatUtils.parseNumber(insuranceInput.getText().toString()));
            mortgage.setAnnualFee(LoanFormatUtils.parseNumber(annualFeeInput.getText().toString()));
            // PMI is kept only below 20 percent down; at or above it the surcharge is set to zero,
            // matching the hidden PMI row.
            if (mortgage.getFeePercent() < 20.0) {
                mortgage.setSurcharge(LoanFormatUtils.parseNumber(pmiInput.getText().toString()));
            } else {
                mortgage.setSurcharge(0.0);
            }
            mortgage.setInterestOnly(amountAlertShown);
        } else if (paymentMode) {
            loanData.setCurrentBalance(LoanFormatUtils.parseNumber(mainAmountInput.getText().toString()));
        } else {
            loanData.setPayment(LoanFormatUtils.parseNumber(mainAmountInput.getText().toString()));
        }
        timePeriodsOptions.select(frequencySpin.getSelectedItemPosition());
        int periodsPerYearVal = timePeriodsOptions.getSelectedValue();
        // Prefixing 0 turns an empty field into 0 before parsing. Extra months roll into years: 1
        // year 18 months becomes 2 years 6 months.
        int years = LoanFormatUtils.parseInteger("0" + yearsInput.getText().toString());
        int months = LoanFormatUtils.parseInteger("0" + monthsInput.getText().toString());
        if (months >= 12) {
            years += months / 12;
            months %= 12;
        }
        double interestRate = LoanFormatUtils.parseNumber(annualRateInput.getText().toString());
        loanData.setPeriodsPerYear(periodsPerYearVal);
        loanData.setTermMonths(months);
        loanData.setTermYears(years);
        loanData.setInterestRate(interestRate);
        loanData.setRateBasis(compoundingSpinner.getSelectedItemPosition());
        loanData.setNextDate(startingDate);
        // A closed section stores extraFrequency 0, which populateViews and verifyElaborationInput
        // read as no extra payments; the stored amount and first period are left as they were.
        if (extraDetailsSection.getVisibility() == View.VISIBLE) {
            double extraAmount = LoanFormatUtils.parseNumber(extraPaymentsInput.getText().toString());
            int extraPeriod = LoanFormatUtils.parseInteger(extraPaymentsNumInput.getText().toString());
            extraPeriodsPerYear.select(extraPeriodsPerYearSpinner.getSelectedItemPosition());
            loanData.setExtraFrequency(extraPeriodsPerYear.getSelectedValue());
            loanData.setExtraPayment(extraAmount);
            loanData.setExtraPaymentPeriod(extraPeriod);
        } else {
            loanData.setExtraFrequency(0);
        }
    }

    public void scrollToEdge(boolean top) {
        if (top) {
            mainScrollView.fullScroll(View.FOCUS_UP);
        } else {
            mainScrollView.fullScroll(View.FOCUS_DOWN);
        }
    }

    /**
     * Shows or hides the refinance card and records that on the loan's deferred flag, which
     * initializeUI reads to reopen the card on the next load. Hiding also hides the results;
     * showing leaves them for elaborateOnView to reveal. updateElaboration then refills the
     * inputs, which it does only while the card is visible.
     */
    public void setElaborateVisibility(int visibility) {
        elaborationHeader.setVisibility(visibility);
        elaborationCard.setVisibility(visibility);
        if (visibility == View.GONE) {
            resultsSection.setVisibility(View.GONE);
        }
        loanData.setDeferred(visibility == View.VISIBLE);
        myActivity.setSummaryVisibility(visibility);
        updateElaboration();
        mainScrollView.post(() -> mainScrollView.fullScroll(View.FOCUS_DOWN));
    }

    /**
     * Loads the store's selected loan and builds the form. isLoading covers the whole sequence so
     * setup writes don't mark the form dirty. configureViews must come before populateViews, which
     * uses the widgets it finds, and listeners are bound last. A loan saved with the refinance
     * card open reopens it and computes the comparison; otherwise only the main results are
     * computed.
     */
    public void initializeUI(boolean reloadAll) {
        isLoading = true;
        if (reloadAll) {
            // With reloadAll the store is reset before the selected loan is read.
            mLoanStore.reset(getContext());
        }
        LoanSchedule loan = mLoanStore.getSelectedLoan();
        loanData = loan;
        myActivity.currentLoan = loan;
        // Lets the compounding period follow the loan's payment frequency before any schedule is
        // built from it.
        saveCompoundingPeriod(loan.getPeriodsPerYear());
        configureViews();
        populateViews();
        if (loanData.isDeferred()) {
            setElaborateVisibility(View.VISIBLE);
            resultsSection.setVisibility(View.VISIBLE);
            if (verifyElaborationInput()) {
                elaborateOnView();
            }
        } else {
            myActivity.setSummaryVisibility(View.GONE);
            if (verifyInput()) {
                updateView();
            }
        }
        bindListeners();
        isLoading = false;
    }

    /**
     * Checks the main form in order and stops at the first problem, showing a field error or an
     * alert and moving focus and the keyboard to that field. Fields that pass are rewritten in
     * normalized form. isValidating is cleared on every return, so these rewrites never count as
     * user edits. Only when the form was edited since the last pass does it call readLoan and mark
     * the loan prepaid, which onStop later uses to save.
     */
    public boolean verifyInput() {
        isValidating = true;
        double amount = LoanFormatUtils.parseNumber(mainAmountInput.getText().toString());
        timePeriodsOptions.select(frequencySpin.getSelectedItemPosition());
        // Term normalized the same way as in readLoan: 0 years 30 months becomes 2 years 6 months.
        int years = LoanFormatUtils.parseInteger("0" + yearsInput.getText().toString());
        int months = LoanFormatUtils.parseInteger("0" + monthsInput.getText().toString());
        if (months >= 12) {
            years += months / 12;
            months %= 12;
        }
        if (isMortgageMode) {
            double homePrice = LoanFormatUtils.parseNumber(homePriceInput.getText().toString());
            boolean isPercent = downPaymentType.getSelectedItemPosition() == 0;
            double downPayment = LoanFormatUtils.parseNumber(downPaymentInput.getText().toString());
            double percent;
            // Percent mode uses the entered value directly; amount mode converts it, so 30000 down
            // on a price of 200000 gives 15 percent.
            if (isPercent) {
                percent = downPayment;
            } else {
                percent = downPayment / homePrice * 100.0;
            }
            // Prices under 10 are rejected. Outside payment mode the same field holds the payment,
            // hence the other message.
            if (homePrice < 10.0) {
                if (paymentMode) {
                    homePriceInput.setError(getString(R.string.form_error_home_price));
                } else {
                    homePriceInput.setError(getString(R.string.form_error_payment));
                }
                showKeyboard(homePriceInput);
                isValidating = false;
                return false;
            }
            homePriceInput.setText(LoanFormatUtils.formatNumberDigits(homePrice, 2));
            double loanAmount;
            if (isPercent) {
                if (percent < 0.0 || percent > 100.0) {
                    downPaymentInput.setError(getString(R.string.form_error_down_payment_percent));
                    showKeyboard(downPaymentInput);
                    isValidating = false;
                    return false;
                }
                // Loan amount from a percent: 200000 at 15 percent down gives 170000.
                loanAmount = homePrice - homePrice * percent / 100.0;
                updatePmiVisibility(percent, mainView);
            } else {
                if (downPayment > homePrice) {
                    downPaymentInput.setError(getString(R.string.form_error_down_payment_amount));
                    showKeyboard(downPaymentInput);
                    isValidating = false;
                    return false;
                }
                loanAmount = homePrice - downPayment;
                updatePmiVisibility(percent, mainView);
            }
            double pmiAmount = LoanFormatUtils.parseNumber(pmiInput.getText().toString());
            // With less than 20 percent down and no positive PMI entered, the alert is shown once
            // and validation stops. After that, amountAlertShown lets a zero PMI pass on later
            // attempts.
            if (percent < 20.0 && pmiAmount <= 0.0 && !amountAlertShown) {
                FragmentManager fm = requireActivity().getSupportFragmentManager();
                AlertDialogs.create(getString(R.string.form_pmi_alert_title), getString(R.string.form_pmi_alert_message)).show(fm, "amount_alert");
                pmiInput.setText(LoanFormatUtils.formatNumber(pmiAmount));
                showKeyboard(pmiInput);
                amountAlertShown = true;
                isValidating = false;
                return false;
            }
            // The derived loan amount goes into the disabled amount field. The under-10 amount
            // check below sits in the else branch, so it applies only to plain loans.
            mainAmountInput.setText(LoanFormatUtils.formatNumberDigits(loanAmount, 2));
            if (isPercent) {
                downPaymentInput.setText(LoanFormatUtils.formatNumberDigits(percent, 3));
            } else {
                downPaymentInput.setText(LoanFormatUtils.formatNumberDigits(downPayment, 2));
            }
        } else if (amount < 10.0) {
            if (paymentMode) {
                mainAmountInput.setError(getString(R.string.form_error_loan_amount));
            } else {
                mainAmountInput.setError(getString(R.string.form_error_payment));
            }
            showKeyboard(mainAmountInput);
            isValidating = false;
            return false;
        }
        // While the months field is hidden, the term must be at least one whole year; otherwise it
        // must total at least one month.
        if (monthsInput.getVisibility() == View.INVISIBLE) {
            if (years <= 0) {
                FragmentManager fm = requireActivity().getSupportFragmentManager();
                AlertDialogs.create(getString(R.string.form_error_term_years)).show(fm, "term_alert");
                showKeyboard(yearsInput);
                isValidating = false;
                return false;
            }
        } else if (years * 12 + months < 1) {
            FragmentManager fm = requireActivity().getSupportFragmentManager();
            AlertDialogs.create(getString(R.string.form_error_term_months)).show(fm, "term_alert");
            showKeyboard(monthsInput);
            isValidating = false;
            return false;
        }
        double interestRate = LoanFormatUtils.parseNumber(annualRateInput.getText().toString());
        // Rates above 1000 are rejected, and no lower bound is checked here.
        if (interestRate > 1000.0) {
            annualRateInput.setError(getString(R.string.form_error_rate));
            showKeyboard(annualRateInput);
            isValidating = false;
            return false;
        }
        annualRateInput.setText(LoanFormatUtils.formatNumberDigits(interestRate, 3));
        monthsInput.setText("" + months);
        yearsInput.setText("" + years);
        // Extra payment checks apply only while the section is open: an amount under 10 or a first
        // period of 0 is rejected.
        if (extraDetailsSection.getVisibility() == View.VISIBLE) {
            double extraAmount = LoanFormatUtils.parseNumber(extraPaymentsInput.getText().toString());
            int extraPeriod = LoanFormatUtils.parseInteger(extraPaymentsNumInput.getText().toString());
            if (extraAmount < 10.0) {
                extraPaymentsInput.setError(getString(R.string.form_error_extra_amount));
                showKeyboard(extraPaymentsInput);
                isValidating = false;
                return false;
            }
            if (extraPeriod == 0) {
                extraPaymentsNumInput.setError(getString(R.string.form_error_extra_period));
                showKeyboard(extraPaymentsNumInput);
                isValidating = false;
                return false;
            }
            extraPaymentsNumInput.setText("" + extraPeriod);
        }
        // The Log call only traces that a dirty form was read into the loan.
        if (isDirty) {
            readLoan();
            loanData.setPrepaid(true);
            myActivity.currentLoan = loanData;
            Log.d("loanStore", "validateInput: loan dirty");
            isDirty = false;
        }
        isValidating = false;
        return true;
    }

    /**
     * Validates the refinance card and copies its values into loanData. When the card is hidden it
     * returns true without touching anything, so callers can call it unconditionally. The selected
     * date is checked against the loan's schedule, which is built first if it has no rows: the
     * paid rows when extra payments are on, otherwise the regular schedule rows.
     */
    public boolean verifyElaborationInput() {
        if (elaborationCard.getVisibility() == View.VISIBLE) {
            isValidating = true;
            double rate = LoanFormatUtils.parseNumber(rateInput.getText().toString());
            if (rate > 100.0) {
                rateInput.setError(getString(R.string.form_error_rate));
                showKeyboard(rateInput);
                isValidating = false;
                return false;
            }
            int years = LoanFormatUtils.parseInteger("0" + termYearsInput.getText().toString());
            // Prefixing 0 makes an empty term field parse as 0, which this check rejects.
            if (years <= 0) {
                termYearsInput.setError(getString(R.string.form_error_refinance_years));
                showKeyboard(termYearsInput);
                isValidating = false;
                return false;
            }
            Calendar current = Calendar.getInstance();
            current.setTime(selectedDate);
            Calendar from = Calendar.getInstance();
            Calendar to = Calendar.getInstance();
            if (loanData.getExtraFrequency() > 0) {
                ArrayList<PaymentRow> rows = loanData.paidRows;
                if (rows == null || rows.isEmpty()) {
                    loanData.buildSchedule(compoundingPeriod);
                }
                if (!loanData.paidRows.isEmpty()) {
                    from.setTime(loanData.paidRows.get(0).getPeriodDate());
                    ArrayList<PaymentRow> paid = loanData.paidRows;
                    to.setTime(paid.get(paid.size() - 1).getPeriodDate());
                }
            } else {
                ArrayList<PaymentRow> rows = loanData.scheduleRows;
                if (rows == null || rows.isEmpty()) {
                    loanData.buildSchedule(compoundingPeriod);
                }
                if (!loanData.scheduleRows.isEmpty()) {
                    from.setTime(loanData.scheduleRows.get(0).getPeriodDate());
                    ArrayList<PaymentRow> schedule = loanData.scheduleRows;
                    to.setTime(schedule.get(schedule.size() - 1).getPeriodDate());
                }
            }
            // The selected date must fall within the payment schedule
            if (current.get(Calendar.YEAR) < from.get(Calendar.YEAR) || (current.get(Calendar.YEAR) == from.get(Calendar.YEAR)
                    ? current.get(Calendar.MONTH) < from.get(Calendar.MONTH)
                    : current.get(Calendar.YEAR) > to.get(Calendar.YEAR)
                    || current.get(Calendar.YEAR) == to.get(Calendar.YEAR) && current.get(Calendar.MONTH) >= to.get(Calendar.MONTH))) {
                // Only year and month are compared. With rows from March of one year to February
                // thirty years later, a February before the first row fails, as does the last
                // row's February or any later month, while the months between pass. In the first
                // row's year only the lower month bound is tested.
                selectedDateInput.setError(getString(R.string.form_error_refinance_date));
                showKeyboard(selectedDateInput);
                isValidating = false;
                return false;
            }
            // Card values are stored only after every check passes. The years field goes to
            // elapsedYears and the cost to principal, the same fields updateElaboration reads
            // back.
            loanData.setAnnualRate(rate);
            loanData.setElapsedYears(years);
            loanData.setCurrentDate(selectedDate);
            loanData.setPrincipal(LoanFormatUtils.parseNumber(costInput.getText().toString()));
            loanData.setPrepayAllowed(includePrepayment.isChecked());
            isValidating = false;
        }
        return true;
    }

    /**
     * Refills the card's inputs from loanData while it is visible. A loan with no refinance date
     * starts at today, and a zero term shows 30 years. The balance before the selected date is
     * recomputed with the current compounding period.
     */
    public void updateElaboration() {
        if (elaborationCard.getVisibility() == View.VISIBLE) {
            rateInput.setText(LoanFormatUtils.formatNumberDigits(loanData.getAnnualRate(), 3));
            if (loanData.getCurrentDate() == null) {
                selectedDate = new Date();
            } else {
                selectedDate = loanData.getCurrentDate();
            }
            selectedDateInput.setText(LoanFormatUtils.formatMonthYear(selectedDate));
            termYearsInput.setText(loanData.getElapsedYears() != 0 ? "" + loanData.getElapsedYears() : "30");
            costInput.setText(LoanFormatUtils.formatNumber(loanData.getPrincipal()));
            includePrepayment.setChecked(loanData.isPrepayAllowed());
            ScheduleTotals totals = new ScheduleTotals();
            double balance = loanData.balanceBeforePeriod(compoundingPeriod, selectedDate, totals);
            balanceAtDateView.setText(LoanFormatUtils.formatNumber(balance));
        }
    }

    /**
     * Rebuilds the schedule with the current compounding period and shows its summary. For a plain
     * loan, the main field and the alternate view swap roles with the solve mode; for a mortgage,
     * the result rows depend on whether PMI applies. isValidating guards the writes into watched
     * fields, and the method returns loanData.
     */
    public LoanSchedule updateView() {
        isValidating = true;
        loanData.buildSchedule(compoundingPeriod);
        String frequencyName = LoanFormatUtils.frequencyLabel(requireActivity(), loanData.getPeriodsPerYear(), Boolean.FALSE);
        if (!isMortgageMode) {
            if (loanData.isSolveForPayment()) {
                alternateAmountView.setText(LoanFormatUtils.formatCurrency(loanData.getPayment()));
                mainAmountInput.setText(LoanFormatUtils.formatNumberDigits(loanData.getCurrentBalance(), 2));
                // The alternate label reads as the frequency name followed by the payment word,
                // for example a monthly payment.
                alternateAmountLabel.setText(frequencyName + " " + getString(R.string.form_payment).toLowerCase());
                mainAmountLabel.setText(getString(R.string.form_loan_amount));
            } else {
                alternateAmountView.setText(LoanFormatUtils.formatCurrency(loanData.getCurrentBalance()));
                mainAmountInput.setText(LoanFormatUtils.formatNumberDigits(loanData.getPayment(), 2));
                mainAmountLabel.setText(getString(R.string.form_payment));
                alternateAmountLabel.setText(getString(R.string.form_loan_amount));
            }
            totalPaymentsView.setText(LoanFormatUtils.formatCurrency(loanData.summary.totalPayments));
            totalInterestView.setText(LoanFormatUtils.formatCurrency(loanData.summary.totalInterest));
            Date lastDate = loanData.summary.lastDate;
            if (lastDate != null) {
                lastPaymentDateView.setText(LoanFormatUtils.formatMonthYear(lastDate));
            }
            if (extraDetailsSection.getVisibility() == View.VISIBLE) {
                ArrayList<PaymentRow> rows = loanData.scheduleRows;
                if (rows != null && rows.size() > 0) {
                    // Savings rows are filled only with the extra section open and a non-empty
                    // schedule, and the saved interest is shown as a positive amount whatever the
                    // sign of extraTotal.
                    timeSavedView.setText(LoanFormatUtils.monthsToText(loanData.summary.extraCount, getActivity(), loanData.getPeriodsPerYear()));
                    interestSavedView.setText(LoanFormatUtils.formatCurrency(Math.abs(loanData.summary.extraTotal)));
                }
            }
        } else {
            AmortizedLoan mortgage = (AmortizedLoan) loanData;
            monthlyTotalView.setText(LoanFormatUtils.formatCurrency(mortgage.summary.monthlyExtras));
            if (mortgage.getFeePercent() < 20.0) {
                paymentTitle.setText(getString(R.string.form_payments_with_pmi));
                // The split PMI display appears only when summary.cutoffIndex is 0 or more.
                // Outside payment mode the PMI payment row is hidden.
                if (mortgage.summary.cutoffIndex >= 0) {
                    if (!paymentMode) {
                        mainView.findViewById(R.id.pmi_payment_row).setVisibility(View.GONE);
                    } else {
                        mainView.findViewById(R.id.pmi_payment_row).setVisibility(View.VISIBLE);
                    }
                    // With a refinanceDate in the summary, the two labels read as the payment
                    // until that month and the payment from it.
                    if (mortgage.summary.refinanceDate != null) {
                        pmiLabel.setText(frequencyName + " " + getString(R.string.form_payment_until).toLowerCase() + " " + LoanFormatUtils.formatMonthYear(mortgage.summary.refinanceDate));
                        alternateAmountLabel.setText(frequencyName + " " + getString(R.string.form_payment_from).toLowerCase() + " " + LoanFormatUtils.formatMonthYear(mortgage.summary.refinanceDate));
                    }
                    mortgageAlternateView.setText(LoanFormatUtils.formatCurrency(mortgage.summary.earlyCost));
                    alternateAmountView.setText(LoanFormatUtils.formatCurrency(mortgage.summary.annualCost));
                }
            } else {
                paymentTitle.setText(getString(R.string.form_payments_no_pmi));
                alternateAmountView.setText(LoanFormatUtils.formatCurrency(mortgage.summary.annualCost));
                alternateAmountLabel.setText(frequencyName + " " + getString(R.string.form_payment).toLowerCase());
            }
            totalPaymentsView.setText(LoanFormatUtils.formatCurrency(mortgage.summary.totalPayments));
            totalInterestView.setText(LoanFormatUtils.formatCurrency(mortgage.summary.totalInterest));
            if (mortgage.summary.lastDate != null) {
                lastPaymentDateView.setText(LoanFormatUtils.formatMonthYear(mortgage.summary.lastDate));
            }
            if (extraDetailsSection.getVisibility() == View.VISIBLE) {
                ArrayList<PaymentRow> rows = loanData.scheduleRows;
                if (rows != null && rows.size() > 0) {
                    timeSavedView.setText(LoanFormatUtils.monthsToText(mortgage.summary.extraCount, getActivity(), loanData.getPeriodsPerYear()));
                    interestSavedView.setText(LoanFormatUtils.formatCurrency(Math.abs(mortgage.summary.extraTotal)));
                }
            }
        }
        isValidating = false;
        return loanData;
    }

    /**
     * Computes the refinance summary, then fills the current-loan column from the loan's own
     * figures and the new-loan column from summary fields. It picks a message by comparing the new
     * regular payment with the current payment and the new total paid with the current total. A
     * lower payment and a lower total is a saving; a lower payment with a higher total costs more
     * overall; a higher payment saves only when the total falls.
     */
    public void elaborateOnView() {
        if (elaborationCard.getVisibility() == View.VISIBLE) {
            loanData.computeSummary(compoundingPeriod);
            currentPaymentView.setText(LoanFormatUtils.formatCurrency(loanData.getPayment()));
            if (loanData.getExtraFrequency() > 0) {
                currentExtraView.setText(LoanFormatUtils.formatCurrency(loanData.getExtraPayment()));
            } else {
                currentExtraView.setText(LoanFormatUtils.formatCurrency(0.0));
            }
            currentTotalView.setText(LoanFormatUtils.formatCurrency(loanData.summary.totalPayments));
            currentInterestView.setText(LoanFormatUtils.formatCurrency(loanData.summary.totalInterest));
            Date lastDate = loanData.summary.lastDate;
            // A missing date shows N/A instead of a month.
            currentPayoffView.setText(lastDate != null ? LoanFormatUtils.formatMonthYear(lastDate) : "N/A");
            newPaymentView.setText(LoanFormatUtils.formatCurrency(loanData.summary.regularPayment));
            if (loanData.isPrepayAllowed()) {
                // The prepay cost appears only when prepayment is allowed; otherwise zero is
                // shown.
                newCostView.setText(LoanFormatUtils.formatCurrency(loanData.summary.shortfall));
            } else {
                newCostView.setText(LoanFormatUtils.formatCurrency(0.0));
            }
            newTotalView.setText(LoanFormatUtils.formatCurrency(loanData.summary.totalPaid));
            newInterestView.setText(LoanFormatUtils.formatCurrency(loanData.summary.interestAccrued));
            Date currentDate = loanData.summary.currentDate;
            newPayoffView.setText(currentDate != null ? LoanFormatUtils.formatMonthYear(currentDate) : "N/A");
            LoanSummary summary = loanData.summary;
            // Example: current payment 1200, new 1000, current total 400000, new total 380000,
            // without prepayment. The lower-payment saving message fills [] with 200 and {} with
            // 20000.
            if (summary.regularPayment < loanData.getPayment()) {
                // With prepayment checked and a lower total, only the total saving is reported; a
                // higher total gets the lower-costs message with the payment drop and the extra
                // cost.
                if (includePrepayment.isChecked()) {
                    if (summary.totalPaid < summary.totalPayments) {
                        String message = getString(R.string.form_refinance_prepay_saves).replace("[]", LoanFormatUtils.formatCurrency(summary.totalPayments - summary.totalPaid));
                        savingsMessage.setText(message);
                        savingsMessage.setTextColor(Color.parseColor("#008000"));
                    } else {
                        String message = getString(R.string.form_refinance_lower_costs).replace("[]", LoanFormatUtils.formatCurrency(loanData.getPayment() - summary.regularPayment))
                                .replace("{}", LoanFormatUtils.formatCurrency(summary.totalPaid - summary.totalPayments));
                        savingsMessage.setText(message);
                        savingsMessage.setTextColor(Color.parseColor("#D2691E"));
                    }
                } else if (summary.totalPaid < summary.totalPayments) {
                    String message = getString(R.string.form_refinance_lower_saves).replace("[]", LoanFormatUtils.formatCurrency(loanData.getPayment() - summary.regularPayment))
                            .replace("{}", LoanFormatUtils.formatCurrency(summary.totalPayments - summary.totalPaid));
                    savingsMessage.setText(message);
                    savingsMessage.setTextColor(Color.parseColor("#008000"));
                } else {
                    String message = getString(R.string.form_refinance_lower_costs).replace("[]", LoanFormatUtils.formatCurrency(loanData.getPayment() - summary.regularPayment))
                            .replace("{}", LoanFormatUtils.formatCurrency(summary.totalPaid - summary.totalPayments));
                    savingsMessage.setText(message);
                    savingsMessage.setTextColor(Color.parseColor("#D2691E"));
                }
                // The payoff line shows payoffDate and the months from the refinance date to it;
                // it is hidden when there is no payoffDate.
                if (summary.payoffDate != null) {
                    String message = getString(R.string.form_refinance_payoff).replace("[]",
                            LoanFormatUtils.formatMonthYear(summary.payoffDate) + " (" + LoanFormatUtils.monthsBetween(summary.payoffDate, loanData.getCurrentDate()) + " " + getString(R.string.form_months_after_refinance) + ")");
                    payoffMessage.setText(message);
                    payoffMessage.setTextColor(Color.parseColor("#008000"));
                    payoffMessage.setVisibility(View.VISIBLE);
                } else {
                    payoffMessage.setVisibility(View.GONE);
                }
            } else {
                // For a payment that is not lower, a falling total gets the higher-payment saving
                // message, and otherwise the no-savings message.
                if (summary.totalPaid < summary.totalPayments) {
                    String message = getString(R.string.form_refinance_higher_saves).replace("[]", LoanFormatUtils.formatCurrency(summary.regularPayment - loanData.getPayment()))
                            .replace("{}", LoanFormatUtils.formatCurrency(summary.totalPayments - summary.totalPaid));
                    savingsMessage.setText(message);
                    savingsMessage.setTextColor(Color.parseColor("#D2691E"));
                } else {
                    savingsMessage.setText(getString(R.string.form_refinance_no_savings));
                    savingsMessage.setTextColor(Color.parseColor("#FF0000"));
                }
                if (summary.payoffDate != null) {
                    String message = getString(R.string.form_refinance_payoff).replace("[]",
                            LoanFormatUtils.formatMonthYear(summary.payoffDate) + " (" + LoanFormatUtils.monthsBetween(summary.payoffDate, loanData.getCurrentDate()) + " " + getString(R.string.form_months_after_refinance) + ")");
                    payoffMessage.setText(message);
                    payoffMessage.setTextColor(Color.parseColor("#D2691E"));
                    payoffMessage.setVisibility(View.VISIBLE);
                } else {
                    payoffMessage.setVisibility(View.GONE);
                }
            }
            // Results are revealed after the first successful comparison and stay visible until
            // the card is closed.
            if (resultsSection.getVisibility() == View.GONE) {
                resultsSection.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be MainActivity; any other activity makes this cast throw.
        myActivity = (MainActivity) context;
    }

    /**
     * Reads the store and preferences before the view exists, since configureViews and
     * initializeUI depend on isMortgageMode and compoundingPeriod. For a Canada locale, a missing
     * or zero compounding_period defaults to 2 and is saved; other locales default to 12 without
     * saving.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLoanStore = ((LoanCalculatorApp) requireActivity().getApplication()).getLoanStore();
        prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        // getLocales is used above API 23; older versions read the older locale field.
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.M ? requireActivity().getResources().getConfiguration().getLocales().get(0)
                : requireActivity().getResources().getConfiguration().locale).equals(Locale.CANADA)) {
            if ((compoundingPeriod = LoanFormatUtils.parseInteger(prefs.getString("compounding_period", "0"))) == 0) {
                compoundingPeriod = 2;
                prefs.edit().putString("compounding_period", "" + compoundingPeriod).apply();
            }
        } else {
            compoundingPeriod = LoanFormatUtils.parseInteger(prefs.getString("compounding_period", "12"));
        }
        isMortgageMode = mLoanStore.isMortgageMode();
        isValidating = false;
        Log.d("loanStore", "onCreate isMortgageMode: " + isMortgageMode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mainView must be set before initializeUI, which looks up every widget in it.
        mainView = inflater.inflate(R.layout.fragment_loan_form, container, false);
        initializeUI(false);
        return mainView;
    }

    @Override
    public void onStop() {
        // Stores the loan only when verifyInput has read an edit into it. With no selected loan in
        // the store it becomes the draft; a titled loan is added and saved; an untitled loan while
        // a loan is selected is not stored.
        if (loanData.isPrepaid()) {
            Log.d("loanStore", "onStop: isMortgageMode " + mLoanStore.isMortgageMode());
            if (mLoanStore.hasNoSelection()) {
                mLoanStore.setDraftLoan(loanData);
                mLoanStore.saveDraft(getContext());
            } else if (loanData.getTitle() != null && !loanData.getTitle().isEmpty()) {
                mLoanStore.addLoan(loanData);
                mLoanStore.save(getContext());
            }
        }
        super.onStop();
    }

    /**
     * Marks the form edited and tells the activity a refresh is pending, except while the fragment
     * itself is loading or validating, so only user edits count.
     */
    private class DirtyTextWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            if (!isValidating && !isLoading) {
                isDirty = true;
                myActivity.markRefreshPending();
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }
    }

    /**
     * Keeps the derived loan amount and the PMI rows in step with the price and down payment as
     * they change. A percent above 100, or an amount not below the price, leaves the loan amount
     * as it was until verifyInput reports the error. For example, 10 percent on a price of 300000
     * gives 270000. The write to the amount field goes through its dirty watcher.
     */
    private class DownPaymentTextWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            double downPayment = LoanFormatUtils.parseNumber(downPaymentInput.getText().toString());
            double price = LoanFormatUtils.parseNumber(homePriceInput.getText().toString());
            if (downPaymentType.getSelectedItemPosition() == 0) {
                if (downPayment <= 100.0) {
                    mainAmountInput.setText(LoanFormatUtils.formatNumberDigits(price - price * downPayment / 100.0, 2));
                    updatePmiVisibility(downPayment, mainView);
                }
            } else if (downPayment < price) {
                mainAmountInput.setText(LoanFormatUtils.formatNumberDigits(price - downPayment, 2));
                updatePmiVisibility(downPayment / price * 100.0, mainView);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }
    }
}
