/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api.style;

import fiber.core.api.Annotated;

/** A named style that properties refer to. */
public interface Style extends Annotated
{
    String getName();
}
