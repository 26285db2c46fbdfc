package finance.loan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Amortization schedule for one loan, built from either a given payment or a payment solved from
 * the balance. Building a schedule overwrites payment or currentBalance, and fills scheduleRows,
 * paidRows and summary.
 */
public class LoanSchedule implements Serializable
{

// loan terms
  protected String title;
  protected String ownerName;
  protected double currentBalance;
  protected int termMonths;
  protected int termYears;
  protected int rateBasis;
  protected double interestRate;
  protected Date nextDate;
  protected int periodsPerYear;
  protected double payment;
  protected boolean solveForPayment;
  protected boolean paymentsInAdvance;
  /**
   * Also reset to the current time by the constructor, so a clone never carries the original's
   * value.
   */
  protected Date currentDate;                 // date used by computeSummary to locate the current schedule row
  protected int elapsedYears;
  protected double principal;
  protected double annualRate;
  protected String description;
  protected String tag;
  protected String code;
  protected String region;

// extra payment terms
  protected int extraFrequency;
  protected double extraPayment;
  /**
   * Compared against 1-based pay periods, so -1 means no extra payment is ever matched.
   */
  protected int extraPaymentPeriod;           // first period with an extra payment
  
// flags
  protected boolean prepaid;
  protected boolean deferred;
  protected boolean balloon;
  protected boolean prepayAllowed;
  
  protected String memo;

// schedules without and with extra payments
  public ArrayList<PaymentRow> scheduleRows;
  public ArrayList<PaymentRow> paidRows;

// summary totals
  public LoanSummary summary;

// state variables for saving partial series of payments during schedule construction
  protected double savedBalance;
  protected int savedPeriod;
  protected int savedIndex;
  protected Date savedDate;

//------------------------------------------------------------------------------------------------

  public boolean isSolveForPayment()
  {
    return solveForPayment;
  }

  public int getRateBasis()
  {
    return rateBasis;
  }

  public String getRegion()
  {
    return region;
  }

  public boolean isDeferred()
  {
    return deferred;
  }

  public boolean isPrepayAllowed()
  {
    return prepayAllowed;
  }

  public void setPrepayAllowed( boolean prepayAllowed )
  {
    this.prepayAllowed = prepayAllowed;
  }

  public int getElapsedYears()
  {
    return elapsedYears;
  }

  public String getDescription()
  {
    return description;
  }

  public boolean isBalloon()
  {
    return balloon;
  }

  public void setBalloon( boolean balloon )
  {
    this.balloon = balloon;
  }

  public double getPrincipal()
  {
    return principal;
  }

  public double getInterestRate()
  {
    return interestRate;
  }

  public boolean isPaymentsInAdvance()
  {
    return paymentsInAdvance;
  }

  public int getExtraFrequency()
  {
    return extraFrequency;
  }

  public Date getNextDate()
  {
    return nextDate;
  }

  public double getCurrentBalance()
  {
    return currentBalance;
  }

  public String getOwnerName()
  {
    return ownerName;
  }

  public boolean isPrepaid()
  {
    return prepaid;
  }

  public void setPrepaid( boolean prepaid )
  {
    this.prepaid = prepaid;
  }

  public void setCurrentBalance( double currentBalance )
  {
    this.currentBalance = currentBalance;
  }

  public void setSolveForPayment( boolean solveForPayment )
  {
    this.solveForPayment = solveForPayment;
  }

  public void setNextDate( Date nextDate )
  {
    this.nextDate = nextDate;
  }

  public void setInterestRate( double interestRate )
  {
    this.interestRate = interestRate;
  }

  public void setPayment( double payment )
  {
    this.payment = payment;
  }

  public void setPeriodsPerYear( int periodsPerYear )
  {
    this.periodsPerYear = periodsPerYear;
  }

  public void setExtraPaymentPeriod( int extraPaymentPeriod )
  {
    this.extraPaymentPeriod = extraPaymentPeriod;
  }

  public void setTermYears( int termYears )
  {
    this.termYears = termYears;
  }

  public void setTermMonths( int termMonths )
  {
    this.termMonths = termMonths;
  }

