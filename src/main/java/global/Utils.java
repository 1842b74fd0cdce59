/*
 * Static helpers used across the app for UI text, dates, distances, input checks, prices,
 * transliteration and thread hand-off. Most methods stand alone and hold no state. The distance
 * methods chain: a point's string coordinates are parsed, measured with Location.distanceBetween,
 * then formatted as a distance or walking time. The GreekToLatin overloads call each other to walk
 * nested JSON and share the GREEK_TO_LATIN table, which the static initializer fills once and
 * nothing here changes afterwards. Day names come in two numbering schemes: getDay and
 * getDayStringResource take 0 for Sunday, while getDayOfWeek takes Calendar's 1-based values.
 */
package global;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import api.models.ZaltadorPoint;

import fragments.BaseFragment;
import fragments.Checkout;

import gr.zaltador.library.R;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deprecation warnings are suppressed for the whole class, which covers the pre-Marshmallow
 * Resources.getColor call in getResourceColor.
 */
@SuppressWarnings("deprecation")
public class Utils {
    private static final String TAG = "ZALTADOR_Utils";

    /**
     * Maps each Greek letter, in lower and upper case, to Latin text; theta maps to "8", and xi
     * and psi map to two letters. Accented vowels and the final sigma ς are not keys, so they are
     * copied through unchanged.
     */
    private static final Map<Character, String> GREEK_TO_LATIN = new HashMap<Character, String>();

    static {
        GREEK_TO_LATIN.put('α', "a");
        GREEK_TO_LATIN.put('β', "b");
        GREEK_TO_LATIN.put('γ', "g");
        GREEK_TO_LATIN.put('δ', "d");
        GREEK_TO_LATIN.put('ε', "e");
        GREEK_TO_LATIN.put('ζ', "z");
        GREEK_TO_LATIN.put('η', "h");
        GREEK_TO_LATIN.put('θ', "8");
        GREEK_TO_LATIN.put('ι', "i");
        GREEK_TO_LATIN.put('κ', "k");
        GREEK_TO_LATIN.put('λ', "l");
        GREEK_TO_LATIN.put('μ', "m");
        GREEK_TO_LATIN.put('ν', "n");
        GREEK_TO_LATIN.put('ξ', "ks");
        GREEK_TO_LATIN.put('ο', "o");
        GREEK_TO_LATIN.put('π', "p");
        GREEK_TO_LATIN.put('ρ', "r");
        GREEK_TO_LATIN.put('σ', "s");
        GREEK_TO_LATIN.put('τ', "t");
        GREEK_TO_LATIN.put('υ', "u");
        GREEK_TO_LATIN.put('φ', "f");
        GREEK_TO_LATIN.put('χ', "x");
        GREEK_TO_LATIN.put('ψ', "ps");
        GREEK_TO_LATIN.put('ω', "w");
        GREEK_TO_LATIN.put('Α', "A");
        GREEK_TO_LATIN.put('Β', "B");
        GREEK_TO_LATIN.put('Γ', "G");
        GREEK_TO_LATIN.put('Δ', "D");
        GREEK_TO_LATIN.put('Ε', "E");
        GREEK_TO_LATIN.put('Ζ', "Z");
        GREEK_TO_LATIN.put('Η', "H");
        GREEK_TO_LATIN.put('Θ', "8");
        GREEK_TO_LATIN.put('Ι', "I");
        GREEK_TO_LATIN.put('Κ', "K");
        GREEK_TO_LATIN.put('Λ', "L");
        GREEK_TO_LATIN.put('Μ', "M");
        GREEK_TO_LATIN.put('Ν', "N");
        GREEK_TO_LATIN.put('Ξ', "KS");
        GREEK_TO_LATIN.put('Ο', "O");
        GREEK_TO_LATIN.put('Π', "P");
        GREEK_TO_LATIN.put('Ρ', "R");
        GREEK_TO_LATIN.put('Σ', "S");
        GREEK_TO_LATIN.put('Τ', "T");
        GREEK_TO_LATIN.put('Υ', "U");
        GREEK_TO_LATIN.put('Φ', "F");
        GREEK_TO_LATIN.put('Χ', "X");
        GREEK_TO_LATIN.put('Ψ', "PS");
        GREEK_TO_LATIN.put('Ω', "W");
    }

