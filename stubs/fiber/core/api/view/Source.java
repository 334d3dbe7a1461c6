/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api.view;

import fiber.core.api.type.Type;

/** A source of a view: a name bound to an entity type. */
public interface Source
{
    String getName();
    Type getType();
    boolean isRoot();
}