  /**
   * Returns the date one payment period later. A periodsPerYear value not listed below leaves the
   * date unchanged, so every row would share one date. Calendar clamps the day when adding months,
   * and the clamped day carries forward: Jan 31 becomes Feb 28, then Mar 28.
   */
  protected Date advanceByPeriod( Date date )
  {
    Calendar cdate = Calendar.getInstance();
    cdate.setTime( date );
    switch( periodsPerYear )
    {
// monthly
      case 12:
        cdate.add( Calendar.MONTH, 1 );
        break;

// quarterly
      case 4:
        cdate.add( Calendar.MONTH, 3 );
        break;

// annually
      case 1:
        cdate.add( Calendar.YEAR, 1 );
        break;

// semiannually
      case 2:
        cdate.add( Calendar.MONTH, 6 );
        break;

// twice a month
      case 24:
        cdate.add( Calendar.DAY_OF_YEAR, 15 );
        break;

// every two weeks
      case 26:
        cdate.add( Calendar.DAY_OF_YEAR, 14 );
        break;
    }
    return cdate.getTime();
  }

  public void setExtraFrequency( int extraFrequency )
  {
    this.extraFrequency = extraFrequency;
  }

  public void setRateBasis( int rateBasis )
  {
    this.rateBasis = rateBasis;
  }

  public void setExtraPayment( double extraPayment )
  {
    this.extraPayment = extraPayment;
  }

  public void setTitle( String title )
  {
    this.title = title;
  }

  public void setOwnerName( String ownerName )
  {
    this.ownerName = ownerName;
  }

// return the rate per payment period given rate basis and nper compounding periods per year
  protected double periodRate( int nper )
  {
    double effectiveRate;
    switch( rateBasis )
    {
// nominal annual rate
      case 0:
        effectiveRate = interestRate / 100.0;
        break;

// rate per compounding period
      case 1:
        effectiveRate = interestRate * nper / 100.0;
        break;

// effective annual rate converted to a nominal annual rate
      case 2:
        effectiveRate = (Math.pow( interestRate / 100.0 + 1, 1.0 / nper ) - 1) * nper;
        break;

      // An unknown basis gives a zero rate, which the payment and present-value formulas handle
      // through their zero-rate branches.
      default:
        effectiveRate = 0.0;
        break;
    }
    return Math.pow( effectiveRate / nper + 1, (double) nper / periodsPerYear ) - 1;
  }

  public double getPayment()
  {
    return payment;
  }

  /**
   * Inverse of computePayment. The zero-rate branch avoids dividing by zero, and nper may be
   * fractional.
   */
  protected double presentValueOfPayments( double periodRate, double nper )
  {
    double pv;
    if( periodRate == 0 )
    {
      pv = payment * nper;
    }
    else
    {
      pv = payment * (1 - 1 / Math.pow( 1 + periodRate, nper )) / periodRate;
    }
    return pv;
  }

//------------------------------------------------------------------------------------------------

  public double getAnnualRate()
  {
    return annualRate;
  }

  public Date getCurrentDate()
  {
    return currentDate;
  }

  public void setCurrentDate( Date currentDate )
  {
    this.currentDate = currentDate;
  }

  public void setElapsedYears( int elapsedYears )
  {
    this.elapsedYears = elapsedYears;
  }

  public void setPrincipal( double principal )
  {
    this.principal = principal;
  }

  public void setAnnualRate( double annualRate )
  {
    this.annualRate = annualRate;
  }

  public String getTitle()
  {
    return title;
  }

  public void setPaymentsInAdvance( boolean paymentsInAdvance )
  {
    this.paymentsInAdvance = paymentsInAdvance;
  }

  public String getTag()
  {
    return tag;
  }

  public String getMemo()
  {
    return memo;
  }

  public void setMemo( String memo )
  {
    this.memo = memo;
  }

  public String getCode()
  {
    return code;
  }

  public void setDeferred( boolean deferred )
  {
    this.deferred = deferred;
  }

  public int getTermYears()
  {
    return termYears;
  }

  public int getTermMonths()
  {
    return termMonths;
  }

  public int getTotalTermMonths()
  {
    return getTermMonths() + getTermYears() * 12;
  }

  public int getPeriodsPerYear()
  {
    return periodsPerYear;
  }

  public double getExtraPayment( )
  {
    return extraPayment;
  }
  
  public int getExtraPaymentPeriod()
  {
    return extraPaymentPeriod;
  }

//------------------------------------------------------------------------------------------------

  public LoanSchedule( String title, String ownerName, double currentBalance, int termYears,
                       int termMonths, int rateBasis, double interestRate, int periodsPerYear, Date nextDate, boolean paymentsInAdvance)
  {
    this.title = title;
    this.ownerName = ownerName;
    this.currentBalance = currentBalance;
    this.termMonths = termMonths;
    this.termYears = termYears;
    this.rateBasis = rateBasis;
    this.interestRate = interestRate;
    this.periodsPerYear = periodsPerYear;
    this.nextDate = nextDate;
    this.solveForPayment = true;
    this.paymentsInAdvance = paymentsInAdvance;
    currentDate = new Date();

// initialize state for save series of payments
    savedBalance = currentBalance;
    savedPeriod = 0;
    savedIndex = -1;
    savedDate = new Date();
  }