    /**
     * Joins the items with separator and gives item i the TextAppearanceSpan of styles[i]. A null
     * array or a length mismatch yields an empty string. Each span also covers the separator that
     * follows its item.
     */
    public static SpannableString applyStylesInStrings(Context ctx, String items[], int styles[], String separator) {
        if (items == null || styles == null || items.length != styles.length)
            return new SpannableString("");
        StringBuffer span_text_buff = new StringBuffer();
        String sep = "";
        for (String s : items) {
            span_text_buff.append(sep); // First time there's no sep
            span_text_buff.append(s);
            sep = separator;
        }
        SpannableString span_text = new SpannableString(span_text_buff.toString());
        int end;
        int start = 0;
        int sep_len = separator.length();
        int len = items.length;
        int cur = 0;
        for (String s : items) {
            // For items ["ab","cde"] and separator ", " the text is "ab, cde". The first pass
            // gives end = 2 + 2 = 4, so the span covers 0..4 ("ab, "). The second item is last, so
            // end = 3 and the span covers 4..7. cur is post-incremented here, which is why the
            // next line reads styles[cur - 1].
            end = s.length() + (cur++ < len - 1 ? sep_len : 0);
            TextAppearanceSpan span = new TextAppearanceSpan(ctx, styles[cur - 1]);
            // start += end is evaluated as the span's end argument and also moves start forward
            // for the next item.
            span_text.setSpan(span, start, start += end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        }

        return span_text;

    }

    /**
     * Compares year and day of year in the default time zone, so two instants on the same calendar
     * date match whatever their time of day. A null date gives false.
     */
    public static boolean compareSameDay(Date d1, Date d2) {
        if (d1 == null || d2 == null)
            return false;
        Calendar c1 = Calendar.getInstance();
        c1.setTime(d1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(d2);
        return (c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR) &&
                c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR));
    }

    /**
     * The string coordinates are parsed here, outside the overload's try, so an unparsable value
     * throws from this method instead of returning 0.
     */
    public static float distanceOfPointInMeters(ZaltadorPoint point, Double latitude, Double longitude) {
        return distanceOfPointInMeters(
                Double.parseDouble(point.latitude),
                Double.parseDouble(point.longitude),
                latitude,
                longitude);
    }

