/*
 * Converts money amounts kept as integer hundredths to and from display text, and builds the
 * currency picker for a spinner. parseValue turns typed text such as "12.3" into 1230, and
 * toStringWithoutCurrency turns 1230 back into "12.30". toStringWithCurrency reuses that text,
 * reparses it as a Double and hands it to a locale currency formatter. getCurrencySpinnerAdapter
 * wraps each Currency from getAvailableCurrencies in a one-entry map and installs a ViewBinder.
 * The binder fills the closed spinner with the code, and each drop-down row with a flag from
 * getFlagDrawableResourceId, the code and a name; every method is static and no state is shared.
 */
package com.vellavo.christmas;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class Utils {
    private static final String COMA = ", ";
    /**
     * Key of the single entry in each row map built by getCurrencySpinnerAdapter. It is listed
     * twice in the adapter's from array, so both target views receive the same Currency.
     */
    public static final String DATA_KEY = "data";
    /**
     * Amounts are integers counting hundredths, so these two must change together. parseValue's
     * times-10 scaling and toStringWithoutCurrency's single ".0" pad both assume exactly two
     * fraction digits.
     */
    public static final int FRACTIONAL_PART_DIGIT_NUMBER = 2;
    public static final int MAX_FRACTIONAL_PART_VALUE = 100;    // Math.pow( 10, FRACTIONAL_PART_DIGIT_NUMBER)
    public static final int MAX_VALUE = 20000000;

    /**
     * Private constructor keeps this static-only class from being instantiated.
     */
    private Utils() { }

    /**
     * Formats an amount in hundredths as plain decimal text and drops a zero fraction: 1200 gives
     * "12", 1205 gives "12.05" and 1250 gives "12.50".
     */
    public static String toStringWithoutCurrency(int value) {
        boolean negative = value < 0;
        // Java division truncates toward zero, so -1205 gives -12 here, while the fraction uses
        // the absolute value and gives 5; only the integer part carries the sign.
        int valueIntegerPart = value / MAX_FRACTIONAL_PART_VALUE;
        int valueFractionalPart = Math.abs(value) % MAX_FRACTIONAL_PART_VALUE;

        // When the integer part is 0 its text has no sign, so for -5 the minus is added by hand to
        // give "-0.05"; for -1205 the integer part already prints "-12". A fraction below 10 is
        // padded to two digits with ".0".
        return valueFractionalPart == 0 ?
                Integer.toString(valueIntegerPart) :
                (valueIntegerPart == 0 && negative ? "-" : "")
                        + Integer.toString(valueIntegerPart)
                        + (valueFractionalPart < 10 ? ".0" : ".")
                        + Integer.toString(valueFractionalPart);
    }

    /**
     * Formats hundredths as money in the device's default locale with the given ISO 4217 code, or
     * as plain text when the code is null. Currency.getInstance throws IllegalArgumentException
     * for an unknown code.
     */
    public static String toStringWithCurrency(int value, String currencyCode) {
        String s;

        if (currencyCode != null) {
            // The absolute value goes through the plain formatter and back through Double, so
            // -1205 becomes "12.05" and then 12.05; the formatter only ever sees a non-negative
            // amount.
            Double currencyAmount = new Double(Utils.toStringWithoutCurrency(Math.abs(value)));
            NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();
            currencyFormatter.setCurrency(Currency.getInstance(currencyCode));
            // The sign is prefixed by hand rather than left to the formatter, so a negative amount
            // reads as a minus before the whole currency text, such as "-$12.05" for USD in a US
            // locale.
            s = value < 0 ? "-" + currencyFormatter.format(currencyAmount) : currencyFormatter.format(currencyAmount);
        } else {
            s = Utils.toStringWithoutCurrency(value);
        }

        return s;
    }

    /**
     * Parses decimal text into hundredths and truncates digits past the second decimal: "12.3"
     * gives 1230, "12.345" gives 1234, ".5" gives 50 and "12." gives 1200. Null, empty and "."
     * give 0, and non-numeric text makes Integer.parseInt throw NumberFormatException.
     */
    public static int parseValue (String value) {
        //TODO: what about when value is too large (> 20 mln)? Make checks in view?
        int result;

        // The "." case must be caught here, because splitting it on the dot yields an empty array
        // and valueParts[0] would throw.
        if (value == null || value.length() == 0 || value.equals(".")) {
            result = 0;
        } else {
            // The sign is read from the text rather than from the parsed integer part, because
            // "-0.5" parses its integer part as 0 and would otherwise lose the minus.
            boolean negative = value.startsWith("-");
            String[] valueParts = value.split("\\.");

            // An empty integer part, as in ".75", counts as 0. The multiplication is plain int
            // arithmetic, so an integer part above 21474836 wraps around instead of failing.
            result = (valueParts[0].isEmpty()) ? 0 : Integer.parseInt(valueParts[0]) * Utils.MAX_FRACTIONAL_PART_VALUE;

            // A second part exists only when digits follow the dot. "12." splits to a single part
            // because split drops trailing empty strings.
            if (valueParts.length == 2) {
                // Two or more fraction digits are cut to two, with no rounding, so "1.999" gives
                // 199.
                if (valueParts[1].length() >= Utils.FRACTIONAL_PART_DIGIT_NUMBER) {
                    valueParts[1] = valueParts[1].substring(0, Utils.FRACTIONAL_PART_DIGIT_NUMBER);
                    // For negative input the fraction is subtracted so that it moves away from
                    // zero along with the integer part: "-1.25" gives -100 - 25 = -125.
                    if (negative)
                        result -= Integer.parseInt(valueParts[1]);
                    else
                        result += Integer.parseInt(valueParts[1]);
                } else {
                    // A single fraction digit means tenths, so it is scaled by 10: "1.5" gives 100
                    // + 50 = 150, and "-1.5" gives -150.
                    if (negative)
                        result -= Integer.parseInt(valueParts[1]) * 10;
                    else
                        result += Integer.parseInt(valueParts[1]) * 10;
                }
            }

            // Final guard that keeps the result non-positive whenever the text began with a minus
            // sign.
            if (negative && result > 0)
                result = -result;
        }
    
        return result;
    }

    /**
     * Year from a calendar in the default time zone and locale, read at call time.
     */
    public static int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * Builds the adapter for a currency spinner. The context is captured by the binder and used to
     * load a flag drawable each time a drop-down row binds.
     */
    public static SpinnerAdapter getCurrencySpinnerAdapter(final Context context) {
        List<Map<String, Currency>> currencies = new ArrayList<>();

        // Rows appear in the set's iteration order, and nothing sorts them.
        for (Currency currency : getAvailableCurrencies()) {
            Map<String, Currency> data = new HashMap<>();
            data.put(Utils.DATA_KEY, currency);

            currencies.add(data);
        }

        // The closed spinner uses the platform simple_spinner_item, whose TextView text1 gets the
        // first binding. SimpleAdapter looks up each target id in the row view and skips any it
        // does not find, so the second binding only happens in rows whose layout contains that id.
        SimpleAdapter adapter = new SimpleAdapter (
                context,
                currencies,
                android.R.layout.simple_spinner_item,
                new String[] {Utils.DATA_KEY, Utils.DATA_KEY},
                new int[] {android.R.id.text1, R.id.currencySpinnerItem_layout}
        );

        // Drop-down rows use the app's own layout. The binder looks up icon, text1 and text2
        // inside the LinearLayout it is given there.
        adapter.setDropDownViewResource(R.layout.spinner_currency_item);

        SimpleAdapter.ViewBinder viewBinder = new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                // Returning true tells SimpleAdapter the view is bound; returning false leaves the
                // view to the adapter's default binding.
                boolean result = false;
                // The cast holds because each row map stores only a Currency under DATA_KEY.
                Currency currency = (Currency) data;

                // A TextView target gets just the ISO code, which is what the closed spinner
                // shows.
                if (view != null && view instanceof TextView) {
                    ((TextView) view).setText(currency.getCurrencyCode());

                    result = true;
                } else if (view != null && view instanceof LinearLayout) {
                    ((ImageView) view.findViewById(android.R.id.icon))
                            .setImageDrawable(ContextCompat.getDrawable(context, getFlagDrawableResourceId(currency.getCurrencyCode())));
                    ((TextView) view.findViewById(android.R.id.text1)).setText(currency.getCurrencyCode());

                    // Currency.getDisplayName() exists only from API 19, so older devices show the
                    // symbol alone. On newer devices the first letter of the localized name is
                    // capitalized and the symbol appended, so "euro" becomes "Euro (€)".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        ((TextView) view.findViewById(android.R.id.text2)).setText(
                                currency.getDisplayName().substring(0, 1).toUpperCase()
                                + currency.getDisplayName().substring(1)
                                + " ("
                                + currency.getSymbol()
                                + ")"
                        );
                    } else {    // below API 19
                        ((TextView) view.findViewById(android.R.id.text2)).setText(currency.getSymbol());
                    }

                    result = true;
                }

                return result;
            }
        };

        // The binder is consulted for every from/to pair before any default binding.
        adapter.setViewBinder(viewBinder);

        return adapter;
    }

    /**
     * Returns the currencies to offer. API 19 and later read the platform list directly; older
     * releases collect the currency of each installed locale, and the HashSet drops repeats from
     * locales that share a currency.
     */
    private static Set<Currency> getAvailableCurrencies() {
        Set<Currency> currencies;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            currencies = Currency.getAvailableCurrencies();
        } else {    // below API 19
            currencies = new HashSet<>();

            for (Locale locale : Locale.getAvailableLocales()) {
                // Currency.getInstance(Locale) throws for locales without a supported country,
                // such as language-only ones, and those locales are skipped.
                try {
                    currencies.add(Currency.getInstance(locale));
                } catch (Exception e) { /* do nothing */ }
            }
        }

        return currencies;
    }

    /**
     * Maps an ISO 4217 code to a flag drawable by exact, case-sensitive match. Codes not listed
     * get the neutral flag_none image, so supporting another currency needs only another case.
     */
    private static int getFlagDrawableResourceId(String currencyCode) {
        int result;

        switch (currencyCode) {
            case "EUR":
                result = R.drawable.flag_euro;
                break;
            case "TTD":
                result = R.drawable.flag_tt;
                break;
            case "VUV":
                result = R.drawable.flag_vu;
                break;
            // XCD, XOF and XAF are mapped to flag_none explicitly, which is the same result as the
            // default.
            case "XCD":
                result = R.drawable.flag_none;
                break;
            case "RWF":
                result = R.drawable.flag_rw;
                break;
            case "DKK":
                result = R.drawable.flag_dk;
                break;
            case "OMR":
                result = R.drawable.flag_om;
                break;
            case "BMD":
                result = R.drawable.flag_bm;
                break;
            case "SBD":
                result = R.drawable.flag_sb;
                break;
            case "SZL":
                result = R.drawable.flag_sz;
                break;
            case "WST":
                result = R.drawable.flag_ws;
                break;
            case "BDT":
                result = R.drawable.flag_bd;
                break;
            case "AUD":
                result = R.drawable.flag_au;
                break;
            case "BHD":
                result = R.drawable.flag_bh;
                break;
            case "MDL":
                result = R.drawable.flag_md;
                break;
            case "FKP":
                result = R.drawable.flag_fk;
                break;
            case "CDF":
                result = R.drawable.flag_cd;
                break;
            case "PHP":
                result = R.drawable.flag_ph;
                break;
            case "BGN":
                result = R.drawable.flag_bg;
                break;
            case "GMD":
                result = R.drawable.flag_gm;
                break;
            case "NGN":
                result = R.drawable.flag_ng;
                break;
            case "LTL":
                result = R.drawable.flag_lt;
                break;
            case "CRC":
                result = R.drawable.flag_cr;
                break;
            case "BZD":
                result = R.drawable.flag_bz;
                break;
            case "DZD":
                result = R.drawable.flag_dz;
                break;
            case "BSD":
                result = R.drawable.flag_bs;
                break;
            case "XOF":
                result = R.drawable.flag_none;
                break;
            case "JOD":
                result = R.drawable.flag_jo;
                break;
            case "GYD":
                result = R.drawable.flag_gy;
                break;
            case "KES":
                result = R.drawable.flag_ke;
                break;
            case "ARS":
                result = R.drawable.flag_ar;
                break;
            case "SDG":
                result = R.drawable.flag_sd;
                break;
            case "GTQ":
                result = R.drawable.flag_gt;
                break;
            case "DOP":
                result = R.drawable.flag_do;
                break;
            case "UZS":
                result = R.drawable.flag_uz;
                break;
            case "MNT":
                result = R.drawable.flag_mn;
                break;
            case "TOP":
                result = R.drawable.flag_to;
                break;
            case "CVE":
                result = R.drawable.flag_cv;
                break;
            case "PGK":
                result = R.drawable.flag_pg;
                break;
            case "ISK":
                result = R.drawable.flag_is;
                break;
            case "EGP":
                result = R.drawable.flag_eg;
                break;
            case "THB":
                result = R.drawable.flag_th;
                break;
            case "KRW":
                result = R.drawable.flag_kr;
                break;
            case "MYR":
                result = R.drawable.flag_my;
                break;
            case "RUB":
                result = R.drawable.flag_ru;
                break;
            case "TND":
                result = R.drawable.flag_rn;
                break;
            case "SEK":
                result = R.drawable.flag_se;
                break;
            case "INR":
                result = R.drawable.flag_in;
                break;
            case "ANG":
                result = R.drawable.flag_nl;
                break;
            case "LSL":
                result = R.drawable.flag_ls;
                break;
            case "CLP":
                result = R.drawable.flag_cl;
                break;
            case "NOK":
                result = R.drawable.flag_no;
                break;
            case "TRY":
                result = R.drawable.flag_tr;
                break;
            case "ERN":
                result = R.drawable.flag_er;
                break;
            case "FJD":
                result = R.drawable.flag_fj;
                break;
            case "IDR":
                result = R.drawable.flag_id;
                break;
            case "BIF":
                result = R.drawable.flag_bi;
                break;
            case "PYG":
                result = R.drawable.flag_py;
                break;
            case "ZAR":
                result = R.drawable.flag_za;
                break;
            case "GHS":
                result = R.drawable.flag_gh;
                break;
            case "KZT":
                result = R.drawable.flag_kz;
                break;
            case "STD":
                result = R.drawable.flag_st;
                break;
            case "QAR":
                result = R.drawable.flag_qa;
                break;
            case "JPY":
                result = R.drawable.flag_jp;
                break;
            case "NZD":
                result = R.drawable.flag_nz;
                break;
            case "GIP":
                result = R.drawable.flag_gi;
                break;
            case "GNF":
                result = R.drawable.flag_gn;
                break;
            case "ETB":
                result = R.drawable.flag_et;
                break;
            case "HNL":
                result = R.drawable.flag_hn;
                break;
            case "KGS":
                result = R.drawable.flag_kg;
                break;
            case "TJS":
                result = R.drawable.flag_tj;
                break;
            case "HKD":
                result = R.drawable.flag_hk;
                break;
            case "BRL":
                result = R.drawable.flag_br;
                break;
            case "AZN":
                result = R.drawable.flag_az;
                break;
            case "BTN":
                result = R.drawable.flag_bt;
                break;
            case "SAR":
                result = R.drawable.flag_sa;
                break;
            case "CHF":
                result = R.drawable.flag_ch;
                break;
            case "MZN":
                result = R.drawable.flag_mz;
                break;
            case "PEN":
                result = R.drawable.flag_pe;
                break;
            case "COP":
                result = R.drawable.flag_co;
                break;
            case "TMT":
                result = R.drawable.flag_tm;
                break;
            case "AFN":
                result = R.drawable.flag_af;
                break;
            case "LAK":
                result = R.drawable.flag_la;
                break;
            case "ZMW":
                result = R.drawable.flag_zm;
                break;
            case "VND":
                result = R.drawable.flag_vn;
                break;
            case "BBD":
                result = R.drawable.flag_bb;
                break;
            case "CAD":
                result = R.drawable.flag_ca;
                break;
            case "CNY":
                result = R.drawable.flag_cn;
                break;
            case "SHP":
                result = R.drawable.flag_sh;
                break;
            case "YER":
                result = R.drawable.flag_ye;
                break;
            case "ALL":
                result = R.drawable.flag_al;
                break;
            case "KHR":
                result = R.drawable.flag_kh;
                break;
            case "USD":
                result = R.drawable.flag_us;
                break;
            case "HRK":
                result = R.drawable.flag_hr;
                break;
            case "NAD":
                result = R.drawable.flag_na;
                break;
            case "JMD":
                result = R.drawable.flag_jm;
                break;
            case "GEL":
                result = R.drawable.flag_ge;
                break;
            case "XPF":
                result = R.drawable.flag_wf;
                break;
            case "SOS":
                result = R.drawable.flag_so;
                break;
            case "MWK":
                result = R.drawable.flag_mw;
                break;
            case "PLN":
                result = R.drawable.flag_pl;
                break;
            case "KMF":
                result = R.drawable.flag_km;
                break;
            case "UAH":
                result = R.drawable.flag_ua;
                break;
            case "MOP":
                result = R.drawable.flag_mo;
                break;
            case "SLL":
                result = R.drawable.flag_sl;
                break;
            case "MAD":
                result = R.drawable.flag_ma;
                break;
            case "RON":
                result = R.drawable.flag_ro;
                break;
            case "SRD":
                result = R.drawable.flag_sr;
                break;
            case "SVC":
                result = R.drawable.flag_sv;
                break;
            case "NPR":
                result = R.drawable.flag_np;
                break;
            case "XAF":
                result = R.drawable.flag_none;
                break;
            case "PAB":
                result = R.drawable.flag_pa;
                break;
            case "UYU":
                result = R.drawable.flag_uy;
                break;
            case "PKR":
                result = R.drawable.flag_pk;
                break;
            case "TWD":
                result = R.drawable.flag_tw;
                break;
            case "BND":
                result = R.drawable.flag_bn;
                break;
            case "DJF":
                result = R.drawable.flag_dj;
                break;
            case "MGA":
                result = R.drawable.flag_mg;
                break;
            case "VEF":
                result = R.drawable.flag_ve;
                break;
            case "ILS":
                result = R.drawable.flag_il;
                break;
            case "TZS":
                result = R.drawable.flag_tz;
                break;
            case "HUF":
                result = R.drawable.flag_hu;
                break;
            case "MVR":
                result = R.drawable.flag_mv;
                break;
            case "RSD":
                result = R.drawable.flag_rs;
                break;
            case "NIO":
                result = R.drawable.flag_ni;
                break;
            case "HTG":
                result = R.drawable.flag_ht;
                break;
            case "CZK":
                result = R.drawable.flag_cz;
                break;
            case "MRO":
                result = R.drawable.flag_mr;
                break;
            case "SCR":
                result = R.drawable.flag_sc;
                break;
            case "IQD":
                result = R.drawable.flag_iq;
                break;
            case "AOA":
                result = R.drawable.flag_ao;
                break;
            case "SYP":
                result = R.drawable.flag_sy;
                break;
            case "BYR":
                result = R.drawable.flag_by;
                break;
            case "GBP":
                result = R.drawable.flag_gb;
                break;
            case "MMK":
                result = R.drawable.flag_mm;
                break;
            case "BOB":
                result = R.drawable.flag_bo;
                break;
            case "BWP":
                result = R.drawable.flag_bw;
                break;
            case "MUR":
                result = R.drawable.flag_mu;
                break;
            case "SSP":
                result = R.drawable.flag_ss;
                break;
            case "IRR":
                result = R.drawable.flag_ir;
                break;
            case "LRD":
                result = R.drawable.flag_lr;
                break;
            case "AED":
                result = R.drawable.flag_ae;
                break;
            case "KWD":
                result = R.drawable.flag_kw;
                break;
            case "MKD":
                result = R.drawable.flag_mk;
                break;
            case "KYD":
                result = R.drawable.flag_ky;
                break;
            case "UGX":
                result = R.drawable.flag_ug;
                break;
            case "LBP":
                result = R.drawable.flag_lb;
                break;
            case "MXN":
                result = R.drawable.flag_mx;
                break;
            case "LYD":
                result = R.drawable.flag_ly;
                break;
            case "LKR":
                result = R.drawable.flag_lk;
                break;
            case "AMD":
                result = R.drawable.flag_am;
                break;
            // MZE and MZN both resolve to the same flag drawable.
            case "MZE":
                result = R.drawable.flag_mz;
                break;
            case "SGD":
                result = R.drawable.flag_sg;
                break;
            case "LVL":
                result = R.drawable.flag_lv;
                break;
            case "SKK":
                result = R.drawable.flag_sk;
                break;
            case "AWG":
                result = R.drawable.flag_aw;
                break;
            case "GWP":
                result = R.drawable.flag_gw;
                break;
            case "KPW":
                result = R.drawable.flag_kp;
                break;
            case "BAM":
                result = R.drawable.flag_ba;
                break;
            // CUC falls through to CUP, so both codes share one drawable.
            case "CUC":
            case "CUP":
                result = R.drawable.flag_cu;
                break;
            // Unknown codes never fail here; they get the neutral image.
            default:
                result = R.drawable.flag_none;
        }

        return result;
    }
}
