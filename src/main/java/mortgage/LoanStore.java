/*
 * Keeps the saved loans and one draft loan in memory, and persists each as an XML file in app
 * storage whose name depends on the mortgage-mode preference. getInstance builds one shared store,
 * which reads the mode and then calls reload to parse the saved list and the draft file; when
 * there is no draft, a default loan is built from resources. addLoan, setDraftLoan and reset
 * change only memory, so save and saveDraft must be called to write files, and setMortgageMode
 * switches to the other mode's files and reloads. A loan's paymentsInAdvance flag marks the
 * selected loan, and its memo holds a random UUID used to match edited copies.
 */
package mortgage;

import app.format.LoanFormatUtils;
import com.lorsanor.loancalculator.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import androidx.preference.PreferenceManager;

import finance.loan.LoanSchedule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class LoanStore {
    /**
     * Created lazily by getInstance; later calls ignore their context, so the store keeps the
     * preferences obtained from the first context it was given.
     */
    private static LoanStore instance = null;
    /**
     * Raw list of LoanSchedule objects, which are AmortizedLoan objects in mortgage mode. reload
     * replaces it wholesale, and getLoans hands out this same list rather than a copy.
     */
    private ArrayList loans;
    SharedPreferences preferences;
    /**
     * The working loan, returned by getSelectedLoan when no listed loan is flagged. saveDraft
     * writes it alone to the temp file for the current mode.
     */
    private LoanSchedule draftLoan;
    /**
     * Chooses both the file names and whether the extra mortgage fields are read, written and
     * built into an AmortizedLoan; kept in step with the mortgage_mode preference.
     */
    private boolean mortgageMode;

    /**
     * The mode must be read before reload, because loadLoans picks its file names and readLoan
     * picks its loan type from it.
     */
    private LoanStore(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        mortgageMode = preferences.getBoolean("mortgage_mode", false);

        reload(context);
    }

    /**
     * Builds a fresh loan from resource defaults. The numeric strings are parsed with Locale.US,
     * so they read the same whatever the device locale.
     */
    private LoanSchedule createDefaultLoan(Context context) {
        Resources res = context.getResources();
        double principal = LoanFormatUtils.parseNumberLocale(res.getString(R.string.default_loan_amount), Locale.US);

        int termMonths = res.getInteger(R.integer.default_term_months);
        int termYears = res.getInteger(R.integer.default_term_years);

        double rate = LoanFormatUtils.parseNumberLocale(res.getString(R.string.default_rate), Locale.US);
        double prepayAmount = LoanFormatUtils.parseNumberLocale(res.getString(R.string.default_prepay_amount), Locale.US);
        int prepayStartAt = res.getInteger(R.integer.default_prepay_start);

        double downPayment = LoanFormatUtils.parseNumberLocale(res.getString(R.string.default_down_pct), Locale.US);
        double tax = LoanFormatUtils.parseNumberLocale(res.getString(R.string.default_property_tax), Locale.US);
        double insurance = LoanFormatUtils.parseNumberLocale(res.getString(R.string.default_property_insurance), Locale.US);
        double surcharge = LoanFormatUtils.parseNumberLocale(res.getString(R.string.default_pmi_pct), Locale.US);
        double hoa = LoanFormatUtils.parseNumberLocale(res.getString(R.string.default_hoa), Locale.US);

        // The down-payment default is a percentage of the principal added on top of it. For
        // example, a principal of 200000 with 20 gives 200000 + 20 / 100.0 × 200000 = 240000.
        double purchasePrice = (principal + (downPayment / 100.0 * principal));

        LoanSchedule loanSchedule;

        // Mortgage mode builds an AmortizedLoan that also carries the purchase price, tax,
        // insurance, surcharge and fee defaults. Otherwise a plain LoanSchedule is built with the
        // same core terms. Both branches pass 12 periods per year, a payment of 0 and true for
        // paymentsInAdvance and solveForPayment.
        if (mortgageMode) {
            loanSchedule = new AmortizedLoan("", "", "", "", "", "",
                    principal, termMonths, termYears, 0, rate,
                    new Date(), 0, prepayAmount, prepayStartAt, 12,
                    purchasePrice, downPayment, tax, insurance, surcharge, false, hoa,
                    true, true, true, 0.0);
        } else {
            loanSchedule = new LoanSchedule("", "", "", "", "", "",
                    true,  principal, termMonths, termYears, 0, rate,
                    new Date(), 12, 0.0, 0, prepayAmount, prepayStartAt,
                    true);
        }

        // A new random memo gives the default loan its own identity, distinct from the memo of any
        // loan already in the list.
        loanSchedule.setMemo(UUID.randomUUID().toString());
        loanSchedule.setPrepaid(false);

        return loanSchedule;
    }

    /**
     * Returns the single store and builds it on the first call; the context is used only on that
     * call.
     */
    public static LoanStore getInstance(Context context) {
        if (instance == null) {
            instance = new LoanStore(context);
        }

        return instance;
    }

    /**
     * Reads one of the four store files and returns its loans. The result is an empty list when
     * the file is missing or cannot be read, or when parsing fails. A parse error part-way through
     * also discards any loans already read, because loans is assigned only after readLoanData
     * returns.
     */
    private ArrayList loadLoans(boolean draft, Context context) {
        ArrayList loans = new ArrayList();

        Log.d("loanStore", "load: mMortgageMode: " + mortgageMode);

        String filename = "";

        // Draft files are tempMortgageStore.xml or tempLoanStore.xml, and saved lists use
        // mortgageStore.xml or loanStore.xml. saveLoans uses the same mapping, so the two must
        // change together.
        if (draft) {
            filename = mortgageMode ? "tempMortgageStore.xml" : "tempLoanStore.xml";
        } else {
            filename = mortgageMode ? "mortgageStore.xml" : "loanStore.xml";
        }

        File f = new File(context.getFilesDir(), filename);

        if (f.exists()) {
            String xml = "";

            try {
                FileInputStream fis = context.openFileInput(filename);
                // An empty file leaves xml as "". Parsing "" then fails at nextTag, and the empty
                // list is returned.
                if (fis.available() > 0) {
                    InputStreamReader inputStreamReader = new InputStreamReader(fis);
                    // The whole file is read into one string in memory before any parsing starts.
                    char[] inputBuffer = new char[fis.available()];
                    inputStreamReader.read(inputBuffer);
                    xml = new String(inputBuffer);
                    inputStreamReader.close();
                }

                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
                // If reading fails, the empty list is returned without any parsing.
                return loans;
            }

            XmlPullParserFactory factory = null;
            try {
                factory = XmlPullParserFactory.newInstance();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }

            // Namespace awareness is turned on, but every require call passes a null namespace, so
            // elements are matched by name alone.
            Objects.requireNonNull(factory).setNamespaceAware(true);
            XmlPullParser parser = null;

            try {
                parser = factory.newPullParser();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }

            try {
                Objects.requireNonNull(parser).setInput(new StringReader(xml));
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }

            try {
                // nextTag moves the parser to the root element, which readLoanData then requires
                // to be loanData.
                Objects.requireNonNull(parser).nextTag();
                loans = readLoanData(parser);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return loans;
    }

    /**
     * Replaces both the list and the draft from the current mode's files. Only the first loan in
     * the draft file is used, and a missing, empty or unparsable draft file yields a new default
     * loan instead.
     */
    private void reload(Context context) {
        loans = loadLoans(false, context);

        ArrayList drafts = loadLoans(true, context);
        if (drafts != null && drafts.size() > 0) {
            draftLoan = (LoanSchedule) drafts.get(0);
        } else {
            draftLoan = createDefaultLoan(context);
        }
    }

    /**
     * Reads a text-only element. The parser must be on the element's start tag, and it is left on
     * the end tag, which the caller's next call then steps past.
     */
    private String readElement(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, name);
        String v = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, name);
        return v;
    }

    /**
     * Parses one loan element into local values, each starting at a default that stays when its
     * element is absent. The loan object is built once the closing tag of the loan is reached.
     */
    private LoanSchedule readLoan(XmlPullParser parser) throws IOException, XmlPullParserException {
        String title = null;
        String ownerName = null;
        String description = null;
        String tag = null;
        String code = null;
        String region = null;

        double currentBalance = 0;
        double monthlyPayment = 0;
        double interestRate = 0;
        double surcharge = 0;
        double purchasePrice = 0;
        double downPayment = 0;
        double tax = 0;
        double insurance = 0;
        double extraPayment = 0;
        double annualFee = 0;
        // Defaults that differ from zero when an element is missing: annualRate 2.0, elapsedYears
        // 30, extraFrequency -1, and true for solveForPayment, percentFee and prepayAllowed.
        double annualRate = 2.0;
        double principal = 0;

        int rateBasis = 0;
        int periodsPerYear = 0;
        int extraFrequency = -1;
        int extraPaymentPeriod = 0;
        int termYears = 0;
        int termMonths = 0;
        int elapsedYears = 30;

        boolean paymentsInAdvance = false;
        boolean solveForPayment = true;
        boolean interestOnly = false;
        boolean percentFee = true;
        boolean prepayAllowed = true;

        // saveLoans writes numbers with the same US-locale NumberFormat; for example, 1234.5 is
        // stored as 1,234.5.
        NumberFormat localNumberFormat = NumberFormat.getInstance(Locale.US);
        // Both dates default to the moment of parsing when their elements are missing.
        Date nextDate = new Date();
        Date currentDate = new Date();

        parser.require(XmlPullParser.START_TAG, null, "loan");
        // Loops until the end tag of the loan itself. Events that are not start tags, such as
        // whitespace text between children, are passed over.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            // Maps element names to fields as the code sets them: mDesc fills ownerName,
            // mContactName fills description, mPhone fills tag, mEmail fills code, mAddress fills
            // region and mSelected fills paymentsInAdvance. mDownPayment is matched here in both
            // modes, although saveLoans writes it only in mortgage mode.
            switch (name) {
                case "mName":
                    title = readElement(parser, name);
                    break;
                case "mDesc":
                    ownerName = readElement(parser, name);
                    break;
                case "mContactName":
                    description = readElement(parser, name);
                    break;
                case "mPhone":
                    tag = readElement(parser, name);
                    break;
                case "mEmail":
                    code = readElement(parser, name);
                    break;
                case "mAddress":
                    region = readElement(parser, name);
                    break;
                case "mAmount":
                    currentBalance = LoanFormatUtils.parseNumberWith(readElement(parser, name), localNumberFormat);
                    break;
                case "mDownPayment":
                    downPayment = LoanFormatUtils.parseNumberWith(readElement(parser, name), localNumberFormat);
                    break;
                case "mPayment":
                    monthlyPayment = LoanFormatUtils.parseNumberWith(readElement(parser, name), localNumberFormat);
                    break;
                case "mTermYear":
                    termYears = LoanFormatUtils.parseIntegerWith(readElement(parser, name), localNumberFormat);
                    break;
                case "mTermMonth":
                    termMonths = LoanFormatUtils.parseIntegerWith(readElement(parser, name), localNumberFormat);
                    break;
                case "mRateType":
                    rateBasis = LoanFormatUtils.parseIntegerWith(readElement(parser, name), localNumberFormat);
                    break;
                case "mRate":
                    interestRate = LoanFormatUtils.parseNumberWith(readElement(parser, name), localNumberFormat);
                    break;
                case "mSelected":
                    paymentsInAdvance = Boolean.parseBoolean(readElement(parser, name));
                    break;
                case "mStartDate":
                    nextDate = LoanFormatUtils.parseDate(readElement(parser, name), Locale.US);
                    break;
                case "mPaymentFrequency":
                    periodsPerYear = LoanFormatUtils.parseIntegerWith(readElement(parser, name), localNumberFormat);
                    break;
                case "mPrepayFrequency":
                    extraFrequency = LoanFormatUtils.parseIntegerWith(readElement(parser, name), localNumberFormat);
                    break;
                case "mPrepayAmount":
                    extraPayment = LoanFormatUtils.parseNumberWith(readElement(parser, name), localNumberFormat);
                    break;
                case "mPrepayStartAtPayment":
                    extraPaymentPeriod = LoanFormatUtils.parseIntegerWith(readElement(parser, name), localNumberFormat);
                    break;
                case "mCalculatePayment":
                    solveForPayment = Boolean.parseBoolean(readElement(parser, name));
                    break;
            }

            // The refinance-named elements fill prepayAllowed, annualRate, elapsedYears, principal
            // (from mRefiCost) and currentDate, in both modes. Each continue skips the remaining
            // checks once its element has been read.
            if (name.equals("mRefiUsePaymentDiffToPrepay")) {
                prepayAllowed = Boolean.parseBoolean(readElement(parser, name));
                continue;
            }
            if (name.equals("mRefiRate")) {
                annualRate = LoanFormatUtils.parseNumberWith(readElement(parser, name), localNumberFormat);
                continue;
            }
            if (name.equals("mRefiTerm")) {
                elapsedYears = LoanFormatUtils.parseIntegerWith(readElement(parser, name), localNumberFormat);
                continue;
            }
            if (name.equals("mRefiCost")) {
                principal = LoanFormatUtils.parseNumberWith(readElement(parser, name), localNumberFormat);
                continue;
            }
            if (name.equals("mRefiStartDate")) {
                currentDate = LoanFormatUtils.parseDate(readElement(parser, name), Locale.US);
                continue;
            }

            // Outside mortgage mode, no further element names are checked.
            if (!mortgageMode) {
                continue;
            }

            // mNoPmiRequired fills interestOnly and mMonthlyHoa fills annualFee; these values
            // reach only an AmortizedLoan.
            switch (name) {
                case "mPurchasePrice":
                    purchasePrice = LoanFormatUtils.parseNumberWith(readElement(parser, name), localNumberFormat);
                    break;
                case "mYearlyPropertyTax":
                    tax = LoanFormatUtils.parseNumberWith(readElement(parser, name), localNumberFormat);
                    break;
                case "mYearlyPropertyInsurance":
                    insurance = LoanFormatUtils.parseNumberWith(readElement(parser, name), localNumberFormat);
                    break;
                case "mYearlyPmiPercent":
                    surcharge = LoanFormatUtils.parseNumberWith(readElement(parser, name), localNumberFormat);
                    break;
                case "mNoPmiRequired":
                    interestOnly = Boolean.parseBoolean(readElement(parser, name));
                    break;
                case "mMonthlyHoa":
                    annualFee = LoanFormatUtils.parseNumberWith(readElement(parser, name), localNumberFormat);
                    break;
                case "mDownPercentageSelected":
                    percentFee = Boolean.parseBoolean(readElement(parser, name));
                    break;
            }
        }

        LoanSchedule loanSchedule;

        // downPayment is read in both modes, but only the AmortizedLoan constructor takes it,
        // along with the other mortgage values.
        if (mortgageMode) {
            loanSchedule =  new AmortizedLoan(title, ownerName, description, tag, code, region,
                    currentBalance, termMonths, termYears, rateBasis, interestRate,
                    nextDate, extraFrequency, extraPayment, extraPaymentPeriod, periodsPerYear,
                    purchasePrice, downPayment, tax, insurance, surcharge, interestOnly, annualFee,
                    percentFee, paymentsInAdvance, solveForPayment, monthlyPayment);
        } else {
            loanSchedule = new LoanSchedule(title, ownerName, description, tag, code, region,
                    solveForPayment, currentBalance, termMonths, termYears, rateBasis, interestRate,
                    nextDate, periodsPerYear, monthlyPayment, extraFrequency, extraPayment, extraPaymentPeriod,
                    paymentsInAdvance);
        }

        // These values are applied after construction in both modes. prepaid is reset to false,
        // and because the memo is never saved, each load gives every loan a new random memo.
        loanSchedule.setPrepayAllowed(prepayAllowed);
        loanSchedule.setPrincipal(principal);
        loanSchedule.setCurrentDate(currentDate);
        loanSchedule.setElapsedYears(elapsedYears);
        loanSchedule.setAnnualRate(annualRate);
        loanSchedule.setPrepaid(false);
        loanSchedule.setMemo(UUID.randomUUID().toString());

        return loanSchedule;
    }

    /**
     * Reads each loan child of the loanData root in file order. Any other child element is skipped
     * whole, including its nested content.
     */
    private ArrayList readLoanData(XmlPullParser parser) throws IOException, XmlPullParserException {
        ArrayList loans = new ArrayList();
        parser.require(XmlPullParser.START_TAG, null, "loanData");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("loan")) {
                loans.add(readLoan(parser));
            } else {
                skip(parser);
            }
        }

        return loans;
    }

    /**
     * Returns the element's text, or an empty string when the element has no text. In both cases
     * the parser is left on the element's end tag, as readElement requires.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Writes the given loans to the current mode's file with MODE_PRIVATE, replacing its contents,
     * using the element names that readLoan expects. The document is built in a StringWriter and
     * written to the file in one step at the end. Exceptions are printed and not rethrown, so
     * callers get no failure result.
     */
    private void saveLoans(boolean draft, ArrayList loans, Context context) {
        NumberFormat localNumberFormat = NumberFormat.getInstance(Locale.US);
        Log.d("loanStore", "saveLoans: mMortgageMode: " + mortgageMode);

        String filename = "";

        if (draft) {
            filename = mortgageMode ? "tempMortgageStore.xml" : "tempLoanStore.xml";
        } else {
            filename = mortgageMode ? "mortgageStore.xml" : "loanStore.xml";
        }

        try {
            FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);

            XmlSerializer dom = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            dom.setOutput(writer);
            dom.startDocument("UTF-8", Boolean.TRUE);
            dom.startTag(null, "loanData");

            for (Iterator it = loans.iterator(); it.hasNext(); ) {
                LoanSchedule loanSchedule = (LoanSchedule) it.next();

                dom.startTag(null, "loan");

                dom.startTag(null, "mCalculatePayment");
                // Booleans are written as true or false, which Boolean.parseBoolean reads back;
                // any other text would read as false.
                dom.text(((Boolean) loanSchedule.isSolveForPayment()).toString());
                dom.endTag(null, "mCalculatePayment");

                dom.startTag(null, "mName");
                dom.text(loanSchedule.getTitle());
                dom.endTag(null, "mName");

                dom.startTag(null, "mDesc");
                dom.text(loanSchedule.getOwnerName());
                dom.endTag(null, "mDesc");

                dom.startTag(null, "mContactName");
                dom.text(loanSchedule.getDescription());
                dom.endTag(null, "mContactName");

                dom.startTag(null, "mPhone");
                dom.text(loanSchedule.getTag());
                dom.endTag(null, "mPhone");

                dom.startTag(null, "mEmail");
                dom.text(loanSchedule.getCode());
                dom.endTag(null, "mEmail");

                dom.startTag(null, "mAddress");
                dom.text(loanSchedule.getRegion());
                dom.endTag(null, "mAddress");

                dom.startTag(null, "mAmount");
                dom.text(localNumberFormat.format(loanSchedule.getCurrentBalance()));
                dom.endTag(null, "mAmount");

                dom.startTag(null, "mPayment");
                dom.text(localNumberFormat.format(loanSchedule.getPayment()));
                dom.endTag(null, "mPayment");

                dom.startTag(null, "mTermYear");
                dom.text(localNumberFormat.format(loanSchedule.getTermYears()));
                dom.endTag(null, "mTermYear");

                dom.startTag(null, "mTermMonth");
                dom.text(localNumberFormat.format(loanSchedule.getTermMonths()));
                dom.endTag(null, "mTermMonth");

                dom.startTag(null, "mRateType");
                dom.text(localNumberFormat.format(loanSchedule.getRateBasis()));
                dom.endTag(null, "mRateType");

                dom.startTag(null, "mRate");
                dom.text(localNumberFormat.format(loanSchedule.getInterestRate()));
                dom.endTag(null, "mRate");

                dom.startTag(null, "mSelected");
                dom.text(((Boolean) loanSchedule.isPaymentsInAdvance()).toString());
                dom.endTag(null, "mSelected");

                dom.startTag(null, "mStartDate");
                // Dates are written through formatMonthYearLocale with Locale.US, and readLoan
                // reads them with parseDate in the same locale.
                dom.text(LoanFormatUtils.formatMonthYearLocale(loanSchedule.getNextDate(), Locale.US));
                dom.endTag(null, "mStartDate");

                dom.startTag(null, "mPaymentFrequency");
                dom.text(localNumberFormat.format(loanSchedule.getPeriodsPerYear()));
                dom.endTag(null, "mPaymentFrequency");

                dom.startTag(null, "mPrepayFrequency");
                dom.text(localNumberFormat.format(loanSchedule.getExtraFrequency()));
                dom.endTag(null, "mPrepayFrequency");

                dom.startTag(null, "mPrepayAmount");
                dom.text(localNumberFormat.format(loanSchedule.getExtraPayment()));
                dom.endTag(null, "mPrepayAmount");

                dom.startTag(null, "mPrepayStartAtPayment");
                dom.text(localNumberFormat.format(loanSchedule.getExtraPaymentPeriod()));
                dom.endTag(null, "mPrepayStartAtPayment");

                // The mortgage fields are written only in mortgage mode, and each entry is cast to
                // AmortizedLoan. The casts rely on the list holding that type, which readLoan and
                // createDefaultLoan build in this mode.
                if (mortgageMode) {
                    dom.startTag(null, "mPurchasePrice");
                    dom.text(localNumberFormat.format(((AmortizedLoan) loanSchedule).getPrice()));
                    dom.endTag(null, "mPurchasePrice");

                    dom.startTag(null, "mDownPayment");
                    // getFeeRate is saved under mDownPayment, which readLoan passes back as the
                    // downPayment argument of the constructor.
                    dom.text(localNumberFormat.format(((AmortizedLoan) loanSchedule).getFeeRate()));
                    dom.endTag(null, "mDownPayment");

                    dom.startTag(null, "mYearlyPropertyTax");
                    dom.text(localNumberFormat.format(((AmortizedLoan) loanSchedule).getTax()));
                    dom.endTag(null, "mYearlyPropertyTax");

                    dom.startTag(null, "mYearlyPropertyInsurance");
                    dom.text(localNumberFormat.format(((AmortizedLoan) loanSchedule).getInsurance()));
                    dom.endTag(null, "mYearlyPropertyInsurance");

                    dom.startTag(null, "mYearlyPmiPercent");
                    dom.text(localNumberFormat.format(((AmortizedLoan) loanSchedule).getSurcharge()));
                    dom.endTag(null, "mYearlyPmiPercent");

                    dom.startTag(null, "mNoPmiRequired");
                    dom.text(((Boolean) ((AmortizedLoan) loanSchedule).isInterestOnly()).toString());
                    dom.endTag(null, "mNoPmiRequired");

                    dom.startTag(null, "mMonthlyHoa");
                    dom.text(localNumberFormat.format(((AmortizedLoan) loanSchedule).getAnnualFee()));
                    dom.endTag(null, "mMonthlyHoa");

                    dom.startTag(null, "mDownPercentageSelected");
                    dom.text(((Boolean) ((AmortizedLoan) loanSchedule).isPercentFee()).toString());
                    dom.endTag(null, "mDownPercentageSelected");
                }

                // The refinance-named elements are written in both modes, matching readLoan, which
                // reads them before its mode check.
                dom.startTag(null, "mRefiRate");
                dom.text(localNumberFormat.format(loanSchedule.getAnnualRate()));
                dom.endTag(null, "mRefiRate");

                dom.startTag(null, "mRefiTerm");
                dom.text(localNumberFormat.format(loanSchedule.getElapsedYears()));
                dom.endTag(null, "mRefiTerm");

                dom.startTag(null, "mRefiCost");
                dom.text(localNumberFormat.format(loanSchedule.getPrincipal()));
                dom.endTag(null, "mRefiCost");

                dom.startTag(null, "mRefiStartDate");
                dom.text(LoanFormatUtils.formatMonthYearLocale(loanSchedule.getCurrentDate(), Locale.US));
                dom.endTag(null, "mRefiStartDate");

                dom.startTag(null, "mRefiUsePaymentDiffToPrepay");
                dom.text(((Boolean) loanSchedule.isPrepayAllowed()).toString());
                dom.endTag(null, "mRefiUsePaymentDiffToPrepay");

                dom.endTag(null, "loan");
            }

            dom.endTag(null, "loanData");
            dom.endDocument();
            dom.flush();

            // The finished document is written to the file in one write once serialization is
            // complete.
            fos.write(writer.toString().getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Consumes an element and all of its descendants by counting depth. The count starts at 1 on
     * the element's start tag, rises by one at each nested start and falls by one at each end. For
     * a child with one grandchild, the count goes 1 to 2 to 1 to 0, and the parser stops on the
     * element's own end tag.
     */
    private void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            int next = parser.next();
            switch (next) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Stores a copy of the loan as the one selected entry. Nothing is written to a file until save
     * is called.
     */
    public void addLoan(LoanSchedule loanSchedule) {
        Log.d("loanStore", "addLoan: mMortgageMode: " + mortgageMode);
        if (loans == null) {
            loans = new ArrayList();
        } else {
            LoanSchedule oldSelected = null;
            for (Object o : loans) {
                LoanSchedule loan = (LoanSchedule) o;
                // Clearing the flag on every existing loan means the copy added below is the only
                // flagged loan afterwards.
                loan.setPaymentsInAdvance(false);
                // The null check keeps only the first match, so at most one old entry with the
                // same memo is removed. The edited loan therefore replaces it and moves to the end
                // of the list.
                if ((oldSelected == null) && loanSchedule.getMemo().equals(loan.getMemo())) {
                    oldSelected = loan;
                }
            }

            if (oldSelected != null) {
                loans.remove(oldSelected);
            }
        }

        // This setter acts on the caller's object, before the clone is taken.
        loanSchedule.setPrepaid(false);

        LoanSchedule addSchedule = loanSchedule.clone();
        addSchedule.setPaymentsInAdvance(true);

        loans.add(addSchedule);
    }

    /**
     * Stores a clone rather than the caller's object; saveDraft must be called to write it to a
     * file.
     */
    public void setDraftLoan(LoanSchedule loanSchedule) {
        draftLoan = loanSchedule.clone();
    }

    /**
     * True when a loan with a different memo has the same title once both are trimmed. A null or
     * empty name gives false, but a name of only spaces is still compared as an empty title. For
     * example, "Home " matches a loan titled "Home" unless it is the same loan.
     */
    public boolean hasOtherLoanNamed(String name, LoanSchedule loanSchedule) {
        if (name != null && !name.isEmpty()) {
            for (Object o : loans) {
                LoanSchedule loan = (LoanSchedule) o;
                if (name.trim().equals(loan.getTitle().trim()) && !loan.getMemo().equals(loanSchedule.getMemo())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns a clone of the first flagged loan, or of the draft when no loan is flagged, so
     * callers work on a copy. Their changes must go back through addLoan or setDraftLoan to take
     * effect.
     */
    public LoanSchedule getSelectedLoan() {
        for (Object o : loans) {
            LoanSchedule loan = (LoanSchedule) o;
            if (loan.isPaymentsInAdvance()) {
                return loan.clone();
            }
        }

        return draftLoan.clone();
    }

    /**
     * Returns the live list, so changes made by callers affect the store directly.
     */
    public ArrayList getLoans() {
        return loans;
    }

    public boolean hasLoans() {
        return loans != null && loans.size() > 0;
    }

    public boolean isMortgageMode() {
        return mortgageMode;
    }

    /**
     * True when no loan carries the flag, which includes an empty list.
     */
    public boolean hasNoSelection() {
        for (Object o : loans) {
            LoanSchedule loan = (LoanSchedule) o;
            if (loan.isPaymentsInAdvance()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Clears every selection flag and saves the list, then replaces the draft with defaults. The
     * new draft is not written until saveDraft is called.
     */
    public void reset(Context context) {
        for (Object o : loans) {
            LoanSchedule loan = (LoanSchedule) o;
            loan.setPaymentsInAdvance(false);
        }

        save(context);
        draftLoan = createDefaultLoan(context);
    }

    /**
     * Writes only the list; the draft has its own file, written by saveDraft.
     */
    public void save(Context context) {
        saveLoans(false, loans, context);
    }

    /**
     * Wraps the draft in a one-element list so that it goes through saveLoans; reload later reads
     * back only the first entry.
     */
    public void saveDraft(Context context) {
        ArrayList loanSchedules = new ArrayList();
        loanSchedules.add(draftLoan);

        saveLoans(true, loanSchedules, context);
    }

    /**
     * Does nothing when the mode is unchanged. Otherwise it stores the preference with apply,
     * which writes asynchronously, and reloads both the list and the draft from the other mode's
     * files, so any unsaved changes in memory are replaced.
     */
    public void setMortgageMode(boolean mode, Context context) {
        if (mode != mortgageMode) {
            mortgageMode = mode;
            preferences.edit().putBoolean("mortgage_mode", mortgageMode).apply();
            Log.d("loanStore", "setIsMortgage: mMortgageMode: " + mortgageMode);
            reload(context);
        }
    }
}
