/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api.entity;

import fiber.core.api.type.MethodType;
import fiber.core.api.type.StructuredTypeChild;

/** A named query of an entity or view. */
public interface Filter extends StructuredTypeChild
{
    MethodType getSignature();
    boolean isCriteriaBased();
}
