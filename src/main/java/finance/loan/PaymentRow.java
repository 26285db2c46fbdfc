/*
 * One schedule row: generatePaymentRows makes one per payment period, and buildAnnualRows makes
 * one per calendar year, summing the amounts and then setting the yearly totals.
 */
package finance.loan;

import java.io.Serializable;
import java.util.Date;

public class PaymentRow implements Serializable
{
  private int periodNumber;
  /**
   * In period rows, this is the year number on the first period of each year and 0 on every other
   * period; for example, period 13 of a monthly loan gets 2.
   */
  private int yearIndex;
  private double payment;
  /**
   * Includes any extra payment, so in period rows payment minus interest equals principal.
   */
  private double principal;
  private double interest;
  /**
   * Balance left after this payment; annual rows copy the last row's balance, and the final annual
   * row uses 0.
   */
  private double balance;
  private Date periodDate;
  private boolean extraFlag;

// annual totals, set only on annual rows
  private double yearAccrued;
  private double yearExtra;

  //------------------------------------------------------------------------------------------------

  public PaymentRow( int periodNumber, int yearIndex, double payment, double principal, double interest, double balance, Date periodDate, boolean extraFlag )
  {
    this.periodNumber = periodNumber;
    this.yearIndex = yearIndex;
    this.payment = payment;
    this.principal = principal;
    this.interest = interest;
    this.balance = balance;
    this.periodDate = periodDate;
    this.extraFlag = extraFlag;
  }
  
  public double getBalance()
  {
    return balance;
  }
  public Date getPeriodDate()
  {
    return periodDate;
  }
  public double getInterest()
  {
    return interest;
  }
  public int getPeriodNumber()
  {
    return periodNumber;
  }
  public double getPayment()
  {
    return payment;
  }
  public double getYearAccrued()
  {
    return yearAccrued;
  }
  public double getPrincipal()
  {
    return principal;
  }
  public double getYearExtra()
  {
    return yearExtra;
  }

  public int getYearIndex()
  {
    return yearIndex;
  }

  public boolean isExtraFlag()
  {
    return extraFlag;
  }

  public void setYearAccrued( double yearAccrued )
  {
    this.yearAccrued = yearAccrued;
  }

  public void setYearExtra( double yearExtra )
  {
    this.yearExtra = yearExtra;
  }
}
