/* Stand-in for the outside runtime library (fiber.runtime): written for this project from its callers. */
package fiber.runtime.entity;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.entity.Entity;

import java.util.HashMap;
import java.util.Map;

/** Gives the item validator of each entity of a model, one per entity. */
public class EntityUtilityFactory
{
    private final Model model;
    private final BuildContext buildContext;
    private final Map<String, EntityUtility> utilities = new HashMap<String, EntityUtility>();

    public EntityUtilityFactory(Model model, BuildContext buildContext)
    {
        this.model = model;
        this.buildContext = buildContext;
    }

    public synchronized EntityUtility getEntityUtility(Entity entity)
    {
        EntityUtility utility = utilities.get(entity.getName());
        if (utility == null)
        {
            utility = new EntityUtility(entity, buildContext);
            utilities.put(entity.getName(), utility);
        }
        return utility;
    }

    public synchronized void destroy()
    {
        utilities.clear();
    }
}
