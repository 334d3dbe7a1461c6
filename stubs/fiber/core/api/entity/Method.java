/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api.entity;

import fiber.core.api.type.MethodType;
import fiber.core.api.type.StructuredTypeChild;

/** A method of an entity. */
public interface Method extends StructuredTypeChild
{
    MethodType getSignature();
}
