/*
 * Static helpers that turn numbers, dates and payment counts into display text and back, plus a
 * few Android UI and settings helpers. Every parse method follows one pattern: parse with a
 * NumberFormat, log any failure, and fall back to zero instead of throwing. Number and currency
 * output pins the fraction digits, and the two-digit and percent helpers all funnel into
 * formatNumberDigits or formatCurrencyDigits. Frequency arguments are payments per year (1, 2, 4,
 * 12, 24, 26), and monthsToText converts such a payment count to months before wording it. The
 * class is abstract and holds only static members.
 */
package app.format;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatDelegate;

import com.lorsanor.loancalculator.R;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import info.SystemInfo;

public abstract class LoanFormatUtils {

    /**
     * Two fraction digits in the default locale's currency format; in a US locale 1234.5 becomes
     * $1,234.50.
     */
    public static String formatCurrency(double doubleValue) {
        return formatCurrencyDigits(doubleValue, 2);
    }

    /**
     * Parses with the default locale's currency format, so the text must carry that locale's
     * currency symbol; any failure, including null input, is logged and yields 0. Parsing stops at
     * the first character it cannot use, so trailing text is ignored.
     */
    public static double parseCurrency(String val) {
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
        Number number = 0;
        try {
            Number parsed = numberFormat.parse(val);
            // A null result would throw here and land in the catch, keeping the zero default.
            Objects.requireNonNull(parsed);
            number = parsed;
        } catch (Exception e) {
            Log.e("NumberFormat:", "Error formatting " + val + ". Exception message " + e.getMessage());
        }
        return number.doubleValue();
    }

    /**
     * Setting both minimum and maximum fixes the output at exactly digits decimals, padding with
     * zeros or rounding; with 0 digits 1234.56 shows as $1,235 in a US locale.
     */
    public static String formatCurrencyDigits(double value, int digits) {
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
        numberFormat.setMaximumFractionDigits(digits);
        numberFormat.setMinimumFractionDigits(digits);
        return numberFormat.format(value);
    }


    /**
     * Expects a two-digit month, a slash and a four-digit year, giving the first day of that month
     * at midnight. On failure the stack trace is printed and the current date is returned, so the
     * result alone does not show that parsing failed.
     */
    public static Date parseDate(String val, Locale locale) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/yyyy", locale);
        Date date = new Date();
        try {
            date = sdf.parse(val);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    public static String formatMonthYear(Date date) {
        // Uses the default locale, whereas formatMonthYearLocale takes the locale explicitly.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/yyyy");
        return sdf.format(date);
    }

    public static String formatMonthYearLocale(Date date, Locale locale) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/yyyy", locale);
        return sdf.format(date);
    }

    public static String formatYear(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        return sdf.format(date);
    }