  /**
   * May be fractional. 30 years 6 months monthly gives 366; 0 years 1 month biweekly gives 26/12,
   * about 2.17. The schedule loop rounds this up.
   */
  protected double totalPeriods()
  {
    return termYears * periodsPerYear + (termMonths / 12.0) * periodsPerYear;
  }

  /**
   * Level payment that amortizes currentBalance over nper periods. Example: 100000 at 0.005 over
   * 360 periods gives about 599.55.
   */
  protected double computePayment( double periodRate, double nper )
  {
    double payment;
    if( periodRate == 0 )
    {
      payment = currentBalance / nper;
    }
    else
    {
      payment = (periodRate * Math.pow( 1 + periodRate, nper ) / (Math.pow( 1 + periodRate, nper ) - 1)) * currentBalance;
    }
    return payment;
  }

//------------------------------------------------------------------------------------------------
// full payment schedule, with or without extra payments
  public ArrayList buildPaymentRows( int compoundingPeriod, boolean withoutExtra )
  {
    // Runs without segment state, so the saved fields are left alone.
    return generatePaymentRows( compoundingPeriod, withoutExtra, false, true );
  }

  /**
   * compoundingPeriod is passed to periodRate as the number of compounding periods per year. With
   * fromSaved set, at most 24 periods are built per call: toSaved starts a new series at period 1,
   * and otherwise the call resumes where the last one stopped.
   */
  public ArrayList generatePaymentRows( int compoundingPeriod, boolean withoutExtra, boolean fromSaved, boolean toSaved )
  {
// total number of payment periods
    double nper = totalPeriods();

    int extraPaymentPeriod = this.extraPaymentPeriod;
    double extraPayment = this.extraPayment;

    double periodRate = periodRate( compoundingPeriod );

// no extra payments when the extra frequency is zero or they are not wanted
    if( extraFrequency == 0 || withoutExtra )
      extraPaymentPeriod = -1;

// either the payment is solved from the balance or the balance from the payment
    if( solveForPayment )
    {
      payment = computePayment( periodRate, nper );
    }
    else
    {
// future pmt is given so compute n.p.v. of all remaining payments at current periodRate
      currentBalance = presentValueOfPayments( periodRate, nper );
    }

// schedule vars
    ArrayList scheduleRows = new ArrayList();
    PaymentRow ps;
    Date dateNextPayment = nextDate;
    double balance = currentBalance;
    double interest = 0;
    double rpayment = payment;
    double rextraPayment = extraPayment;
    int payPeriod = 1;

// when building in segments, either start a new segment or resume from the saved state
    if( fromSaved )
    {
      if( toSaved )
      {
// save incoming state
        savedIndex = extraPaymentPeriod;
        savedDate = dateNextPayment;
        savedBalance = balance;
        savedPeriod = payPeriod;
      }
      else
      {
// initialize to saved state
        extraPaymentPeriod = savedIndex;
        dateNextPayment = savedDate;
        balance = savedBalance;
        payPeriod = savedPeriod;
      }
    }

    // Stops at the rounded-up term or as soon as the balance is paid off, whichever comes first.
    while( payPeriod <= Math.ceil( nper ) && balance > 0 )
    {
// year number on the first period of each year, otherwise 0
      int yearIndex = 0;
      // With periodsPerYear 12, period 1 gives 1, period 13 gives 2, and every other period gives
      // 0. Annual or unknown frequencies always give 0.
      if( periodsPerYear <= 1 || ((payPeriod - 1) % periodsPerYear != 0) )
        yearIndex = 0;
      else
        yearIndex = (payPeriod - 1) / periodsPerYear + 1;

// interest for this period
      interest = balance * periodRate;

// check for occurrence of extra payment
      if( payPeriod == extraPaymentPeriod )
      {

// regular payment plus extra payment
        double totalPayment = rpayment + rextraPayment;

// get payoff amount at this period
        double fullPayment = balance + interest;

// limit the payments to the payoff amount
        if( totalPayment >= fullPayment )
        {
          if( rpayment >= fullPayment )
          {
// regular payment alone pays off the balance
            rpayment = fullPayment;
            rextraPayment = 0;
          }
          else
          {
            rextraPayment = fullPayment - rpayment;
          }
        }

// get regular payment component of principal paid
        double rprincipal = rpayment - interest;
        balance = balance - rprincipal - rextraPayment;

// flagged unless payments are annual or extra payments come once per period
        boolean extraFlag = periodsPerYear != 1 && (periodsPerYear / extraFrequency != 1 || extraFrequency == -1);
        ps = new PaymentRow( payPeriod, yearIndex, rpayment + rextraPayment, rprincipal + rextraPayment, interest, balance, dateNextPayment, extraFlag );
        scheduleRows.add( ps );

// period of the next extra payment
        extraPaymentPeriod += periodsPerYear / extraFrequency;
      }
      else
      {
// no extra payment
        double fullPayment = interest + balance;

// contribution to principal is from regular payment only
        if( rpayment >= fullPayment )
          rpayment = fullPayment;

// reduce balance by regular payment
        double rprincipal = rpayment - interest;
        balance -= rprincipal;

// add payment and reduced balance to schedule
        ps = new PaymentRow( payPeriod, yearIndex, rpayment, rprincipal, interest, balance, dateNextPayment, false );
        scheduleRows.add( ps );
      }

// next period
      dateNextPayment = advanceByPeriod( dateNextPayment );

      ++payPeriod;

// when building in segments, stop once 24 periods from the saved period have been added
      if( fromSaved && (payPeriod - savedPeriod == 24) )
      {
        break;
      }

    }

// save state to preserve the last pay period and extra payment period
    if( fromSaved )
    {
      savedIndex = extraPaymentPeriod;
      savedDate = dateNextPayment;
      savedBalance = balance;
      savedPeriod = payPeriod;
    }

    return scheduleRows;
  }

