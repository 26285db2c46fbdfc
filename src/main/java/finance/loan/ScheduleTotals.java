/*
 * Extra results from balanceBeforePeriod: the sums of the rows before the matched row, and that
 * row's index.
 */
package finance.loan;

public class ScheduleTotals
{
  double paymentSum;
  double interestSum;
  int matchIndex;
}