    /**
     * Any exception inside the try returns 0, including the unboxing of a null Double argument. So
     * 0 means either identical points or a failed computation.
     */
    public static float distanceOfPointInMeters(Double shop_lat, Double shop_long, Double current_lat, Double current_long) {
        try {
            float[] results = new float[1];
            Location.distanceBetween(shop_lat, shop_long, current_lat, current_long, results);
            return results[0];
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Distances above 1000 m print as kilometres with two decimals, e.g. 1534.2 gives "1.53KM".
     * Shorter distances print as whole metres, e.g. 850.7 gives "850M".
     */
    public static String distanceOfPoint(ZaltadorPoint point, Double latitude, Double longitude) {
        float distance = distanceOfPointInMeters(point, latitude, longitude);
        // The test is strict. Exactly 1000 m prints "1000M", and 1000.5 m prints "1.00KM".
        if (distance > 1000)
            return String.format(Locale.UK, "%.2f%s", distance / 1000, "KM");
        else
            return (int) distance + "M" ;

    }


    public static String timeToWalk(ZaltadorPoint point, Double latitude, Double longitude) {
        float distance = distanceOfPointInMeters(point, latitude, longitude);
        float km_per_h = 5;
        // Distance is in meters
        float hours = distance * 60 / (km_per_h * 1000);
        return String.format(Locale.UK, "%.0f%s", hours, "MIN");
    }

    /**
     * Uppercases the first character and lowercases the rest using UK locale rules, e.g. "aTHENS"
     * gives "Athens". Null or empty input is returned unchanged.
     */
    public static String capitallizeFirst(String in) {
        if (TextUtils.isEmpty(in))
            return in;
        String first = in.substring(0, 1).toUpperCase(Locale.UK);
        String rest = in.substring(1).toLowerCase(Locale.UK);

        return first + rest;
    }

    /**
     * Scales by the display density and truncates. At density 1.5, 10 dip gives 15 px and 3 dip
     * gives 4 (4.5 truncated).
     */
    public static int convertDipToPixels(Context context, int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dip, context.getResources().getDisplayMetrics());
    }

    /**
     * Divides the width by a width-to-height ratio and truncates, e.g. width 1080 with ratio 1.5
     * gives 720.
     */
    public static int getRatioHeight(float view_width, double ratio) {
        return Double.valueOf(view_width / ratio).intValue();
    }

    /**
     * matches() must consume the whole string: exactly ten digits starting with 69. "6912345678"
     * passes, while "+306912345678" or a number with spaces fails.
     */
    public static boolean isValidPhone(String phone) {
        String PATTERN = "69[0-9]{8}";
        return Pattern.compile(PATTERN).matcher(phone).matches();
    }

    public static boolean isValidEmail(String email) {
        String PATTERN = "^[a-zA-Z0-9!#$%&'*+\\-/=?^_`{|}~.]+@[a-zA-Z0-9!#$%&'*+\\-/=?^_`{|}~.]+\\.[a-zA-Z]+$";
        return Pattern.compile(PATTERN).matcher(email).matches();
    }

    public static boolean isValidPassword(String pw) {
        // A length of five characters or more is the only rule.
        return (pw.length() >= 5);
    }

    // Days are counted from 0 (Sunday) to 6 (Saturday)
    public static int getDayStringResource(Locale loc, int day_of_week) {
        // Any value outside 0..6 maps to R.string.empty.
        switch (day_of_week) {
            case 0:
                return R.string.sunday;
            case 1:
                return R.string.monday;
            case 2:
                return R.string.tuesday;
            case 3:
                return R.string.wednesday;
            case 4:
                return R.string.thursday;
            case 5:
                return R.string.friday;
            case 6:
                return R.string.saturday;
            default:
                return R.string.empty;
        }
    }

    public static String getDay(int day_of_week) {
        // Delegates with a Greek locale: 1 gives "Δευτέρα", and 7 is out of range and gives null.
        return getDay(new Locale("el", "GR"), day_of_week);
    }

    public static int getDayStringResource(int day_of_week) {
        return getDayStringResource(new Locale("el", "GR"), day_of_week);
    }

    /**
     * Grows the size 1 px at a time and returns the first size whose measured width is not below
     * maxWidth. The result is never less than 1, and an empty string gives 1.
     */
    public static int determineMaxTextSize(String str, float maxWidth) {
        int size = 0;
        Paint paint = new Paint();

        do {
            // The pre-increment makes 1 the first size tried. Because the body runs before the
            // test, an empty string still returns 1.
            paint.setTextSize(++size);
        } while (str.length() > 0 && paint.measureText(str) < maxWidth);

        return size;
    }

    public static String prettyPrintPrice(float price) {
        // The cast truncates, so equality means the price has no fraction. 3.0f gives "3", 2.5f
        // gives "2.5" and 2.456f gives "2.46" through "#.##". The decimal separator follows the
        // default locale.
        long wholePrice = (long) price;
        if (wholePrice == price)
            return String.valueOf(wholePrice);
        return new DecimalFormat("#.##").format(price);
    }

    public static String getRandomString() {
        // 130 random bits written in base 32 give at most 26 characters. Leading zero digits are
        // not printed, so the result can be shorter.
        SecureRandom random = new SecureRandom();
        return new BigInteger(130, random).toString(32);
    }

    public static String getDayFromDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // DAY_OF_WEEK is 1-based (Sunday = 1), so this goes through getDayOfWeek and not the
        // 0-based getDay.
        return getDayOfWeek(cal.get(Calendar.DAY_OF_WEEK));
    }