  /**
   * Returns two rows: the interest over the full term without extras, then the interest actually
   * scheduled with extras. The first row always compounds monthly through periodRate(12), whatever
   * compoundingPeriod is.
   */
  public ArrayList buildSummaryRows( int compoundingPeriod, String regularTitle, String extraTitle )
  {
    ArrayList summaryRows = new ArrayList();

    // Built first, so currentBalance and payment reflect the solved values before they are read
    // below.
    ArrayList scheduleRows = buildPaymentRows( compoundingPeriod, false );

    double nper = totalPeriods();
    double periodRate = periodRate( 12 );
    double principal = currentBalance;

// interest over the full term without extra payments
    double fullPayment = computePayment( periodRate, nper );
    // Example: 599.55 * 360 - 100000 gives about 115838 of interest.
    double interest = (fullPayment * nper) - currentBalance;

// totals of the schedule with extra payments
    double scheduleInterest = 0;
    double extra = 0;
    double accrued = 0;

    for( Object scheduleRow : scheduleRows )
    {
      scheduleInterest += ((PaymentRow)scheduleRow).getInterest();
      extra += ((PaymentRow)scheduleRow).getYearExtra();
      accrued += ((PaymentRow)scheduleRow).getYearAccrued();
    }

    SummaryRow sr = new SummaryRow( regularTitle, principal, interest, extra, accrued );
    summaryRows.add( sr );

    sr = new SummaryRow( extraTitle, principal, scheduleInterest, extra, accrued );
    summaryRows.add( sr );

    return summaryRows;
  }

