/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api.type;

import fiber.core.api.Annotated;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Filter;
import fiber.core.api.entity.Method;
import fiber.core.api.entity.Property;

import java.util.Collection;
import java.util.List;

/** An entity or a view. */
public interface StructuredType extends Type, Annotated
{
    /** All properties in file order. */
    Collection<Property> getProperties();
    Property getProperty(String name);
    /** Properties that are not derived. */
    Collection<Property> getNonDerivedProperties();
    /** The id properties (IdProperty of an entity, SourceIdProperty of a view). */
    Collection<Property> getTypeIdProperties();
    /** Properties whose leaf type is an entity. */
    Collection<Property> getAssociationProperties();
    /** Properties whose type is a collection. */
    Collection<Property> getCollectionProperties();

    Collection<Filter> getFilters();
    Filter getFilter(String name);
    Collection<Method> getMethods();

    /** The entities this type refers to through its properties. */
    Collection<Entity> getAssociatedEntities(boolean persistentOnly, boolean transitive);

    List<StructuredTypeChild> getTypeChildren();
    void addChild(StructuredTypeChild child);
}
