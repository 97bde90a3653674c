/*
 * Tells whether a string is an IP literal: dotted IPv4 with each octet from 0 to 255, or any
 * string containing a colon made only of hex digits, colons and dots.
 */
package anet.channel.strategy.dispatch;

import java.util.regex.Pattern;

public class DispatchUtil {
    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    private static final Pattern IPV6 = Pattern.compile("^[0-9a-fA-F:.]+$");

    public static boolean isIPAddress(String s) {
        if (s == null || s.length() == 0) {
            return false;
        }
        if (IPV4.matcher(s).matches()) {
            return true;
        }
        return s.indexOf(':') >= 0 && IPV6.matcher(s).matches();
    }
}