  /**
   * Groups schedule rows by the calendar year of their payment date, starting with the year of
   * nextDate. A year's row is written when the first payment of the next year is reached.
   */
  public ArrayList buildAnnualRows( int compoundingPeriod, boolean withoutExtra )
  {

    ArrayList scheduleRows = buildPaymentRows( compoundingPeriod, withoutExtra );

    ArrayList annualSchedule = new ArrayList();

    double totalInterest = 0.0;
    double totalPrincipal = 0.0;
    double totalPayment = 0.0;
    double cumulativeAccrued = 0.0;
    double cumulativeReserve = 0.0;
    double balance = 0.0;
    int yearNumber = 0;
    int yearIndex = 1;

    Date date = getNextDate();

    for( Object scheduleRow : scheduleRows )
    {
      Calendar pcal = Calendar.getInstance();
      pcal.setTime( ((PaymentRow)scheduleRow).getPeriodDate() );

// payments in the same calendar year are accumulated; a new year closes the current annual row
// and starts the next one from this schedule row
      Calendar annualSchedRowCal = Calendar.getInstance();
      annualSchedRowCal.setTime( date );
      if( annualSchedRowCal.get( Calendar.YEAR ) == pcal.get( Calendar.YEAR ) )
      {
        totalPayment += ((PaymentRow)scheduleRow).getPayment();
        balance = ((PaymentRow)scheduleRow).getBalance();
        totalInterest += ((PaymentRow)scheduleRow).getInterest();
        totalPrincipal += ((PaymentRow)scheduleRow).getPrincipal();
        cumulativeAccrued += ((PaymentRow)scheduleRow).getYearAccrued();
        cumulativeReserve += ((PaymentRow)scheduleRow).getYearExtra();
      }
      else
      {
// save annual summary
        ++yearNumber;
        PaymentRow annualRow = new PaymentRow( yearNumber, yearIndex, totalPayment, totalPrincipal, totalInterest, balance, date, false );
        annualRow.setYearAccrued( cumulativeAccrued );
        annualRow.setYearExtra( cumulativeReserve );

        annualSchedule.add( annualRow );

// initialize totals from current schedule row
        totalInterest = ((PaymentRow)scheduleRow).getInterest();
        totalPrincipal = ((PaymentRow)scheduleRow).getPrincipal();
        totalPayment = ((PaymentRow)scheduleRow).getPayment();
        balance = ((PaymentRow)scheduleRow).getBalance();
        cumulativeAccrued = ((PaymentRow)scheduleRow).getYearAccrued();
        cumulativeReserve = ((PaymentRow)scheduleRow).getYearExtra();
        date = ((PaymentRow)scheduleRow).getPeriodDate();
      }
      // Taken after the row is handled, so a written annual row carries the yearIndex of the last
      // period of that year.
      yearIndex = ((PaymentRow)scheduleRow).getYearIndex();
    }

    // The last year is closed here with its balance forced to 0. If every payment is zero or the
    // schedule is empty, no final row is added.
    if( totalPayment > 0 )
    {
// save final annual summary
      PaymentRow annualRow = new PaymentRow( yearNumber + 1, yearIndex, totalPayment, totalPrincipal, totalInterest, 0.0, date, false );
      annualRow.setYearAccrued( cumulativeAccrued );
      annualRow.setYearExtra( cumulativeReserve );

      annualSchedule.add( annualRow );
    }

    return annualSchedule;
  }

  /**
   * Returns one principal and interest row per payment period, or one per year when the term is
   * over 120 months.
   */
  public ArrayList buildYearlyRows( int compoundingPeriod )
  {

    ArrayList scheduleRows = buildPaymentRows( compoundingPeriod, false );

    ArrayList annualSchedule = new ArrayList();
    double cumulativeInterest = 0.0;
    double cumulativePrincipal = 0.0;

// terms over 10 years are grouped by year, shorter terms list every period
    int interestRecords = scheduleRows.size();
    // Years here are counted as blocks of periodsPerYear rows from the first row, not as calendar
    // years. A 15-year monthly loan gives 180 rows in 15 groups.
    if( getTotalTermMonths() > 10 * 12 )
    {
      for( int j = 0; j < interestRecords; ++j )
      {
        if( j != 0 && (j % periodsPerYear == 0) )
        {
          SummaryRow accrualRow = new SummaryRow( "", cumulativePrincipal, cumulativeInterest, 0, 0 );
          annualSchedule.add( accrualRow );
          cumulativeInterest = 0;
          cumulativePrincipal = 0;
        }
        cumulativeInterest += ((PaymentRow)scheduleRows.get( j )).getInterest();
        cumulativePrincipal += ((PaymentRow)scheduleRows.get( j )).getPrincipal();
      }

// final annual summary
      if( cumulativeInterest > 0 || cumulativePrincipal > 0 )
      {
        SummaryRow accrualRow = new SummaryRow( "", cumulativePrincipal, cumulativeInterest, 0, 0 );
        annualSchedule.add( accrualRow );
      }
    }
    else
    {
// every period
      for( int j = 0; j < interestRecords; ++j )
      {
        SummaryRow accrualRow = new SummaryRow( "", ((PaymentRow)scheduleRows.get( j )).getPrincipal(), ((PaymentRow)scheduleRows.get( j )).getInterest(), 0, 0 );
        annualSchedule.add( accrualRow );
      }
    }
    return annualSchedule;
  }

