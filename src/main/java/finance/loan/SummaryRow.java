/*
 * A fixed row of totals: buildSummaryRows makes one for each schedule variant, and buildYearlyRows
 * makes one per year or per period, with an empty label and both other amounts zero.
 */
package finance.loan;

public class SummaryRow
{
  public SummaryRow( String title, double principal, double interest, double accrued, double extra )
  {
    this.principal = principal;
    this.interest = interest;
    this.accrued = accrued;
    this.extra = extra;
    this.label = title;
  }
  
  public double getInterest()
  {
    return interest;
  }
  public double getExtra()
  {
    return extra;
  }
  public double getPrincipal()
  {
    return principal;
  }
  public double getAccrued()
  {
    return accrued;
  }

  final double principal;
  final double interest;
  final double accrued;
  final double extra;
  final String label;
}
