/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl.model;

import fiber.core.api.entity.VersionProperty;

/** The version property of an entity. */
public class VersionPropertyImpl extends DataPropertyImpl implements VersionProperty
{
    public VersionPropertyImpl(StructuredTypeImpl owner, String name, String typeExpression)
    {
        super(owner, name, typeExpression, "version");
    }

    public boolean isVersion() { return true; }
}
