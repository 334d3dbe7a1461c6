/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api.entity;

import fiber.core.api.type.StructuredType;

import java.util.Collection;

/** An entity of the model. */
public interface Entity extends StructuredType
{
    Collection<IdProperty> getIdProperties();
    Collection<DataProperty> getDataProperties();
    Collection<Constraint> getConstraints();
    /** The non-persistent entities this entity refers to. */
    Collection<Entity> getAggregatedEntities(boolean transitive);
}
