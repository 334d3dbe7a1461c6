/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.util;

public class ObjectUtils
{
    /** Null-safe equality. */
    public static boolean equals(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }
}
