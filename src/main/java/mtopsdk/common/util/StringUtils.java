package mtopsdk.common.util;

import java.util.Locale;

/**
 * String checks shared by the sdk.
 */
public class StringUtils {

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * True for null or empty text; whitespace counts as content.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * The two parts joined and lower-cased, or null when either is blank.
     */
    public static String concatStr2LowerCase(String str1, String str2) {
        if (isBlank(str1) || isBlank(str2)) {
            return null;
        }
        return (str1 + str2).toLowerCase(Locale.US);
    }

    /**
     * True when the url's scheme is https, ignoring case.
     */
    public static boolean isHttpsUrl(String url) {
        return url != null && url.trim().toLowerCase(Locale.US).startsWith("https:");
    }
}
