/*
 * Turns feed and API time text into numbers: dates become milliseconds and ISO-8601 durations
 * become clock-style strings.
 */
package app.common.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateUtils {

    /**
     * Group 1 is days, 2 hours, 3 minutes and 4 seconds; every part is optional, so even "P" alone
     * matches and gives "00:00".
     */
    private static final Pattern DURATION =
            Pattern.compile("P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?");

    /**
     * Milliseconds of an ISO-8601 date ("2024-01-02T03:04:05Z", offsets and fractions allowed) when
     * isIso, else of an RFC 822 one ("Tue, 02 Jan 2024 03:04:05 GMT"); 0 when it can't be read.
     */
    public static long parseDate(String date, boolean isIso) {
        try {
            if (isIso) {
                // SimpleDateFormat's Z only reads +hhmm, so fractions are cut, a trailing Z
                // becomes +0000 and a colon offset loses its colon: "...03:04:05.5+02:00" ends as
                // "...03:04:05+0200".
                String normalized = date.trim().replaceFirst("\\.\\d+", "")
                        .replaceFirst("[zZ]$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(normalized).getTime();
            }
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(date.trim()).getTime();
        } catch (ParseException | RuntimeException e) {
            // A null date also ends here, through the NullPointerException that trim throws.
            return 0;
        }
    }

    /** An ISO-8601 duration as two-digit fields: "PT5M30S" is "05:30", "PT1H2M3S" "01:02:03". */
    public static String formatDuration(String iso) {
        Matcher m = DURATION.matcher(iso.trim());
        // Text that isn't a duration, such as "5:30", gives an empty string.
        if (!m.matches())
            return "";
        // Days fold into hours: "P1DT2H" gives 26 hours and prints as "26:00:00".
        long hours = field(m, 1) * 24 + field(m, 2);
        long minutes = field(m, 3);
        long seconds = field(m, 4);
        return hours > 0
                ? String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    private static long field(Matcher m, int group) {
        return m.group(group) == null ? 0 : Long.parseLong(m.group(group));
    }
}
