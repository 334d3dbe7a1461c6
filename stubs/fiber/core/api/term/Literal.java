/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api.term;

/** A number, text, true, false or null. */
public interface Literal extends Term
{
    /** String, Boolean, Long, java.math.BigDecimal or null. */
    Object getValue();
}
