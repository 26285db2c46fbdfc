package finance.loan;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class LoanScheduleTest
{
  /**
   * clear() zeroes the time fields, so two calls with the same day give equal Dates. Calendar
   * months start at 0, hence month - 1.
   */
  static Date date( int year, int month, int day )
  {
    Calendar c = Calendar.getInstance();
    c.clear();
    c.set( year, month - 1, day );
    return c.getTime();
  }

  /**
   * The month has no leading zero, e.g. "2025-8".
   */
  static String ym( Date d )
  {
    Calendar c = Calendar.getInstance();
    c.setTime( d );
    return c.get( Calendar.YEAR ) + "-" + (c.get( Calendar.MONTH ) + 1);
  }

  static LoanSchedule loan( double amount, int years, int months, double rate, int perYear, Date start )
  {
    return new LoanSchedule( "t", "o", amount, years, months, 0, rate, perYear, start, false );
  }

  // independent annuity formulas
  static double annuity( double pv, double r, double n )
  {
    // Level payment for n periods at rate r. Example: 100000 at 0.005 over 360 gives 599.55.
    return pv * r / (1 - Math.pow( 1 + r, -n ));
  }

  static double balanceAfter( double pv, double pmt, double r, int k )
  {
    // Balance left after k payments. The opening balance grows by (1+r)^k, and the payments are
    // taken off as a future-value annuity.
    return pv * Math.pow( 1 + r, k ) - pmt * (Math.pow( 1 + r, k ) - 1) / r;
  }

  @Test
  public void solvesPaymentOrAmountAndTotals()
  {
    LoanSchedule l = loan( 100000, 30, 0, 6, 12, date( 2025, 1, 15 ) );
    // The argument is the number of compounding periods a year; buildSchedule(2) below compounds
    // twice a year.
    l.buildSchedule( 12 );
    assertEquals( 599.55, l.getPayment(), 0.005 );
    assertEquals( 360, l.scheduleRows.size() );
    assertEquals( 0, l.scheduleRows.get( 359 ).getBalance(), 1e-6 );
    assertEquals( 599.5505 * 360, l.summary.totalPayments, 0.05 );
    assertEquals( l.summary.totalPayments - 100000, l.summary.totalInterest, 1e-6 );
    assertEquals( "2054-12", ym( l.summary.lastDate ) );

    // the amount from a given payment: present value of 360 payments
    l.setSolveForPayment( false );
    l.setPayment( 500 );
    l.buildSchedule( 12 );
    // 500 * (1 - 1.005^-360) / 0.005 = about 83395.8.
    assertEquals( 500 * (1 - Math.pow( 1.005, -360 )) / 0.005, l.getCurrentBalance(), 1e-6 );

    // zero rate: payment = amount / n, amount = payment * n
    LoanSchedule z = loan( 1200, 1, 0, 0, 12, date( 2025, 1, 15 ) );
    z.buildSchedule( 12 );
    assertEquals( 100, z.getPayment(), 1e-9 );
    z.setSolveForPayment( false );
    z.setPayment( 50 );
    z.buildSchedule( 12 );
    assertEquals( 600, z.getCurrentBalance(), 1e-9 );
  }

  @Test
  public void rateBasisAndCompoundingGiveThePeriodRate()
  {
    // 6% nominal, 0.5% per month, and the equivalent effective 6.1678% all give 599.55
    double[][] cases = { { 0, 6 }, { 1, 0.5 }, { 2, 100 * (Math.pow( 1.005, 12 ) - 1) } };
    for( double[] c : cases )
    {
      LoanSchedule l = loan( 100000, 30, 0, c[1], 12, date( 2025, 1, 15 ) );
      l.setRateBasis( (int) c[0] );
      l.buildSchedule( 12 );
      assertEquals( "basis " + c[0], 599.5505, l.getPayment(), 0.0001 );
    }
    // compounded twice a year, paid monthly: rate per month 1.03^(1/6) - 1
    LoanSchedule l = loan( 100000, 30, 0, 6, 12, date( 2025, 1, 15 ) );
    l.buildSchedule( 2 );
    // 1.03^(1/6) - 1 = about 0.004939 a month.
    assertEquals( annuity( 100000, Math.pow( 1.03, 1 / 6.0 ) - 1, 360 ), l.getPayment(), 1e-6 );
  }

  @Test
  public void fractionalTermIsRoundedUpAndLastPaymentCut()
  {
    // one month paid every two weeks: 26/12 periods of 1000 / (26/12) = 461.54
    LoanSchedule l = loan( 1000, 0, 1, 0, 26, date( 2025, 1, 15 ) );
    // 26/12 = 2.1667 periods round up to 3 rows. 1000 / 2.1667 = 461.54 is paid twice and leaves
    // 76.92 for the last row. Its date is Jan 15 + 2 * 14 days = Feb 12.
    ArrayList<PaymentRow> rows = l.buildPaymentRows( 12, true );
    assertEquals( 3, rows.size() );
    assertEquals( 461.538, rows.get( 0 ).getPayment(), 0.001 );
    assertEquals( 76.923, rows.get( 2 ).getPayment(), 0.001 );
    assertEquals( 0, rows.get( 2 ).getBalance(), 1e-9 );
    assertEquals( date( 2025, 2, 12 ), rows.get( 2 ).getPeriodDate() );
  }

  @Test
  public void extraPaymentsFollowFrequencyAndStopAtPayoff()
  {
    // 1200 at 0%, 100 a month; 150 extra every 3rd month from month 2
    LoanSchedule l = loan( 1200, 1, 0, 0, 12, date( 2025, 1, 15 ) );
    l.setExtraFrequency( 4 );
    l.setExtraPayment( 150 );
    l.setExtraPaymentPeriod( 2 );
    l.buildSchedule( 12 );
    // balances 1100 850 750 650 400 300 200 0: the last extra is cut to what is owed
    assertEquals( 12, l.scheduleRows.size() );
    assertEquals( 8, l.paidRows.size() );
    PaymentRow p2 = l.paidRows.get( 1 ), p8 = l.paidRows.get( 7 );
    assertEquals( 250, p2.getPayment(), 1e-9 );
    assertEquals( 850, p2.getBalance(), 1e-9 );
    assertTrue( p2.isExtraFlag() );
    assertFalse( l.paidRows.get( 2 ).isExtraFlag() );
    assertEquals( 200, p8.getPayment(), 1e-9 );
    assertEquals( 0, p8.getBalance(), 1e-9 );
    assertEquals( 4, l.summary.extraCount );
    assertEquals( 1200, l.summary.totalPayments, 1e-9 );
    assertEquals( "2025-8", ym( l.summary.lastDate ) );

    // once only (-1): 500 extra in month 3, then 100 a month
    l.setExtraFrequency( -1 );
    l.setExtraPayment( 500 );
    l.setExtraPaymentPeriod( 3 );
    l.buildSchedule( 12 );
    // Balances run 1100, 1000, 400 (100 + 500 extra), then 300, 200, 100, 0, which makes 7 rows.
    assertEquals( 7, l.paidRows.size() );
    assertEquals( 400, l.paidRows.get( 2 ).getBalance(), 1e-9 );

    // with interest the saving is the interest not paid
    LoanSchedule m = loan( 100000, 30, 0, 6, 12, date( 2025, 1, 15 ) );
    m.setExtraFrequency( 12 );
    m.setExtraPayment( 100 );
    m.setExtraPaymentPeriod( 1 );
    m.buildSchedule( 12 );
    // (1.005)^n = 699.55 / (699.55 - 500) -> n = 251.4, so 252 rows
    assertEquals( 252, m.paidRows.size() );
    assertFalse( m.paidRows.get( 5 ).isExtraFlag() );
    double paid = 0, interest = 0;
    for( PaymentRow r : m.paidRows )
    {
      paid += r.getPayment();
      interest += r.getInterest();
    }
    assertEquals( paid, m.summary.totalPayments, 1e-6 );
    assertEquals( interest, m.summary.totalInterest, 1e-6 );
    // The principal is the same both ways, so what is paid less than the full-term 599.5505 * 360
    // is interest saved.
    assertEquals( 599.5505 * 360 - paid, m.summary.extraTotal, 0.05 );
  }

  @Test
  public void annualYearlyAndSummaryRows()
  {
    // 1200 at 0% from October: 3 payments in the first calendar year, 9 in the next
    LoanSchedule l = loan( 1200, 1, 0, 0, 12, date( 2025, 10, 15 ) );
    // Rows follow calendar years. October to December is 3 payments (300), leaving 900 for 2026.
    ArrayList<PaymentRow> years = l.buildAnnualRows( 12, true );
    assertEquals( 2, years.size() );
    assertEquals( 300, years.get( 0 ).getPayment(), 1e-9 );
    assertEquals( 900, years.get( 0 ).getBalance(), 1e-9 );
    assertEquals( 900, years.get( 1 ).getPrincipal(), 1e-9 );
    assertEquals( 0, years.get( 1 ).getBalance(), 1e-9 );
    assertEquals( "2026-1", ym( years.get( 1 ).getPeriodDate() ) );
    // one payment a year: each year's row carries its own closing balance
    ArrayList<PaymentRow> annual = loan( 3000, 3, 0, 0, 1, date( 2025, 6, 15 ) ).buildAnnualRows( 12, true );
    assertEquals( 3, annual.size() );
    assertEquals( 2000, annual.get( 0 ).getBalance(), 1e-9 );
    assertEquals( 1000, annual.get( 1 ).getBalance(), 1e-9 );

    // over 10 years: one row per 12 periods, the last partial; up to 10 years: one per period
    LoanSchedule g = loan( 13300, 11, 1, 0, 12, date( 2025, 1, 15 ) );
    ArrayList<SummaryRow> groups = g.buildYearlyRows( 12 );
    assertEquals( 12, groups.size() );
    assertEquals( 1200, groups.get( 0 ).getPrincipal(), 1e-9 );
    assertEquals( 100, groups.get( 11 ).getPrincipal(), 1e-9 );
    assertEquals( 24, loan( 2400, 2, 0, 0, 12, date( 2025, 1, 15 ) ).buildYearlyRows( 12 ).size() );

    // full-term interest without extras, then the interest actually scheduled with extras
    LoanSchedule m = loan( 100000, 30, 0, 6, 12, date( 2025, 1, 15 ) );
    m.setExtraFrequency( 12 );
    m.setExtraPayment( 100 );
    m.setExtraPaymentPeriod( 1 );
    // Called before buildSchedule. Row 0 is the full-term interest without extras, 599.5505 * 360
    // - 100000 = 115838.2.
    ArrayList<SummaryRow> sum = m.buildSummaryRows( 12, "regular", "extra" );
    m.buildSchedule( 12 );
    assertEquals( 599.5505 * 360 - 100000, sum.get( 0 ).getInterest(), 0.05 );
    assertEquals( m.summary.totalInterest, sum.get( 1 ).getInterest(), 1e-6 );
  }

  @Test
  public void balanceBeforePeriod()
  {
    LoanSchedule l = loan( 100000, 30, 0, 6, 12, date( 2025, 1, 15 ) );
    ScheduleTotals tot = new ScheduleTotals();
    double pmt = annuity( 100000, 0.005, 360 );
    double b3 = balanceAfter( 100000, pmt, 0.005, 3 );
    // April's row is the 4th: balance after 3 payments, with those 3 summed
    assertEquals( b3, l.balanceBeforePeriod( 12, date( 2025, 4, 2 ), tot ), 1e-6 );
    assertEquals( 3, tot.matchIndex );
    assertEquals( 3 * pmt, tot.paymentSum, 1e-6 );
    assertEquals( 3 * pmt - (100000 - b3), tot.interestSum, 1e-6 );
    // first month: the starting balance
    assertEquals( 100000, l.balanceBeforePeriod( 12, date( 2025, 1, 31 ), tot ), 0 );
    assertEquals( 0, tot.matchIndex );
    // outside the schedule: 0, sums of every row
    assertEquals( 0, l.balanceBeforePeriod( 12, date( 2024, 12, 1 ), tot ), 0 );
    assertEquals( 360 * pmt, tot.paymentSum, 1e-6 );
  }

  @Test
  public void refinanceProjection()
  {
    // 2400 at 0% over 2 years (100 a month); refinance the 1200 left in January 2026
    LoanSchedule l = loan( 2400, 2, 0, 0, 12, date( 2025, 1, 15 ) );
    // The new terms are rate 0, term 2 years and cost 0, read as the comments here read them. The
    // old loan has 1200 left after 12 payments.
    l.setCurrentDate( date( 2026, 1, 10 ) );
    l.setAnnualRate( 0 );
    l.setElapsedYears( 2 );
    l.setPrincipal( 0 );
    // new payment 1200 / 24 = 50; the 50 difference prepays, so 12 payments of 100
    l.setPrepayAllowed( true );
    l.computeSummary( 12 );
    assertEquals( 50, l.summary.regularPayment, 1e-9 );
    assertEquals( 50, l.summary.shortfall, 1e-9 );
    // The 1200 already paid in 2025 plus the 1200 paid after refinancing.
    assertEquals( 1200 + 1200, l.summary.totalPaid, 1e-9 );
    assertEquals( "2026-12", ym( l.summary.currentDate ) );
    // With no cost to recover, the first new month already breaks even.
    assertEquals( "2026-1", ym( l.summary.payoffDate ) );
    // without prepaying: 24 payments of 50
    l.setPrepayAllowed( false );
    l.computeSummary( 12 );
    assertEquals( 2400, l.summary.totalPaid, 1e-9 );
    assertEquals( "2027-12", ym( l.summary.currentDate ) );

    // at 12% (1% a month) with cost 100: the 1300 is paid over 24 months
    l.setAnnualRate( 12 );
    l.setPrincipal( 100 );
    l.computeSummary( 12 );
    // The 1300 is the 1200 still owed plus the cost of 100, financed together.
    double pmt = annuity( 1300, 0.01, 24 );
    assertEquals( pmt, l.summary.regularPayment, 1e-9 );
    assertEquals( 24 * pmt + 1200, l.summary.totalPaid, 1e-6 );
    assertEquals( 24 * pmt - 1300, l.summary.interestAccrued, 1e-6 );

    // shorter new term: the date where the interest saved covers the cost.
    // 12000 at 12% over 3 years, refinanced at 0% over 1 year in January 2026 for 200:
    // old interest in months 13, 14, 15 is 84.67, 81.53, 78.36 -> 244.56 >= 200 in March
    LoanSchedule s = loan( 12000, 3, 0, 12, 12, date( 2025, 1, 15 ) );
    s.setCurrentDate( date( 2026, 1, 10 ) );
    s.setAnnualRate( 0 );
    s.setElapsedYears( 1 );
    s.setPrincipal( 200 );
    s.computeSummary( 12 );
    // The old loan's balance after its first 12 payments, which is the amount refinanced.
    double b12 = balanceAfter( 12000, annuity( 12000, 0.01, 36 ), 0.01, 12 );
    assertEquals( (b12 + 200) / 12, s.summary.regularPayment, 1e-6 );
    assertEquals( "2026-3", ym( s.summary.payoffDate ) );
  }
}
