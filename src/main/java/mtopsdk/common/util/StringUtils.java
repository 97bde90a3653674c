/*
 * Null-tolerant string helpers: emptiness checks, a '$'-joined lower-case key builder, and a split
 * that returns null instead of throwing on null input.
 */
package mtopsdk.common.util;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * Joins the parts with '$' and lower-cases the result: ("a", "B") gives "a$b".
     */
    public static String concatStr2LowerCase(String... parts) {
        // Null or zero parts give null rather than an empty string, so callers must check for
        // null.
        if (parts == null || parts.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append('$');
            }
            // A null part is appended as the text "null".
            sb.append(parts[i]);
        }
        return sb.toString().toLowerCase();
    }

    public static String[] splitString(String str, String regex) {
        if (str == null || regex == null) {
            return null;
        }
        return str.split(regex);
    }
}
