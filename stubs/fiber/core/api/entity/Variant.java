/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api.entity;

import fiber.core.api.type.StructuredTypeChild;

/** A variant part of an entity. */
public interface Variant extends StructuredTypeChild
{
    String getSelectorExpression();
}
