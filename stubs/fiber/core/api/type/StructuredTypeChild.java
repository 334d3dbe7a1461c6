/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api.type;

import fiber.core.api.Annotated;

/** A child of an entity or view: a property, filter, constraint or method. */
public interface StructuredTypeChild extends Annotated
{
    String getName();
}
