/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl.model;

import fiber.core.api.entity.IdProperty;

/** An id property of an entity; an entity type makes it an association. */
public class IdPropertyImpl extends DataPropertyImpl implements IdProperty
{
    public IdPropertyImpl(StructuredTypeImpl owner, String name, String typeExpression)
    {
        super(owner, name, typeExpression, "id");
    }

    public boolean isId() { return true; }
}