  /**
   * compoundingPeriod is passed through to the schedule builders. The totals reflect the schedule
   * with extras when extraFrequency is nonzero, and the plain schedule otherwise.
   */
  public void buildSchedule( int compoundingPeriod )
  {
    summary = new LoanSummary();

// construct the schedule without extra payments
    scheduleRows = buildPaymentRows( compoundingPeriod, true );

    double lastTermTotalPayments = 0;
    double lastTermTotalInterest = 0;
    Date lastPaymentDate = null;

    if( extraFrequency != 0 )
    {
// construct the schedule with extra payments
      paidRows = buildPaymentRows( compoundingPeriod, false );

// compute totals of the schedule with extra payments
      double paidTotalPayments = 0;
      if( (paidRows != null) && (paidRows.size() > 0) )
      {
        for( int i = 0; i < paidRows.size(); ++i )
        {
          paidTotalPayments += ((PaymentRow)paidRows.get( i )).getPayment();
          lastTermTotalInterest += ((PaymentRow)paidRows.get( i )).getInterest();
        }
        lastPaymentDate = ((PaymentRow)paidRows.get( paidRows.size() - 1 )).getPeriodDate();
      }
      if( (scheduleRows != null) && (scheduleRows.size() > 0) )
      {
        for( Object scheduleRow : scheduleRows )
        {
          lastTermTotalPayments += ((PaymentRow)scheduleRow).getPayment();
        }
        // Periods saved by the extra payments.
        summary.extraCount = scheduleRows.size() - paidRows.size();
      }
      // Total payments saved by the extras. The summary then keeps the totals of the schedule with
      // extras.
      summary.extraTotal = lastTermTotalPayments - paidTotalPayments;
      lastTermTotalPayments = paidTotalPayments;
    }
    else      // for schedule with no extra payments
    {
      if( (scheduleRows != null) && (scheduleRows.size() > 0) )
      {
        for( Object scheduleRow : scheduleRows )
        {
          lastTermTotalPayments += ((PaymentRow)scheduleRow).getPayment();
          lastTermTotalInterest += ((PaymentRow)scheduleRow).getInterest();
        }
        lastPaymentDate = ((PaymentRow)scheduleRows.get( scheduleRows.size() - 1 )).getPeriodDate();
      }
    }

    summary.periodicPayment = getPayment();
    summary.startingBalance = getCurrentBalance();
    summary.totalPayments = lastTermTotalPayments;
    summary.totalInterest = lastTermTotalInterest;
    summary.lastDate = lastPaymentDate;
  }

