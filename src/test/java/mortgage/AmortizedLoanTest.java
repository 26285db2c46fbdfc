package mortgage;

import static org.junit.Assert.*;

import finance.loan.PaymentRow;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class AmortizedLoanTest
{
  static final Date START = date( 2025, 1 );

  static Date date( int year, int month )
  {
    Calendar c = Calendar.getInstance();
    c.clear();
    // Every date falls on the 15th, so the Date comparisons below only depend on year and month.
    c.set( year, month - 1, 15 );
    return c.getTime();
  }

  // 30 years at 6%, monthly; tax 3000 and insurance 1200 a year, HOA 50 a month, PMI 0.5%.
  // Callers pass months before years, as LoanStore does.
  static AmortizedLoan mortgage( double amount, double down, boolean percent, int perYear )
  {
    AmortizedLoan m = new AmortizedLoan( "", "", "", "", "", "", amount, 0, 30, 0, 6, START,
                                         0, 0, 0, perYear, 0, down, 3000, 1200, 0.5, false, 50, percent, false, true, 0 );
    // Called before getPrice, which reads the price derived here. With 10% down, 225000 / 0.9 =
    // 250000.
    m.updatePrice();
    return m;
  }

  static double annuity( double pv, double r, double n )
  {
    return pv * r / (1 - Math.pow( 1 + r, -n ));
  }

  // first period k whose opening balance is at or below t, paying pmt a period at rate r
  static int firstAtOrBelow( double pv, double pmt, double r, double t )
  {
    // Smallest k with (pv - pmt/r)(1+r)^k + pmt/r <= t. This needs pmt > r * pv, or the log is
    // taken of a non-positive number.
    return (int) Math.ceil( Math.log( (pmt - r * t) / (pmt - r * pv) ) / Math.log( 1 + r ) );
  }

  @Test
  public void pmiStopsAtEightyPercentOfPrice()
  {
    // 10% down: price 250000, PMI while the opening balance is above 200000
    AmortizedLoan m = mortgage( 225000, 10, true, 12 );
    assertEquals( 250000, m.getPrice(), 1e-6 );
    m.buildSchedule( 12 );
    double pmt = annuity( 225000, 0.005, 360 );
    assertEquals( 1348.99, m.getPayment(), 0.005 );
    int k = firstAtOrBelow( 225000, pmt, 0.005, 200000 );
    assertEquals( 89, k );
    assertEquals( k, m.summary.cutoffIndex );
    // Row 89 counted from January 2025 is June 2032.
    assertEquals( date( 2032, 6 ), m.summary.refinanceDate );
    // PMI 0.5% of 225000 / 12 = 93.75; fixed (3000 + 1200) / 12 + 50 = 400
    assertEquals( 493.75, m.summary.monthlyExtras, 1e-9 );
    assertEquals( pmt + 493.75, m.summary.earlyCost, 1e-6 );
    assertEquals( pmt + 400, m.summary.annualCost, 1e-6 );
    // The last row that pays PMI and the first that does not.
    PaymentRow before = m.scheduleRows.get( k - 1 ), after = m.scheduleRows.get( k );
    assertEquals( 93.75, before.getYearAccrued(), 1e-9 );
    assertEquals( 0, after.getYearAccrued(), 0 );
    assertEquals( 400, after.getYearExtra(), 1e-9 );

    // yearly sums: a full PMI year, then 2032 with PMI in January..May only
    ArrayList<PaymentRow> years = m.buildAnnualRows( 12, true );
    assertEquals( 30, years.size() );
    assertEquals( 12 * 93.75, years.get( 0 ).getYearAccrued(), 1e-6 );
    assertEquals( 12 * 400, years.get( 0 ).getYearExtra(), 1e-6 );
    // Rows 84 to 88 are January to May 2032; row 89, June, has none.
    assertEquals( 5 * 93.75, years.get( 7 ).getYearAccrued(), 1e-6 );
    // the total counts the PMI of the k rows that pay it
    assertEquals( 360 * (pmt + 400) + k * 93.75, m.summary.totalPayments, 0.01 );

    // one payment a year: each year's row carries its own closing balance
    AmortizedLoan a = mortgage( 225000, 10, true, 1 );
    a.buildSchedule( 1 );
    ArrayList<PaymentRow> annual = a.buildAnnualRows( 1, true );
    assertEquals( a.scheduleRows.get( 1 ).getBalance(), annual.get( 1 ).getBalance(), 1e-6 );
  }

  @Test
  public void noPmiFromTwentyPercentDownAndFixedCostsPerPeriod()
  {
    // 50000 down on 200000 is 20%: no PMI, no PMI end date
    AmortizedLoan m = mortgage( 200000, 50000, false, 12 );
    assertEquals( 250000, m.getPrice(), 1e-6 );
    // 50000 down on a price of 250000 is 20%.
    assertEquals( 20, m.getFeePercent(), 1e-9 );
    m.buildSchedule( 12 );
    double pmt = annuity( 200000, 0.005, 360 );
    assertEquals( 400, m.summary.monthlyExtras, 1e-9 );
    assertNull( m.summary.refinanceDate );
    assertEquals( 360 * (pmt + 400), m.summary.totalPayments, 0.01 );
    assertEquals( 360 * pmt - 200000, m.summary.totalInterest, 0.01 );

    // quarterly: 4200 / 4 + 3 * 50 = 1200; every two weeks: 4200 / 26 + 50 * 12 / 26 = 184.62
    AmortizedLoan q = mortgage( 200000, 20, true, 4 );
    // 30 years 1 month is 361 months: 361 / 3 = 120.33 quarters.
    q.setTermMonths( 1 );
    q.buildSchedule( 4 );
    assertEquals( 1200, q.summary.monthlyExtras, 1e-9 );
    // 30 years 1 month quarterly is 120.33 periods: the 121st pays the rest off
    assertEquals( 121, q.scheduleRows.size() );
    assertEquals( 0, q.scheduleRows.get( 120 ).getBalance(), 1e-6 );
    AmortizedLoan b = mortgage( 200000, 20, true, 26 );
    b.buildSchedule( 26 );
    assertEquals( 184.615, b.summary.monthlyExtras, 0.001 );
  }

  @Test
  public void extraPaymentsEndLoanAndPmiEarlier()
  {
    AmortizedLoan m = mortgage( 225000, 10, true, 12 );
    m.setExtraFrequency( 12 );
    m.setExtraPayment( 200 );
    m.setExtraPaymentPeriod( 1 );
    m.buildSchedule( 12 );
    double pmt = annuity( 225000, 0.005, 360 ) + 200;
    int k = firstAtOrBelow( 225000, pmt, 0.005, 200000 );
    // (1.005)^n = pmt / (pmt - 1125) -> n = 259.8, so 260 payments
    int n = firstAtOrBelow( 225000, pmt, 0.005, 0 );
    // Row 52 counted from January 2025 is May 2029.
    assertEquals( 52, k );
    assertEquals( 260, n );
    assertEquals( 360, m.scheduleRows.size() );
    assertEquals( n, m.paidRows.size() );
    assertEquals( 100, m.summary.extraCount );
    assertEquals( date( 2029, 5 ), m.summary.refinanceDate );
    assertEquals( m.paidRows.get( n - 1 ).getPeriodDate(), m.summary.lastDate );
    double paid = 0, interest = 0;
    for( PaymentRow r : m.paidRows )
    {
      paid += r.getPayment();
      interest += r.getInterest();
    }
    assertEquals( interest, m.summary.totalInterest, 1e-6 );
    assertEquals( paid - 225000, interest, 1e-6 );
    assertEquals( 360 * (pmt - 200) - paid, m.summary.extraTotal, 0.01 );
    // fixed costs and PMI of the paid rows only
    assertEquals( paid + n * 400 + k * 93.75, m.summary.totalPayments, 0.01 );
  }
}
