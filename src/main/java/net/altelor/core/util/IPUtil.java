package net.altelor.core.util;

import java.net.InetAddress;
import java.util.regex.Pattern;

public final class IPUtil {

    private static final Pattern IPV4 =
            Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    private IPUtil() {}

    /**
     * The bare address, so IPs from different sources compare equal: "/1.2.3.4:25565" gives
     * "1.2.3.4", "[::1]:25565" gives "::1", and an IPv6 scope ("fe80::1%eth0") is dropped.
     */
    public static String cleanIP(String ip) {
        String s = ip.trim();
        s = s.substring(s.lastIndexOf('/') + 1); // InetSocketAddress text: "[host]/address:port"
        if (s.startsWith("[")) {
            s = s.substring(1, Math.max(1, s.indexOf(']')));
        } else if (s.indexOf(':') >= 0 && s.indexOf(':') == s.lastIndexOf(':')) {
            s = s.substring(0, s.indexOf(':')); // IPv4 with a port
        }
        int scope = s.indexOf('%');
        return scope >= 0 ? s.substring(0, scope) : s;
    }

    /** True for an IPv4 or IPv6 literal; a player name gives false. */
    public static boolean isValidIP(String text) {
        if (IPV4.matcher(text).matches()) return true;
        if (text.indexOf(':') < 0 || !text.matches("[0-9a-fA-F:.]+")) return false;
        try {
            InetAddress.getByName(text); // a literal with ':' is parsed, never looked up
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