    public static String getPriceFormatted(double price) {
        // Whole prices drop the decimals and all others show exactly two: 5.0 gives "5" and 5.5
        // gives "5.50". The "#0" pattern keeps a leading zero, so 0.5 gives "0.50".
        DecimalFormat df = (price % 1 == 0) ? new DecimalFormat("#0") : new DecimalFormat("#0.00");
        return df.format(price);
    }


    /**
     * Μετατροπή μιας λέξης, από Ελληνικό αλφαβήτο, σε Λατινικό
     * <p/>
     * To flow του κώδικα είναι ο εξής: Κάθε χαρακτήρας της λέξης ελέγχεται αν
     * υπάρχει στο Map. Εάν δεν υπάρχει, σημαίνει ότι ο χαρακτήρας δεν θα
     * μετατραπεί (σύμβολο, κενό, αριθμός κ.τ.λ.).
     *
     * @param word Λέξη προς μετατροπή.
     * @return Επιστρέφει την λέξη που δόθηκε, μετατρεμμένη σε λατινικούς
     * χαρακτήρες.
     */
    public static String GreekToLatin(String word) {
        String latinWord = "";

        if (word == null || word.length() <= 0)
            return "";

        // Μετατροπή της λέξης προς μετατροπή, σε έναν πίνακα χαρακτήρων
        char[] charArray = word.toCharArray();

        // Lookups are per character, so letters missing from the table stay as they are: "Καλός"
        // gives "Kalός".
        for (int i = 0; i < charArray.length; i++) {
            // Αν στον χάρτη υπάρχει ο συγκεκριμένος χαρακτήρας
            if (GREEK_TO_LATIN.containsKey(charArray[i])) {
                // Επιστολή της στο String
                latinWord = latinWord.concat(GREEK_TO_LATIN.get(charArray[i]));
            }
            // Αλλιώς χρησιμοποίηση του αυθεντικού χαρακτήρα (για σύμβολα, κενά,
            // χαρακτήρες χωρίς αντίστοιχους λατινικούς, κ.τ.λ.)
            else {
                latinWord = latinWord.concat(String.valueOf(charArray[i]));
            }
        }

        return latinWord;
    }

