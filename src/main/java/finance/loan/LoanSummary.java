/*
 * Holds the loan totals as public fields: buildSchedule sets the fields from startingBalance
 * through extraTotal, and computeSummary sets the rest, from regularPayment on.
 */
package finance.loan;

import java.io.Serializable;
import java.util.Date;

public class LoanSummary implements Serializable
{
  public double startingBalance;
  public double periodicPayment;
  public double totalPayments;
  public double totalInterest;
  public Date lastDate;
  public int extraCount;
  public double extraTotal;
  public double regularPayment;
  public double shortfall;
  public double totalPaid;
  public double interestAccrued;
  public Date payoffDate;
  public Date currentDate;
}
