/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl.model;

import fiber.core.api.view.SourceIdProperty;

/** An id property of a view. */
public class SourceIdPropertyImpl extends SourcePropertyImpl implements SourceIdProperty
{
    public SourceIdPropertyImpl(StructuredTypeImpl owner, String name, String valueExpression)
    {
        super(owner, name, valueExpression, "id");
    }

    public boolean isId() { return true; }
}
