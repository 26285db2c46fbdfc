/*
 * Extends a generic loan schedule with mortgage costs: yearly tax and insurance, a periodic fee,
 * and a surcharge charged as a yearly percent of the balance while it stays above 80% of price.
 * generatePaymentRows is the core amortization loop, and buildPaymentRows wraps it. buildSchedule,
 * buildSummaryRows, buildYearlyRows and buildAnnualRows read its rows or the cached scheduleRows
 * and paidRows to produce totals, per-year groupings and a Summary. Each row stores the per-period
 * fixed cost in its year-extra field and the surcharge in its year-accrued field, which the
 * aggregators sum. Price and the surcharge rate are read when rows are built, so rows built before
 * they change keep the old threshold and surcharge.
 */
package mortgage;

import finance.loan.LoanSchedule;
import finance.loan.LoanSummary;
import finance.loan.PaymentRow;
import finance.loan.SummaryRow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AmortizedLoan extends LoanSchedule {
    /**
     * buildSchedule replaces this with a new Summary each time scheduleRows is non-empty and
     * leaves it untouched otherwise.
     */
    public Summary summary;
    /**
     * Tax and insurance are yearly amounts; both are divided by periodsPerYear to get the
     * per-period fixed cost.
     */
    double tax;
    double insurance;
    double annualFee;
    /**
     * Yearly surcharge rate in percent, applied to the balance while it exceeds 80% of price; the
     * constructor stores its pmi argument here.
     */
    double surcharge;
    /**
     * Basis for the 80% surcharge threshold and for turning a dollar fee into a percent.
     */
    double price;
    /**
     * A dollar amount or a percent of price, depending on percentFee; see getFeeAmount and
     * getFeePercent.
     */
    double feeRate;
    boolean interestOnly;
    // could be a fixed amount or a % of loan amount
    boolean percentFee;

    /**
     * Passes the schedule arguments to LoanSchedule, which takes solve_payment ahead of principal,
     * and keeps the mortgage-cost values in this class.
     */
    public AmortizedLoan(String title, String owner_name, String description,
            String tag, String code, String region, double principal,
            int months, int years, int interest_basis, double interest,
            Date first_date, int extra_payment_frequency, double extra_principal,
            int extra_payment_period, int frequency, double price,
            double fee_rate, double tax, double insurance, double pmi,
            boolean interest_only, double annual_fee, boolean percent_fee,
            boolean advance, boolean solve_payment, double payment) {
        super(title, owner_name, description, tag, code, region,
                solve_payment, principal, months, years,
                interest_basis, interest, first_date, frequency, payment,
                extra_payment_frequency, extra_principal, extra_payment_period, advance);
        this.price = price;
        this.feeRate = fee_rate;
        this.tax = tax;
        this.insurance = insurance;
        surcharge = pmi;
        this.interestOnly = interest_only;
        annualFee = annual_fee;
        percentFee = percent_fee;
    }

    /**
     * Converts the monthly fee into the amount charged per payment period.
     */
    private double feePerPeriod() {
        double fee = annualFee; // default for switch statement
        // Example: a fee of 10 with 26 periods per year gives 10 * 12 / 26 ≈ 4.62 per period; any
        // frequency not listed, such as 12, returns the fee unchanged.
        switch (periodsPerYear) {
            case 1: return fee * 12;
            case 2: return fee * 6;
            case 4: return fee * 3;
            case 26: return fee * (12 / 26.0);
            case 24: return fee * (12 / 24.0);
        }
        return fee;
    }

    public boolean isInterestOnly() {
        return interestOnly;
    }

    /**
     * Computed as a dollar amount or a percentage of the loan. Make sure to
     * call setPercentFee() to specify which.
     */
    public void setFeeRate(double rate) {
        this.feeRate = rate;
    }
    public void setPercentFee(boolean pct_fee) {
        this.percentFee = pct_fee;
    }
    public void setAnnualFee(double fee) {
        this.annualFee = fee;
    }
    public void setInterestOnly(boolean i_o) {
        this.interestOnly = i_o;
    }
    public void setPrice(double price) {
        this.price = price;
    }
    /**
     * Sets price so that the current balance equals the price less the fee. With a 5 percent fee
     * and a balance of 190,000, price = 190,000 / 0.95 = 200,000; with a dollar fee of 10,000,
     * price = 200,000. A percent fee of zero or less leaves price equal to the balance.
     */
    public void updatePrice() {
        this.price = getCurrentBalance();
        if (isPercentFee()) {
            if (feeRate > 0) price = getCurrentBalance()/ (1 - getFeeRate() /100);
        } else
            price = getCurrentBalance() + getFeeRate();
    }
    public void setSurcharge(double surcharge) {
        this.surcharge = surcharge;
    }
    public void setInsurance(double amount) {
        this.insurance = amount;
    }
    public void setTax(double amount) {
        this.tax = amount;
    }

    // Summarizes the schedule: row where pmi stops, payments with fixed costs, and totals.
    @Override
    public void buildSchedule(int compounding_period) {
        // Runs the base build before scanning scheduleRows.
        super.buildSchedule(compounding_period);
        // Surcharge threshold, e.g. 160,000 for a 200,000 price.
        double pmi_threshold = (getPrice() * 80)/100;
        double fixed_cost = (tax + insurance)/periodsPerYear + feePerPeriod();
        double pmi_cost = 0;
        // The surcharge amount is fixed from the opening balance: 0.5 percent on 200,000 with 12
        // periods gives 83.33 per period, or 0 when the balance already sits at or below the
        // threshold.
        if (currentBalance  > pmi_threshold) {
            pmi_cost = surcharge / 100 * currentBalance  / periodsPerYear;
        }
        if (scheduleRows != null && scheduleRows.size() > 0) {
            int cutoff_row = -1;
            double monthlies = 0, pmi_payments = 0, scheduled_payments = 0, scheduled_interest = 0;
            int nrows = scheduleRows.size();
            for (int i = 0; i < nrows; i++) {
                PaymentRow row = scheduleRows.get(i);
                monthlies += fixed_cost;
                scheduled_payments += row.getPayment();
                scheduled_interest += row.getInterest();
                // balance + payment - interest is the balance before this row's principal came
                // off, so cutoff_row is the first row that opens at or below the threshold.
                if (row.getBalance() + row.getPayment() - row.getInterest() <= pmi_threshold)
                    // Balance < 80% loan value: when I start paying less pmi.
                    if (cutoff_row == -1)
                        cutoff_row = i;
                // Surcharge totals come from each row's year-accrued value rather than pmi_cost
                // times the row count.
                pmi_payments += row.getYearAccrued();
            }
            summary = new Summary();
            summary.cutoffIndex = cutoff_row;
            summary.monthlyExtras = pmi_cost + fixed_cost;
            // Without extra payments the schedule rows serve as the paid rows; with them, a second
            // pass builds paidRows including extras, and the summary compares the two passes.
            if (getExtraFrequency() == 0)  {
                // Refinance date and early cost are set only when the fee is under 20 percent and
                // some row crossed the threshold; otherwise they keep their defaults.
                if (getFeePercent() < 20 && cutoff_row >= 0 && cutoff_row < nrows) {
                    // date when end pmi = first pmi period when balance < threshold.
                    summary.refinanceDate = scheduleRows.get(cutoff_row).getPeriodDate();
                    summary.earlyCost = getPayment() + pmi_cost + fixed_cost; // (pmi+princ+int+tax+ins)
                }
                summary.annualCost = getPayment() + fixed_cost; // princ+int+tax+ins+fee
                // Principal and interest, plus the fixed cost of every row, plus the surcharge
                // carried on the rows.
                summary.totalPayments = scheduled_payments + monthlies + pmi_payments;
                summary.totalInterest = scheduled_interest;
                summary.lastDate = scheduleRows.get(nrows-1).getPeriodDate();
            } else {
                // Replaces the paidRows field, so later summary and annual builds reuse this
                // schedule with extras.
                paidRows = buildPaymentRows(compounding_period, false);
                cutoff_row = -1;
                monthlies = 0;
                pmi_payments = 0;
                double payments = 0, interests = 0;
                Date refi_date = null;
                int paid_rows = paidRows.size();
                // If paidRows comes back empty, the summary keeps only the cutoffIndex and
                // monthlyExtras set above; cutoffIndex still indexes scheduleRows, and the cutoff
                // found below only picks the refinance date.
                if (paid_rows > 0) {
                    for (int i = 0; i < paid_rows; i++) {
                        PaymentRow row = paidRows.get(i);
                        if (row.getBalance() + row.getPayment() - row.getInterest() <= pmi_threshold)
                            if (cutoff_row == -1)
                                cutoff_row = i;
                        payments += paidRows.get(i).getPayment();
                        interests += paidRows.get(i).getInterest();
                        // Year-extra holds the per-row fixed cost, so this sums the same costs the
                        // first branch added as monthlies.
                        monthlies += row.getYearExtra();
                        pmi_payments += row.getYearAccrued();
                        if (refi_date == null && paidRows.get(i).getPayment() == 0) {
                            // first row without a payment
                            refi_date = paidRows.get(i).getPeriodDate();
                        }
                    }
                    if (getFeePercent() < 20 && cutoff_row >= 0 && cutoff_row < paid_rows) {
                        // date when end pmi = first pmi row when balance < threshold.
                        summary.refinanceDate = paidRows.get(cutoff_row).getPeriodDate();
                        summary.earlyCost = getPayment() + pmi_cost + fixed_cost;
                    }
                    summary.annualCost = getPayment() + fixed_cost;
                    summary.totalPayments = payments + monthlies + pmi_payments;
                    summary.totalInterest = interests;
                    summary.lastDate = paidRows.get(paid_rows - 1).getPeriodDate();
                    // Periods removed by the extras: 360 scheduled rows against 300 paid rows
                    // gives 60. extraTotal is the scheduled payment total minus the paid total.
                    summary.extraCount = nrows - paid_rows;
                    summary.extraTotal = scheduled_payments - payments;
                }

            }

        }
    }

    /**
     * Generate 2 rows: total interest over the loan and interest of the paid rows.
     */
    @Override
    public ArrayList<SummaryRow> buildSummaryRows(int compounding_period, String regularTitle, String extraTitle) {
        ArrayList<SummaryRow> result = new ArrayList<SummaryRow>();
        // Reuses the cached paidRows when present, else builds rows with extras.
        ArrayList<PaymentRow> rows = paidRows != null && paidRows.size() > 0 ? paidRows
                : buildPaymentRows(compounding_period, false);
        // Total interest is computed from the level payment at periodRate(12), independent of
        // compounding_period.
        double level_payment = this.computePayment(periodRate(12), totalPeriods());
        // Example: 360 periods at a level payment of 1,000 on a 200,000 balance gives 360,000 -
        // 200,000 = 160,000.
        double totinterest = totalPeriods() * level_payment - currentBalance;
        double interest = 0, extra = 0, accrued = 0;
        for (PaymentRow r : rows) {
            interest += r.getInterest();
            extra += r.getYearExtra();
            accrued += r.getYearAccrued();
        }
        // Total interest on entire loan, not just interest to date.
        result.add(new SummaryRow(regularTitle, currentBalance, totinterest, extra, accrued));
        // Both rows share the extra and accrued totals from rows; only the interest differs.
        result.add(new SummaryRow(extraTitle, currentBalance, interest, extra, accrued));
        return result;
    }

    /**
     * Generate summary by year, using scheduled rows.
     */
    @Override
    public ArrayList<SummaryRow> buildYearlyRows(int compounding_period) {
        ArrayList<SummaryRow> result = new ArrayList<SummaryRow>();
        double interests = 0, extra = 0, accrued = 0, principals = 0;
        ArrayList<PaymentRow> rows = buildPaymentRows(compounding_period, false);
        int nrows = rows.size();
        // Terms of 120 months or less get one row per period; longer terms are grouped by year.
        if (getTermYears() * 12 + getTermMonths() <= 10 * 12) {
            // Show every row
            for (int i = 0; i < nrows; i++) {
                result.add(new SummaryRow("", rows.get(i).getPrincipal(),
                        rows.get(i).getInterest(), rows.get(i).getYearExtra(),
                        rows.get(i).getYearAccrued()));
            }
        } else {
            for (int i = 0; i < nrows; i++) {
                // Flushes the previous group when i reaches a multiple of periodsPerYear: with 12
                // per year, rows 0-11 go out at i = 12, and 360 rows give 30 groups, counting the
                // one written after the loop.
                if (i != 0 && i % periodsPerYear == 0) {
                    result.add(new SummaryRow("", principals, interests, extra, accrued));
                    principals = 0;
                    interests = 0;
                    extra = 0;
                    accrued = 0;
                }
                interests += rows.get(i).getInterest();
                principals += rows.get(i).getPrincipal();
                extra += rows.get(i).getYearExtra();
                accrued += rows.get(i).getYearAccrued();
            }
            // Last row.
            if (interests > 0 || principals > 0)
                result.add(new SummaryRow("", principals, interests, extra,  accrued));
        }
        return result;
    }

    /**
     * A full, non-paged build that starts at nextDate with the current balance and period 1.
     */
    @Override
    public ArrayList<PaymentRow> buildPaymentRows(int compounding_period, boolean without_extra) {
        return generatePaymentRows(compounding_period, without_extra, false, true);
    }

    /**
     * Core amortization loop. Rows run from nextDate until the balance reaches zero or
     * ceil(totalPeriods()) periods have passed. Each row gets the per-period fixed cost and, while
     * its opening balance exceeds 80% of price, the fixed surcharge amount. With cachePage set it
     * returns at most 24 rows per call: fresh starts a page at period 1, and later calls continue
     * from savedIndex, savedDate, savedBalance and savedPeriod.
     */
    @Override
    public ArrayList<PaymentRow> generatePaymentRows(int compounding_period, boolean without_extra, boolean cachePage, boolean fresh) {
        ArrayList<PaymentRow> rows = new ArrayList<PaymentRow>();
        double interest, principal;
        Date date_start = nextDate;
        double balance = 0;
        double nperiods = totalPeriods();
        // Local copy: reduced on the row that pays off the loan.
        double extra = extraPayment;
        double rate = periodRate(compounding_period);
        // Side effect before the loop: either the stored payment is recomputed from the rate and
        // term, or the stored balance is recomputed as the present value of the stored payment.
        if (solveForPayment)
            this.payment = computePayment(rate, nperiods);
        else
            this.currentBalance = presentValueOfPayments(rate, nperiods);
        balance = this.currentBalance;
        double fixed_cost = (tax + insurance) / periodsPerYear + feePerPeriod(); // (tax+ins+fee)
        double pmi_threshold = (price * 80) / 100;
        double pmi_cost = 0;
        if (currentBalance > pmi_threshold) {
            pmi_cost = surcharge / 100 * currentBalance / periodsPerYear;
        }
        // Period number of the next extra payment; -1 never matches pay_num, which turns extras
        // off.
        int extra_paid_row = extraPaymentPeriod;
        // Summary annual table does not take into account extra principal payments.
        if (extraFrequency == 0 || without_extra) {
            extra_paid_row = -1;
        }
        int pay_num, yearnum;
        if (cachePage) {
            // set extra_paid_row, date_start and balance from saved data.
            if (fresh) {
                savedIndex = extra_paid_row;
                savedDate = date_start;
                savedBalance = balance;
                savedPeriod = 1;
                pay_num = 1;
            } else {
                // have saved data from previous pass
                extra_paid_row = savedIndex;
                date_start = savedDate;
                balance = savedBalance;
                pay_num = savedPeriod;
            }
        } else {
            pay_num = 1;
        }
        double payment = this.payment; // reduced on the last row
        // Make sure, we include the last row.
        while (pay_num <= Math.ceil(nperiods) && balance > 0) {
            yearnum = 0;
            // Year number is set on the first row of each year.
            if (periodsPerYear > 1 && (pay_num - 1) % periodsPerYear == 0) {
                yearnum = ((pay_num - 1) / periodsPerYear) + 1;
            }
            // rate is the per-period rate, so interest is charged on the opening balance.
            interest = balance * rate;
            if (pay_num == extra_paid_row) {
                // add extra payment to regular payment
                if (payment + extra >= interest + balance) {
                    if (payment >= interest + balance) {
                        // Payment covers balance and interest, so reduce payment.
                        payment = interest + balance;
                        extra = 0;
                    } else {
                        // Extra covers only what the payment leaves open.
                        extra = balance + interest - payment;
                    }
                }
                principal = payment - interest;
                balance = balance - principal - extra;
                // Integer division: false for yearly periods or when the extra falls on every
                // period (12 / 12 == 1); a frequency of -1 sets it unless there is one period per
                // year.
                boolean extra_only = (periodsPerYear != 1 && ((periodsPerYear / extraFrequency) != 1 || extraFrequency == -1));
                PaymentRow row = new PaymentRow(pay_num, yearnum, payment + extra, principal + extra,
                        interest, balance, date_start, extra_only);
                // The surcharge is judged on the opening balance, which is balance + principal +
                // extra.
                if (balance + principal + extra > pmi_threshold) {
                    row.setYearAccrued(pmi_cost);
                } else {
                    row.setYearAccrued(0);
                }
                row.setYearExtra(fixed_cost);
                rows.add(row);
                // Steps to the next extra period: 12 periods per year with extraFrequency 4 gives
                // every 3rd period, while extraFrequency -1 adds -12, so pay_num never meets it
                // again and the extra is paid once.
                extra_paid_row = extra_paid_row + (periodsPerYear / extraFrequency);
            } else {
                // After this reduction the balance becomes 0 and the loop ends, so the lower
                // payment is never reused.
                if (payment >= interest + balance) {
                    // Payment covers balance and interest, so reduce payment.
                    payment = interest + balance;
                }
                principal = payment - interest; // part of the payment that is not interest
                balance = balance - principal;
                PaymentRow row = new PaymentRow(pay_num, yearnum, payment, principal, interest, balance, date_start, false);
                if (balance + principal > pmi_threshold) {
                    row.setYearAccrued(pmi_cost);
                } else {
                    row.setYearAccrued(0);
                }
                row.setYearExtra(fixed_cost);
                rows.add(row);
            }
            // set date of next period
            date_start = advanceByPeriod(date_start);
            pay_num++;
            // In paged mode the page ends once pay_num is 24 past the saved period. The state
            // saved below lets the next call pick up from there.
            if (cachePage && pay_num - savedPeriod == 24)
                break;
        }
        // Saved on the last page too; a later non-fresh call starting from a zero balance returns
        // no rows.
        if (cachePage) {
            savedIndex = extra_paid_row;
            savedDate = date_start;
            savedBalance = balance;
            savedPeriod = pay_num;
        }
        return rows;
    }
    /**
     * Generate summary by year for the monthly payments, starting at the next payment date.
     */
    @Override
    public ArrayList<PaymentRow> buildAnnualRows(int compounding_period, boolean for_scheduled) {
        ArrayList<PaymentRow> rows = new ArrayList<PaymentRow>();
        double payments = 0, principals = 0, interests = 0, balances = 0, extra = 0, accrued = 0;
        ArrayList<PaymentRow> monthlyRows;
        // for_scheduled uses the cached scheduleRows, else a fresh build that skips extras;
        // otherwise it uses the cached paidRows, else a build with extras.
        if (for_scheduled) {
            if (scheduleRows != null && scheduleRows.size() > 0) {
                monthlyRows = scheduleRows;
            } else {
                monthlyRows = buildPaymentRows(compounding_period, true);
            }
        } else {
            if (paidRows != null && paidRows.size() > 0)
                monthlyRows = paidRows;
            else
                monthlyRows  = buildPaymentRows(compounding_period, false);
        }
        int num = 0, yr_num = 1;
        // date_start marks the year being summed; it starts at the next payment date and moves to
        // the first row of each new year.
        Date date_start = getNextDate();

        for (PaymentRow r : monthlyRows) {
            Calendar calThis = Calendar.getInstance();
            calThis.setTime(r.getPeriodDate());
            Calendar calMoNext = Calendar.getInstance();
            calMoNext.setTime(date_start);
            // Rows are grouped by calendar year in the default time zone, not in 12-period blocks:
            // with monthly payments and a next date in November, the first annual row holds two
            // periods.
            if (calMoNext.get(Calendar.YEAR) == calThis.get(Calendar.YEAR)) {
                payments += r.getPayment();
                balances = r.getBalance();
                interests += r.getInterest();
                principals += r.getPrincipal();
                accrued += r.getYearAccrued();
                extra += r.getYearExtra();
            } else {
                // First instance of new year: write payments for previous year.
                num++;
                // Carries the previous year's totals, its closing balance, and yr_num taken from
                // that year's last row, since yr_num is updated only after this check.
                PaymentRow row = new PaymentRow(num, yr_num, payments, principals, interests, balances, date_start, false);
                row.setYearAccrued(accrued);
                row.setYearExtra(extra);
                rows.add(row);
                payments = r.getPayment();
                balances = r.getBalance();
                interests = r.getInterest();
                principals = r.getPrincipal();
                accrued = r.getYearAccrued();
                extra = r.getYearExtra();
                date_start = r.getPeriodDate();
            }
            yr_num = r.getYearIndex();
        }
        // Row for the last year.
        if (payments > 0) {
            PaymentRow row = new PaymentRow(num + 1, yr_num, payments, principals, interests, 0, date_start, false);
            row.setYearAccrued(accrued);
            row.setYearExtra(extra);
            rows.add(row);
        }
        return rows;
    }

    @Override
    public AmortizedLoan clone() {
        // Builds a copy through the constructor with currentBalance as the principal; cached rows
        // and the summary are not passed along, and only memo and prepaid are copied afterwards.
        AmortizedLoan loan = new AmortizedLoan(title, ownerName, description, tag , code, region,
                currentBalance, termMonths, termYears, rateBasis, interestRate, nextDate, extraFrequency,
                extraPayment, extraPaymentPeriod, periodsPerYear, price, feeRate, tax, insurance,
                surcharge, interestOnly, annualFee, percentFee, paymentsInAdvance, solveForPayment,
                payment);
        loan.memo = memo;
        loan.prepaid = prepaid;
        return loan;
    }

    /**
     * Fee is either a % or a dollar amount.
     */
    public double getFeeAmount() {
        double fee = getFeeRate();
        // With a percent fee, the rate is applied to price, e.g. 2 percent of 250,000 gives 5,000;
        // otherwise the dollar rate is returned.
        if (isPercentFee()) fee = (getFeePercent() * getPrice()) / 100;
        return fee;
    }
    public double getFeeRate() {
        return feeRate;
    }
    public double getAnnualFee() {
        return annualFee;
    }
    public double getFeePercent() {
        double fee = getFeeRate();
        // Converts a dollar fee to a percent of price: 10,000 on 200,000 gives 5. A zero price
        // yields Infinity or NaN under double division rather than an exception.
        if (!isPercentFee()) fee = (getFeeRate() / getPrice())* 100;
        return fee;
    }
    public double getPrice() {
        return price;
    }
    public double getSurcharge() {
        return surcharge;
    }
    public double getInsurance() {
        return insurance;
    }
    public double getTax() {
        return tax;
    }
    public boolean isPercentFee() {
        return percentFee;
    }

    /**
     * Adds mortgage results to LoanSummary. buildSchedule creates and fills a new instance, and
     * any field it does not reach keeps its Java default, so a null refinanceDate means the fee or
     * cutoff condition did not hold.
     */
    public static class Summary extends LoanSummary implements Serializable {
        // int extraCount: = schedule.nrows - paid.nrows
        // double extraTotal: schedule payments - paid payments
        public double monthlyExtras;// pmi + fixed costs per period
        public double earlyCost; // payment + pmi + fixed costs while pmi applies
        public double annualCost;// payment + fixed costs
        public Date refinanceDate; // date when balance falls below 80%
        /**
         * -1 when no scheduled row opens at or below 80% of price; the index refers to
         * scheduleRows.
         */
        public int cutoffIndex; // when loan fell below 80%

        public Summary() {
            super();
        }
    }

}
