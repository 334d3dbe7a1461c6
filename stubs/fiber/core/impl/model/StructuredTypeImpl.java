/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl.model;

import fiber.core.api.BuildContext;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Filter;
import fiber.core.api.entity.Method;
import fiber.core.api.entity.Property;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.StructuredTypeChild;
import fiber.core.api.type.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An entity or view: its children (properties, filters, constraints, methods) in file order. A
 * persistent entity or a view that declares no getAll filter has an implicit one without criteria.
 */
public abstract class StructuredTypeImpl extends AnnotatedImpl implements StructuredType
{
    private final String name;
    private ModelImpl model;
    private final List<StructuredTypeChild> children = new ArrayList<StructuredTypeChild>();
    private CriteriaFilterImpl implicitGetAll;

    protected StructuredTypeImpl(String name)
    {
        this.name = name;
    }

    /** The model this type belongs to; null until it is added to one. */
    public ModelImpl getModel() { return model; }
    void setModel(ModelImpl model) { this.model = model; }

    public String getName() { return name; }
    public String getExpression() { return name; }
    public boolean isStructuredType() { return true; }
    public boolean isCollectionType() { return false; }
    public Type getLeafType() { return this; }

    /** Whether the type has a getAll filter when none is declared. */
    protected abstract boolean hasImplicitGetAll();

    public Collection<Property> getProperties()
    {
        return childrenOf(Property.class);
    }

    public Property getProperty(String propertyName)
    {
        for (Property property : getProperties())
            if (property.getName().equals(propertyName))
                return property;
        return null;
    }

    public Collection<Property> getNonDerivedProperties()
    {
        return getProperties();
    }

    public Collection<Property> getTypeIdProperties()
    {
        List<Property> ids = new ArrayList<Property>();
        for (Property property : getProperties())
            if (property.isId())
                ids.add(property);
        return ids;
    }

    public Collection<Property> getAssociationProperties()
    {
        List<Property> result = new ArrayList<Property>();
        for (Property property : getProperties())
            if (property.getType() != null && property.getType().getLeafType().isEntity())
                result.add(property);
        return result;
    }

    public Collection<Property> getCollectionProperties()
    {
        List<Property> result = new ArrayList<Property>();
        for (Property property : getProperties())
            if (property.getType() != null && property.getType().isCollectionType())
                result.add(property);
        return result;
    }

    public Collection<Filter> getFilters()
    {
        List<Filter> filters = childrenOf(Filter.class);
        CriteriaFilterImpl getAll = getImplicitGetAll();
        if (getAll != null)
            filters.add(0, getAll);
        return filters;
    }

    public Filter getFilter(String filterName)
    {
        for (Filter filter : getFilters())
            if (filter.getName().equals(filterName))
                return filter;
        return null;
    }

    public Collection<Method> getMethods()
    {
        return childrenOf(Method.class);
    }

    public Collection<Entity> getAssociatedEntities(boolean persistentOnly, boolean transitive)
    {
        Set<Entity> found = new LinkedHashSet<Entity>();
        collectAssociatedEntities(this, transitive, found);
        found.remove(this);
        List<Entity> result = new ArrayList<Entity>();
        for (Entity entity : found)
            if (!persistentOnly || entity.isPersistentEntity())
                result.add(entity);
        return result;
    }

    private static void collectAssociatedEntities(StructuredType type, boolean transitive, Set<Entity> found)
    {
        for (Property property : type.getProperties())
        {
            Type leaf = property.getType() == null ? null : property.getType().getLeafType();
            if (leaf != null && leaf.isEntity() && found.add((Entity) leaf) && transitive)
                collectAssociatedEntities((Entity) leaf, true, found);
        }
    }

    /** The declared children, in file order. */
    public List<StructuredTypeChild> getTypeChildren()
    {
        return new ArrayList<StructuredTypeChild>(children);
    }

    /** Adds a child, also one that belongs to a type of another model (it stays that type's child). */
    public void addChild(StructuredTypeChild child)
    {
        children.add(child);
    }

    /** The declared children and the implicit getAll filter, if any. */
    public List<StructuredTypeChild> getAllChildren()
    {
        List<StructuredTypeChild> all = getTypeChildren();
        CriteriaFilterImpl getAll = getImplicitGetAll();
        if (getAll != null)
            all.add(0, getAll);
        return all;
    }

    /** The implicit getAll filter, or null when there is none. */
    private CriteriaFilterImpl getImplicitGetAll()
    {
        if (!hasImplicitGetAll())
            return null;
        for (StructuredTypeChild child : children)
            if (child instanceof Filter && child.getName().equals("getAll"))
                return null;
        if (implicitGetAll == null)
            implicitGetAll = new CriteriaFilterImpl(this, "getAll", null, null, true);
        return implicitGetAll;
    }

    /** Binds the names and expressions of the children, reporting errors to the context. */
    void bind(BuildContext context)
    {
        for (StructuredTypeChild child : getAllChildren())
            if (child instanceof ChildImpl)
                ((ChildImpl) child).bind(context);
    }

    @SuppressWarnings("unchecked")
    protected <T> List<T> childrenOf(Class<T> kind)
    {
        List<T> result = new ArrayList<T>();
        for (StructuredTypeChild child : children)
            if (kind.isInstance(child))
                result.add((T) child);
        return result;
    }

    public String toString()
    {
        return name;
    }
}
