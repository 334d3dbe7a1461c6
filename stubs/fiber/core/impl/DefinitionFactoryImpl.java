/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl;

import fiber.core.api.DefinitionFactory;
import fiber.core.api.Location;
import fiber.core.api.entity.Entity;
import fiber.core.api.view.View;
import fiber.core.impl.model.EntityImpl;
import fiber.core.impl.model.ViewImpl;

/** Makes empty entities and views; adding one to a model makes it part of that model. */
public class DefinitionFactoryImpl implements DefinitionFactory
{
    public Entity newEntity(Location location, String name, boolean persistent)
    {
        return new EntityImpl(name, persistent);
    }

    public View newView(Location location, String name, String orderExpression)
    {
        return new ViewImpl(name, orderExpression);
    }
}
