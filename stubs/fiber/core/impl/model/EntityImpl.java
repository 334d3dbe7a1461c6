/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl.model;

import fiber.core.api.entity.Constraint;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.IdProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** An entity, persistent or not. */
public class EntityImpl extends StructuredTypeImpl implements Entity
{
    private final boolean persistent;

    public EntityImpl(String name, boolean persistent)
    {
        super(name);
        this.persistent = persistent;
    }

    public boolean isEntity() { return true; }
    public boolean isView() { return false; }
    public boolean isPersistentEntity() { return persistent; }
    public boolean isNonPersistentEntity() { return !persistent; }

    protected boolean hasImplicitGetAll()
    {
        return persistent;
    }

    public Collection<IdProperty> getIdProperties()
    {
        return childrenOf(IdProperty.class);
    }

    /** All data properties, ids and version included, in file order. */
    public Collection<DataProperty> getDataProperties()
    {
        return childrenOf(DataProperty.class);
    }

    public Collection<Constraint> getConstraints()
    {
        return childrenOf(Constraint.class);
    }

    public Collection<Entity> getAggregatedEntities(boolean transitive)
    {
        List<Entity> result = new ArrayList<Entity>();
        for (Entity entity : getAssociatedEntities(false, transitive))
            if (!entity.isPersistentEntity())
                result.add(entity);
        return result;
    }
}
