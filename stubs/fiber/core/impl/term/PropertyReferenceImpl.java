/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl.term;

import fiber.core.api.entity.Property;
import fiber.core.api.term.Term;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.type.Type;

/** base.property, or a property of the current item when the base is null. */
public class PropertyReferenceImpl extends TermImpl implements PropertyReference
{
    private final Property property;
    private final Term base;

    public PropertyReferenceImpl(String name, Property property, Term base)
    {
        super(name);
        this.property = property;
        this.base = base;
    }

    public String getName() { return getExpression(); }
    public PropertyReference getResolved() { return this; }
    public String getPropertyName() { return property.getName(); }
    public Property getProperty() { return property; }
    public Term getBaseTerm() { return base; }
    protected Type getOwnType() { return property.getType(); }
}
