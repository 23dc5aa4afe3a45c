package app.project.utils;

import android.text.Html;
import android.text.Spanned;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StrUtils {

    protected static final Pattern MS_AJAX_DATE = Pattern.compile("/Date\\((-?\\d+)([+-]\\d{4})?\\)/");

    /**
     * A null text gives an empty result.
     */
    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html == null ? "" : html);
    }

    /**
     * Example: 75 seconds give "1:15", 3725 give "1:02:05".
     */
    public static String getTimeString(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;

        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
                : String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * "/Date(1400000000000)/" and "/Date(1400000000000+0200)/" both give 1400000000000: the
     * number is already UTC milliseconds, the offset only names the writer's zone. Anything else
     * gives 0.
     */
    public static long parseMsAjaxDate(String value) {
        Matcher matcher = MS_AJAX_DATE.matcher(value == null ? "" : value.trim());

        return matcher.matches() ? Long.parseLong(matcher.group(1)) : 0;
    }
}