    /**
     * Builds a new object with the same keys and leaves jo untouched. Only string values, at any
     * depth, are transliterated; keys, numbers and booleans are copied as they are. A
     * JSONException on one key is printed, and that key is left out of the result.
     */
    public static JSONObject GreekToLatin(JSONObject jo) {

        JSONObject nj = new JSONObject();
        Iterator<String> keys = jo.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            try {
                Object o = jo.get(k);
                if (o instanceof JSONObject) {
                    nj.put(k, GreekToLatin((JSONObject) o));
                } else if (o instanceof JSONArray) {
                    nj.put(k, GreekToLatin((JSONArray) o));
                } else if (o instanceof String) {
                    nj.put(k, GreekToLatin((String) o));
                } else {
                    nj.put(k, o);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return nj;
    }


    /**
     * Null or empty input gives a new empty array. Elements keep their order, and nested
     * containers recurse through the object and array overloads.
     */
    public static JSONArray GreekToLatin(JSONArray ja) {
        JSONArray nj = new JSONArray();
        if (ja == null || ja.length() <= 0)
            return nj;
        for (int i = 0; i < ja.length(); i++) {
            try {
                Object o = ja.get(i);


                if (o instanceof JSONObject) {
                    nj.put(GreekToLatin((JSONObject) o));
                } else if (o instanceof JSONArray) {
                    nj.put(GreekToLatin((JSONArray) o));
                } else if (o instanceof String) {
                    nj.put(GreekToLatin((String) o));
                } else {
                    nj.put(o);
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return nj;
    }


    // Days are counted from 0 (Sunday) to 6 (Saturday)
    public static String getDay(Locale loc, int day_of_week) {
        // An out-of-range value returns null, whereas getDayOfWeek returns "" for unknown input.
        switch (day_of_week) {
            case 0:
                return "Κυριακή";
            case 1:
                return "Δευτέρα";
            case 2:
                return "Τρίτη";
            case 3:
                return "Τετάρτη";
            case 4:
                return "Πέμπτη";
            case 5:
                return "Παρασκευή";
            case 6:
                return "Σάββατο";
            default:
                return null;
        }
    }

    // Takes a Calendar.DAY_OF_WEEK value (1 = Sunday ... 7 = Saturday)
    private static String getDayOfWeek(int day_of_week) {
        // Because day starts as "", an unknown value yields an empty string.
        String day = "";
        switch (day_of_week) {
            case Calendar.SUNDAY:
                day = "Κυριακή";
                break;
            case Calendar.MONDAY:
                day = "Δευτέρα";
                break;
            case Calendar.TUESDAY:
                day = "Τρίτη";
                break;
            case Calendar.WEDNESDAY:
                day = "Τετάρτη";
                break;
            case Calendar.THURSDAY:
                day = "Πέμπτη";
                break;
            case Calendar.FRIDAY:
                day = "Παρασκευή";
                break;
            case Calendar.SATURDAY:
                day = "Σάββατο";
                break;
            default:
                break;
        }
        return day;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static int getResourceColor(Context context, int resid) {
        // context.getColor exists from API 23 (M); older versions take the deprecated Resources
        // call. @TargetApi lets the newer branch build under a lower minimum SDK.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return context.getColor(resid);
        else
            return context.getResources().getColor(resid);
    }

    /**
     * Makes the two Greek phrases in text clickable, and each opens its URL through the host
     * activity. That activity must implement Checkout.CheckoutActions, or a click throws
     * ClassCastException. text must contain both phrases, because a missing one gives indexOf -1
     * as the span start.
     */
    public static void spanTermsText(final BaseFragment contextFragment, TextView textview, String text) {
        SpannableString content = new SpannableString(text);

        int termsStart = text.indexOf("Όρους Χρήσης");
        content.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {

                                String url = contextFragment.getStringResource(R.string.termsofuse_url);
                                ((Checkout.CheckoutActions) contextFragment.getBaseActivity()).goToUrl(R.string.showurl__title_terms, url);
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                // The underline and colour are set after super applies the default
                                // link styling, so they replace it.
                                ds.setUnderlineText(true);
                                ds.setColor(Color.parseColor("#0fa6eb"));
                            }
                        }

                , termsStart, termsStart + "Όρους Χρήσης".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        int policyStart = text.indexOf("Πολιτική Προστασίας Προσωπικών Δεδομένων");
        content.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {

                                String url = contextFragment.getStringResource(R.string.policy_url);
                                ((Checkout.CheckoutActions) contextFragment.getBaseActivity()).goToUrl(R.string.showurl__title_policy, url);
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                ds.setColor(Color.parseColor("#0fa6eb"));
                                ds.setUnderlineText(true);
                            }
                        }


                , policyStart, policyStart + "Πολιτική Προστασίας Προσωπικών Δεδομένων".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        textview.setText(content);
        // Without LinkMovementMethod the TextView does not pass touches to a ClickableSpan, so the
        // phrases would not respond.
        textview.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void runOnMainThread(Runnable r) {
        // Posts even when already on the main thread, so r always runs later from the queue and
        // never inside this call.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(r);
    }

    /**
     * Same computation as convertDipToPixels: density scaling, then truncation.
     */
    public static int toDP(Context c, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, c.getResources().getDisplayMetrics());
    }


}
