/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api.style;

/** A message of a style. */
public interface LocalizeableStyleMessage
{
    String getName();
}
