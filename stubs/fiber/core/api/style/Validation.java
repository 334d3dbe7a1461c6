/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api.style;

/** A validation of a style. */
public interface Validation
{
    String getName();
}
