/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.util;

public class StringUtils
{
    public static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(String s)
    {
        return s == null || s.trim().length() == 0;
    }

    public static String capitalize(String s)
    {
        return isEmpty(s) ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** The text after the last separator; "" when there is none. */
    public static String substringAfterLast(String s, String separator)
    {
        if (isEmpty(s))
            return s;
        int i = s.lastIndexOf(separator);
        return i < 0 || i == s.length() - separator.length() ? "" : s.substring(i + separator.length());
    }
}
