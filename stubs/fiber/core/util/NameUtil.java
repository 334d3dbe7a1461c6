/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.util;

/** Dotted names. */
public class NameUtil
{
    /** "a.b.C" gives "a.b"; a name without a dot gives "". */
    public static String qualifier(String name)
    {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(0, dot);
    }
}
