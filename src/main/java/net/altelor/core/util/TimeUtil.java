package net.altelor.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TimeUtil {

    private TimeUtil() {}

    /**
     * Volatile so a configure call on one thread is seen by formatting calls on others.
     */
    private static volatile String dateFormat = "dd MMM yyyy HH:mm:ss";
    private static volatile String timezone = "UTC";

    public static void configure(String format, String tz) {
        if (format != null && !format.isEmpty()) dateFormat = format;
        if (tz != null && !tz.isEmpty()) timezone = tz;
    }

    /**
     * Builds a new formatter per call because SimpleDateFormat is not thread-safe, and so the
     * current format and zone are always used.
     */
    private static SimpleDateFormat sdf(boolean withTz) {
        SimpleDateFormat f = new SimpleDateFormat(withTz ? dateFormat + " z" : dateFormat);
        f.setTimeZone(TimeZone.getTimeZone(timezone));
        return f;
    }

    /**
     * "mo" is tried before "m", so "3mo" means months; text outside number-unit pairs is ignored,
     * so "1h junk" parses as one hour.
     */
    private static final Pattern DURATION_PATTERN =
            Pattern.compile("(\\d+)\\s*(y(?:ear)?s?|mo(?:nth)?s?|w(?:eek)?s?|d(?:ay)?s?|h(?:r|our)?s?|m(?:in(?:ute)?s?)?|s(?:ec(?:ond)?s?)?)");

    /** Max ban duration: 100 years in milliseconds. */
    private static final long MAX_DURATION_MS = 100L * 365 * 24 * 60 * 60 * 1000;

    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final long WEEK = 7 * DAY;
    /**
     * Months are a fixed 30 days and years 365 days, so "1mo" is 2,592,000,000 ms.
     */
    private static final long MONTH = 30 * DAY; // 30 days
    private static final long YEAR = 365 * DAY; // 365 days

    /**
     * Parses a duration string into milliseconds.
     *
     * @param input e.g. "30m", "1h30m", "7d", "2h15m30s", "3mo", "1y", "perm", "-1"
     * @return duration in milliseconds, or -1 for permanent or unparseable input
     */
    public static long parse(String input) {
        if (input == null) return -1;
        String trimmed = input.trim().toLowerCase();

        // Special cases for permanent
        if (trimmed.isEmpty() || trimmed.equals("perm") || trimmed.equals("permanent")
                || trimmed.equals("never") || trimmed.equals("-1") || trimmed.equals("0")) {
            // "0" means permanent here, not a zero-length duration.
            return -1;
        }

        Matcher matcher = DURATION_PATTERN.matcher(trimmed);
        long totalMs = 0;
        boolean found = false;

        while (matcher.find()) {
            found = true;
            // A digit run too long for a long throws NumberFormatException out of parse.
            long value = Long.parseLong(matcher.group(1));
            String unit = matcher.group(2).toLowerCase();

            long ms;
            if (unit.startsWith("y")) ms = value * YEAR;
            else if (unit.startsWith("mo")) ms = value * MONTH;
            else if (unit.startsWith("w")) ms = value * WEEK;
            else if (unit.startsWith("d")) ms = value * DAY;
            else if (unit.startsWith("h")) ms = value * HOUR;
            else if (unit.startsWith("m")) ms = value * MINUTE;
            else ms = value * SECOND;

            totalMs += ms;
            // Guard against long overflow from extreme values
            if (totalMs < 0 || totalMs > MAX_DURATION_MS) return MAX_DURATION_MS;
        }

        // Input with no number-unit pair, such as "abc", becomes permanent.
        return found ? totalMs : -1; // If we can't parse, treat as permanent
    }

    /**
     * Returns true if the input represents a permanent ban/mute.
     */
    public static boolean isPermanent(String input) {
        return parse(input) == -1;
    }

    /**
     * Formats milliseconds into a human-readable string.
     */
    public static String formatDuration(long millis) {
        if (millis == -1) return "Permanent";
        // Only -1 means permanent; any other non-positive value shows as zero.
        if (millis <= 0) return "0 seconds";

        StringBuilder sb = new StringBuilder();
        long remaining = millis;

        // Use LinkedHashMap to guarantee insertion order (YEAR first, SECOND last)
        Map<String, Long> units = new LinkedHashMap<>();
        units.put("year", YEAR);
        units.put("month", MONTH);
        units.put("week", WEEK);
        units.put("day", DAY);
        units.put("hour", HOUR);
        units.put("minute", MINUTE);
        units.put("second", SECOND);

        int parts = 0;
        // Only the two largest non-zero units are shown, truncated: 90,061,000 ms (1d 1h 1m 1s)
        // gives "1 day, 1 hour". Zero units are skipped, so a day plus five seconds gives "1 day,
        // 5 seconds".
        int maxParts = 2; // Show at most 2 units for readability

        for (Map.Entry<String, Long> entry : units.entrySet()) {
            long unitMs = entry.getValue();
            long count = remaining / unitMs;
            if (count > 0) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(count).append(' ').append(entry.getKey());
                if (count > 1) sb.append('s');
                remaining %= unitMs;
                parts++;
                if (parts >= maxParts) break;
            }
        }

        // A positive value under one second, such as 500, produces no unit.
        return sb.length() > 0 ? sb.toString() : "0 seconds";
    }

    /**
     * Formats an expiry timestamp as a date with time zone, or "Never" if permanent.
     */
    public static String formatExpiry(long expiresAt) {
        if (expiresAt == -1) return "Never";
        return sdf(true).format(new Date(expiresAt));
    }

    /**
     * Formats a creation timestamp for display using the configured date format.
     */
    public static String formatDate(long timestamp) {
        return sdf(false).format(new Date(timestamp));
    }

    /**
     * Formats remaining time until expiry.
     */
    public static String formatShort(long millis) {
        if (millis == -1) return "Permanent";
        if (millis <= 0) return "Expired";

        long days = millis / DAY;
        long hours = (millis % DAY) / HOUR;
        long minutes = (millis % HOUR) / MINUTE;
        long seconds = (millis % MINUTE) / SECOND;

        // Days are not rolled into months or years; 90,061,000 ms gives "1d 1h".
        if (days > 0) return days + "d " + hours + "h";
        if (hours > 0) return hours + "h " + minutes + "m";
        if (minutes > 0) return minutes + "m " + seconds + "s";
        return seconds + "s";
    }
}
