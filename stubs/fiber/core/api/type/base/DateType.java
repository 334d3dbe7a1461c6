/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api.type.base;

import fiber.core.api.type.Type;

/** The base type date. */
public interface DateType extends Type
{
}