  /**
   * Projects the loan from the schedule row matching currentDate, and sets the shortfall, total
   * paid, interest and payoff date in summary. summary must exist; balanceBeforePeriod creates it
   * through buildSchedule.
   */
  public void computeSummary( int compoundingPeriod )
  {
    ScheduleTotals tot = new ScheduleTotals();

// balance at the start of the current month and the totals paid before it
    double balance = balanceBeforePeriod( compoundingPeriod, currentDate, tot );
    int matchIndex = tot.matchIndex;

    // Worked example: annualRate 6, compoundingPeriod 12, periodsPerYear 12 and elapsedYears 5 give
    // r 0.005, periodRate 0.005 and nper 60.
    double nper = elapsedYears * periodsPerYear;
    double r = (annualRate / 100.0) / compoundingPeriod;
    double periodRate = Math.pow( r + 1, (double) compoundingPeriod / periodsPerYear ) - 1;
    // Principal plus the schedule balance found for the current month; the balance is 0 when no
    // row falls in that month.
    double futureValue = principal + balance;
    double rpayment;
    if( periodRate == 0 )
    {
      rpayment = futureValue / nper;
    }
    else
    {
      rpayment = futureValue * ((periodRate * Math.pow( periodRate + 1, nper )) / (Math.pow( 1 + periodRate, nper ) - 1));
    }

// difference between the scheduled payment and the regular payment
    double shortfall = getPayment() - rpayment;
    double extraPayment = shortfall;

// projected date forward in time
    Date projDate = currentDate;

    summary.shortfall = shortfall;
    summary.regularPayment = rpayment;
    summary.totalPaid = 0;
    summary.interestAccrued = 0;

// the difference is paid as an extra payment each period
    if( prepayAllowed && shortfall > 0 )
    {

// compute payments remaining given a regular and extra payment
      for( int i = 1; i <= nper && futureValue > 0; ++i )
      {
        double rinterest = periodRate * futureValue;
        double fullPayment = futureValue + rinterest;

// limit the payments to the payoff amount
        if( rpayment + extraPayment >= fullPayment )
        {
          if( rpayment >= fullPayment )
          {
// regular payment alone pays off the balance
            rpayment = fullPayment;
            extraPayment = 0;
          }
          else
          {
            extraPayment = fullPayment - rpayment;
          }
        }

// reduce the balance by principal and extra payment
        futureValue = futureValue - (rpayment - rinterest) - extraPayment;
        summary.totalPaid += rpayment + extraPayment;
        summary.interestAccrued += rinterest;

// payoff date is the first period whose balance is at or below the compared schedule's
        if( getExtraFrequency() > 0 )
        {
          // Checks each projected balance against successive schedule rows starting at the matched
          // row. Setting matchIndex to the size stops further checks once a payoff date is found.
          if( matchIndex < paidRows.size() )
          {
            if( futureValue <= ((PaymentRow)paidRows.get( matchIndex )).getBalance() )
            {
              summary.payoffDate = projDate;
              matchIndex = paidRows.size();
            }
            else
              ++matchIndex;
          }
        }
        else if( matchIndex < scheduleRows.size() )
        {
          if( futureValue <= ((PaymentRow)scheduleRows.get( matchIndex )).getBalance() )
          {
            summary.payoffDate = projDate;
            matchIndex = scheduleRows.size();
          }
          else
            ++matchIndex;
        }

// projected date forward in time
        summary.currentDate = projDate;
        projDate = advanceByPeriod( projDate );
      }
    }
    else if( elapsedYears < getTermYears() )
    {
      extraPayment = -shortfall;

// principal paid beyond the compared schedule's principal
      double principalPrepaidTotal = 0;
      for( int i = 1; i <= nper && futureValue > 0; ++i )
      {
        double rinterest = periodRate * futureValue;
        double fullPayment = futureValue + rinterest;

// last payment is limited to the payoff amount
        if( rpayment >= fullPayment )
        {
          rpayment = fullPayment;
        }

// reduce current balance and level par payment
        futureValue -= rpayment - rinterest;

        summary.totalPaid += rpayment;
        summary.interestAccrued += rinterest;

        if( getExtraFrequency() > 0 )
        {

          if( matchIndex < paidRows.size() )
          {
            double principalDifference = (rpayment - rinterest - extraPayment) - ((PaymentRow)paidRows.get( matchIndex )).getPrincipal();

            // The projection no longer gets ahead of the schedule, so matching stops without a
            // payoff date.
            if( principalDifference <= 0 )
              matchIndex = paidRows.size();
            else
            {
              principalPrepaidTotal += principalDifference;

              if( principalPrepaidTotal >= principal )
              {
                summary.payoffDate = projDate;
                matchIndex = paidRows.size();
              }
              else
                ++matchIndex;
            }
          }
        }
        else if( matchIndex < scheduleRows.size() )
        {
          double principalDifference = (rpayment - rinterest - extraPayment) - ((PaymentRow)scheduleRows.get( matchIndex )).getPrincipal();

          if( principalDifference <= 0 )
            matchIndex = scheduleRows.size();
          else
          {
            principalPrepaidTotal += principalDifference;

            if( principalPrepaidTotal >= principal )
            {
              summary.payoffDate = projDate;
              matchIndex = scheduleRows.size();
            }
            else
              ++matchIndex;
          }
        }
        summary.currentDate = projDate;
        projDate = advanceByPeriod( projDate );
      }
    }
    else
    {

// regular payments only over nper periods
      for( int i = 1; i <= nper && futureValue > 0; ++i )
      {
        double rinterest = periodRate * futureValue;
        double fullPayment = futureValue + rinterest;

// adjust payment in final period to turn current balance to zero
        if( rpayment >= fullPayment )
          rpayment = fullPayment;

// reduce current balance and level par payment
        futureValue -= rpayment - rinterest;

// update to total paid and total interest accrued
        summary.totalPaid += rpayment;
        summary.interestAccrued += rinterest;

// payoff date is the first period whose balance is at or below the compared schedule's
        if( getExtraFrequency() > 0 )
        {
          if( matchIndex < paidRows.size() )
          {
            if( futureValue <= ((PaymentRow)paidRows.get( matchIndex )).getBalance() )
            {
              summary.payoffDate = projDate;
              matchIndex = paidRows.size();
            }
            else
              ++matchIndex;
          }
        }
        else
        {
          if( matchIndex < scheduleRows.size() )
          {
            if( futureValue <= ((PaymentRow)scheduleRows.get( matchIndex )).getBalance() )
            {
              summary.payoffDate = projDate;
              matchIndex = scheduleRows.size();
            }
            else
              ++matchIndex;
          }
        }

// projected date forward in time
        summary.currentDate = projDate;
        projDate = advanceByPeriod( projDate );
      }
    }

    // Adds the totals of the rows before the matched month.
    summary.totalPaid += tot.paymentSum;
    summary.interestAccrued += tot.interestSum;
  }

