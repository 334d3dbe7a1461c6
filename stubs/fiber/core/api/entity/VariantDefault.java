/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api.entity;

import fiber.core.api.type.StructuredTypeChild;

/** The default case of a variant. */
public interface VariantDefault extends StructuredTypeChild
{
}
