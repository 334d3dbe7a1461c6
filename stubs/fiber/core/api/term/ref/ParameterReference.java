/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api.term.ref;

/** A filter parameter. */
public interface ParameterReference extends Reference
{
    String getParameterName();
}