  /**
   * Rebuilds both schedules, then returns the balance left before the first row in whichDate's
   * month and year. The rows before it are summed into tot. With no matching row the result is 0,
   * matchIndex is 0 and the sums cover every row.
   */
  public double balanceBeforePeriod( int compoundingPeriod, Date whichDate, ScheduleTotals tot )
  {
    double balance = 0;
    int matchIndex = 0;

// rebuild the schedules
    buildSchedule( compoundingPeriod );

    tot.matchIndex = 0;

// find the schedule row in the month and year of whichDate, summing the rows before it
    double paymentSum = 0;
    double interestSum = 0;
    if( getExtraFrequency() > 0 )
    {
      for( int index = 0; index < paidRows.size(); ++index )
      {
        Calendar cal = Calendar.getInstance();
        cal.setTime( whichDate );

        Calendar pcal = Calendar.getInstance();
        pcal.setTime( ((PaymentRow)paidRows.get( index )).getPeriodDate() );

// check month and year
                                                              // return balance at beginning of month in which scheduled payment occured
        if( cal.get( Calendar.MONTH ) == pcal.get( Calendar.MONTH ) && cal.get( Calendar.YEAR ) == pcal.get( Calendar.YEAR ) )
        {
          // The first row is in the matched month, so the starting balance applies.
          balance = index > 0 ? ((PaymentRow)paidRows.get( index - 1 )).getBalance() : currentBalance;
          matchIndex = index;
          tot.matchIndex = matchIndex;
          break;
        }
        interestSum += ((PaymentRow)paidRows.get( index )).getInterest();
        paymentSum += ((PaymentRow)paidRows.get( index )).getPayment();
      }
    }
    else
    {
      for( int index = 0; index < scheduleRows.size(); ++index )
      {
        Calendar cal = Calendar.getInstance();
        cal.setTime( whichDate );

        Calendar pcal = Calendar.getInstance();
        pcal.setTime( ((PaymentRow)scheduleRows.get( index )).getPeriodDate() );

// check month and year
                                                              // return balance at beginning of month in which scheduled payment occured
        if( cal.get( Calendar.MONTH ) == pcal.get( Calendar.MONTH ) && cal.get( Calendar.YEAR ) == pcal.get( Calendar.YEAR ) )
        {
          balance = index > 0 ? ((PaymentRow)scheduleRows.get( index - 1 )).getBalance() : currentBalance;
          matchIndex = index;
          tot.matchIndex = matchIndex;
          break;
        }
        interestSum += ((PaymentRow)scheduleRows.get( index )).getInterest();
        paymentSum += ((PaymentRow)scheduleRows.get( index )).getPayment();
      }
    }

    tot.interestSum = interestSum;
    tot.paymentSum = paymentSum;
    return balance;
  }

  /**
   * A new instance built from the terms only. Schedules, summary and segment state are not copied,
   * and currentDate is reset to now.
   */
  @Override
  public LoanSchedule clone()
  {
    LoanSchedule clone = new LoanSchedule( title, ownerName, description, tag, code, region, solveForPayment, currentBalance, termMonths, termYears,
                                   rateBasis, interestRate, nextDate, periodsPerYear, payment, extraFrequency, extraPayment, extraPaymentPeriod, paymentsInAdvance );
    clone.memo = memo;
    clone.prepaid = prepaid;
    return clone;
  }

/**
 * termMonths comes before termYears here, the reverse of the other constructor; the delegating
 * call below passes them in that constructor's order.
 */
public LoanSchedule( String title, String ownerName, String description, String tag, String code, String region,
                     boolean solveForPayment, double currentBalance, int termMonths, int termYears,
                     int rateBasis, double interestRate, Date nextDate, int periodsPerYear,
                     double payment, int extraFrequency, double extraPayment, int extraPaymentPeriod, boolean paymentsInAdvance )
  {
    this( title, ownerName, currentBalance, termYears, termMonths, rateBasis, interestRate, periodsPerYear, nextDate, paymentsInAdvance );
    this.extraFrequency = extraFrequency;
    this.extraPayment = extraPayment;
    this.extraPaymentPeriod = extraPaymentPeriod;
    this.solveForPayment = solveForPayment;
    this.payment = payment;
    this.description = description;
    this.tag = tag;
    this.code = code;
    this.region = region;
  }
}
