/* Stand-in for the outside code generator (fiber.gen): written for this project from its callers. */
package fiber.gen.util;

import fiber.core.api.entity.IdProperty;
import fiber.core.api.entity.Property;

/** One entry of the primitive id closure of a type. */
public class PrimitiveIdInfoBean
{
    private final Property property;
    private final IdProperty idProperty;

    PrimitiveIdInfoBean(Property property, IdProperty idProperty)
    {
        this.property = property;
        this.idProperty = idProperty;
    }

    /**
     * The property whose type the value has: the type's own id, the primitive id of the target
     * for a flattened one, or the view's id property.
     */
    public Property getProperty()
    {
        return property;
    }

    /** The entity id property that gives the type; for a view id, the one its value names, or null. */
    public IdProperty getIdProperty()
    {
        return idProperty;
    }
}
