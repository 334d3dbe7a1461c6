/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api;

import fiber.core.api.entity.Entity;
import fiber.core.api.view.View;

/** Makes new, empty definitions that children and annotations are added to. */
public interface DefinitionFactory
{
    Entity newEntity(Location location, String name, boolean persistent);
    View newView(Location location, String name, String orderExpression);
}