    /**
     * Fixed 24-hour, zero-padded pattern in the default locale and time zone.
     */
    public static String formatDateTime(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    /**
     * Grouped default-locale number with exactly two decimals; 1234.5 becomes 1,234.50 in a US
     * locale.
     */
    public static String formatNumber(double doubleValue) {
        return formatNumberDigits(doubleValue, 2);
    }

    /**
     * Same zero-on-failure pattern as parseCurrency but with the plain number format, so no
     * currency symbol is expected; in a US locale 1,234.5 gives 1234.5 and abc gives 0.
     */
    public static double parseNumber(String val) {
        NumberFormat numberFormat = NumberFormat.getInstance();
        Number number = 0;
        try {
            Number parsed = numberFormat.parse(val);
            Objects.requireNonNull(parsed);
            number = parsed;
        } catch (Exception e) {
            Log.e("NumberFormat:", "Error formatting " + val + ". Exception message " + e.getMessage());
        }
        return number.doubleValue();
    }

    /**
     * The caller supplies the format, so locale, grouping and other parse options come from it;
     * failures still yield 0.
     */
    public static double parseNumberWith(String val, NumberFormat numberFormat) {
        Number number = 0;
        try {
            Number parsed = numberFormat.parse(val);
            Objects.requireNonNull(parsed);
            number = parsed;
        } catch (Exception e) {
            Log.e("NumberFormat:", "Error formatting " + val + ". Exception message " + e.getMessage());
        }
        return number.doubleValue();
    }

    /**
     * Uses the given locale's separators; in a German locale 1.234,5 parses to 1234.5.
     */
    public static double parseNumberLocale(String val, Locale locale) {
        NumberFormat numberFormat = NumberFormat.getInstance(locale);
        Number number = 0;
        try {
            Number parsed = numberFormat.parse(val);
            Objects.requireNonNull(parsed);
            number = parsed;
        } catch (Exception e) {
            Log.e("NumberFormat:", "Error formatting " + val + ". Exception message " + e.getMessage());
        }
        return number.doubleValue();
    }

    /**
     * intValue truncates toward zero, so 3.9 becomes 3; unparsable text gives 0.
     */
    public static int parseInteger(String val) {
        NumberFormat numberFormat = NumberFormat.getInstance();
        Number number = 0;
        try {
            Number parsed = numberFormat.parse(val);
            Objects.requireNonNull(parsed);
            number = parsed;
        } catch (Exception e) {
            Log.e("NumberFormat:", "Error formatting " + val + ". Exception message " + e.getMessage());
        }
        return number.intValue();
    }

    /**
     * Caller-supplied format as in parseNumberWith, with the same truncation to int as
     * parseInteger.
     */
    public static int parseIntegerWith(String val, NumberFormat numberFormat) {
        Number number = 0;
        try {
            Number parsed = numberFormat.parse(val);
            Objects.requireNonNull(parsed);
            number = parsed;
        } catch (Exception e) {
            Log.e("NumberFormat:", "Error formatting " + val + ". Exception message " + e.getMessage());
        }
        return number.intValue();
    }

    public static String formatNumberDigits(double value, int digits) {
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(digits);
        numberFormat.setMinimumFractionDigits(digits);
        return numberFormat.format(value);
    }

    /**
     * The value is taken as already in percent units: 5.25 prints as 5.250% and nothing is
     * multiplied by 100.
     */
    public static String formatPercent(double val) {
        return formatNumberDigits(val, 3) + "%";
    }

    public static String formatPercentDigits(double val, int digits) {
        return formatNumberDigits(val, digits) + "%";
    }

    /**
     * Names 1, 2, 4 and 12 payments per year; every other value, 24 and 26 included, gets the
     * generic other text, while frequencyLabel falls back to monthly instead.
     */
    public static String frequencyName(Context context, int freq) {
        String strFreq = "";
        Resources res = context.getResources();
        switch (freq) {
            case 1:
                strFreq = res.getString(R.string.annually);
                break;
            case 2:
                strFreq = res.getString(R.string.semiannually);
                break;
            case 4:
                strFreq = res.getString(R.string.quarterly);
                break;
            case 12:
                strFreq = res.getString(R.string.monthly);
                break;
            default:
                strFreq = res.getString(R.string.other);
        }
        return strFreq;
    }

    /**
     * Chooses long or short names for 1, 2, 4, 24 and 26, with monthly as the fallback for 12 and
     * any other value; shortText is unboxed, so passing null throws NullPointerException.
     */
    public static String frequencyLabel(Context context, int freq, Boolean shortText) {
        String strFreq = "";
        Resources res = context.getResources();

        if (!shortText) {
            switch (freq) {
                case 1:
                    strFreq = res.getString(R.string.annually);
                    break;
                case 2:
                    strFreq = res.getString(R.string.semiannually);
                    break;
                case 4:
                    strFreq = res.getString(R.string.quarterly);
                    break;
                case 24:
                    strFreq = res.getString(R.string.semimonthly);
                    break;
                case 26:
                    strFreq = res.getString(R.string.biweekly);
                    break;
                default:
                    strFreq = res.getString(R.string.monthly);
            }
        } else {
            switch (freq) {
                case 1:
                    strFreq = res.getString(R.string.annuallyShort);
                    break;
                case 2:
                    strFreq = res.getString(R.string.semiannuallyShort);
                    break;
                case 4:
                    strFreq = res.getString(R.string.quarterlyShort);
                    break;
                case 24:
                    strFreq = res.getString(R.string.semimonthlyShort);
                    break;
                case 26:
                    strFreq = res.getString(R.string.biweeklyShort);
                    break;
                default:
                    strFreq = res.getString(R.string.monthlyShort);
            }
        }
        return strFreq;
    }

    /**
     * numMonths arrives as a count of payments at freq per year, is converted to whole months, and
     * is then worded as years plus leftover months.
     */
    public static String monthsToText(int numMonths, Context context, int freq) {
        String strText = "";

        // Whole years of payments give 12 months each and the remainder is scaled by months per
        // payment: 5 semiannual payments give 2*12 + 1*6 = 30 months. Twice-monthly and biweekly
        // remainders are halved with integer division, so 30 biweekly payments give 12 + 4/2 = 14
        // months. Any other freq, 12 included, leaves the count as months.
        switch (freq) {
            case 1:
                numMonths *= 12;
                break;
            case 2:
                numMonths = numMonths / freq * 12 + numMonths % freq * 6;
                break;
            case 4:
                numMonths = numMonths / freq * 12 + numMonths % freq * 3;
                break;
            case 24:
                numMonths = numMonths / freq * 12 + numMonths % freq / 2;
                break;
            case 26:
                numMonths = numMonths / freq * 12 + numMonths % freq / 2;
                break;
            default:
        }

        // The singular word is used for 0 and 1, so 0 reads as 0 plus the singular month text.
        if (numMonths < 12) {
            if (numMonths < 2) {
                strText = numMonths + " " + context.getResources().getString(R.string.month);
            } else {
                strText = numMonths + " " + context.getResources().getString(R.string.months);
            }
        } else {
            // 30 months splits into 2 years and 6 months; the months part is appended only when it
            // is nonzero.
            int numYears = numMonths / 12;
            numMonths = numMonths % 12;

            if (numYears == 1) {
                strText = numYears + " " + context.getResources().getString(R.string.year);
            } else {
                strText = numYears + " " + context.getResources().getString(R.string.years);
            }
            if (numMonths > 0) {
                if (numMonths == 1) {
                    strText += " " + numMonths + " " + context.getResources().getString(R.string.month);
                } else {
                    strText += " " + numMonths + " " + context.getResources().getString(R.string.months);
                }
            }
        }

        return strText;
    }

    /**
     * Resolves textColorPrimary from the activity theme and reads it back as a color; when no
     * color is found the default -1 is returned, which as an ARGB int is opaque white.
     */
    public static int getPrimaryTextColor(Activity activity) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = activity.getTheme();
        theme.resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
        TypedArray arr =
                activity.obtainStyledAttributes(typedValue.data, new int[]{
                        android.R.attr.textColorPrimary});
        int primaryColor = arr.getColor(0, -1);
        // TypedArray instances are pooled and must be recycled after use; the color is already
        // read into an int.
        arr.recycle();
        return primaryColor;
    }

