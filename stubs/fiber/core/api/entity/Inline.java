/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api.entity;

import fiber.core.api.type.StructuredTypeChild;

/** An entity inlined into another. */
public interface Inline extends StructuredTypeChild
{
    String getEntityName();
}
