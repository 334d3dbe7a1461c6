/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api.style;

/** An input mask of a style. */
public interface Mask
{
    String getMaskType();
}