    /**
     * Unlike monthsToText, treats numPayments as months with no frequency conversion: 14 gives 1
     * year 2 months, 6 gives the months part with a leading space because term starts empty, and 0
     * gives None.
     */
    public static String describeYearsMonths(Context context, int numPayments) {
        int numYears = numPayments / 12;
        int numMonths = numPayments % 12;
        String term = "";

        if (numYears == 1) {
            term = numYears + " " + context.getString(R.string.year);
        } else if (numYears > 1) {
            term = numYears + " " + context.getString(R.string.years);
        }
        if (numMonths == 1) {
            term += " " + numMonths + " " + context.getString(R.string.month);
        } else if (numMonths > 1) {
            term += " " + numMonths + " " + context.getString(R.string.months);
        }
        if (term.equals("")) {
            term = "None";
        }
        return term;
    }

    public static void hideKeyboard(Activity activity) {
        // Hide the Keyboard
        View view = activity.getCurrentFocus();
        // The window token comes from the focused view, so nothing happens when no view has focus;
        // HIDE_NOT_ALWAYS leaves a keyboard the user opened explicitly.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * SystemInfo is initialized with the context before each read, the same order
     * containsBlacklistedWord uses.
     */
    public static String getDeviceInfo(Context context) {
        SystemInfo.init(context);
        return SystemInfo.read();
    }

    /**
     * Uppercases the SystemInfo text but not the array entries, so an entry matches only if
     * written in uppercase; null or empty text gives false, and the loop stops at the first match.
     */
    public static boolean containsBlacklistedWord(Context context) {
        boolean contains = false;
        SystemInfo.init(context);
        String phrase = SystemInfo.read();

        if (!isNullOrEmpty(phrase)) {
            phrase = phrase.toUpperCase();
            String[] blacklistedWords = context.getResources().getStringArray(R.array.blacklistedWords);

            for (String word : blacklistedWords) {
                if (phrase.contains(word)) {
                    contains = true;
                    break;
                }
            }
        }
        return contains;
    }

    public static boolean isNullOrEmpty(String val) {
        return (val == null || val.isEmpty());
    }

    /**
     * The stored theme defaults to following the system on Android 10 and later and to light mode
     * before that. Matching uses contains, so any stored value naming neither MODE_NIGHT_NO nor
     * MODE_NIGHT_YES falls through to the follow-system or battery-saver branch.
     */
    public static void applyNightMode(SharedPreferences sharedPref) {
        int sdk = android.os.Build.VERSION.SDK_INT;

        String nightMode;
        if (sdk >= Build.VERSION_CODES.Q) {
            nightMode = sharedPref.getString("app_theme", "MODE_NIGHT_FOLLOW_SYSTEM");
        } else {
            nightMode = sharedPref.getString("app_theme", "MODE_NIGHT_NO");
        }

        Objects.requireNonNull(nightMode);
        if (nightMode.contains("MODE_NIGHT_NO")) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if (nightMode.contains("MODE_NIGHT_YES")) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            // Following the system setting needs Android 10; older versions follow battery saver
            if (sdk >= Build.VERSION_CODES.Q) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
            }
        }
    }

    /**
     * Approximates months as whole days divided by 30, truncating at both steps: 59 days gives 1
     * and 90 days gives 3; the result is negative when endDate precedes startDate.
     */
    public static long monthsBetween(Date endDate, Date startDate) {
        long diff = endDate.getTime() - startDate.getTime();
        return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) / 30;
    }
}
