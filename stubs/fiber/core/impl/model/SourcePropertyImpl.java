/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl.model;

import fiber.core.api.BuildContext;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.DataProperty.AssociationCardinality;
import fiber.core.api.term.Term;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.type.Type;
import fiber.core.api.view.SourceProperty;
import fiber.core.impl.term.TermBinder;

/** A property of a view: its value is an expression over the view's sources, and its type is the value's. */
public class SourcePropertyImpl extends PropertyImpl implements SourceProperty
{
    private final String valueExpression;
    private Term sourceTerm;

    public SourcePropertyImpl(StructuredTypeImpl owner, String name, String valueExpression)
    {
        this(owner, name, valueExpression, "property");
    }

    protected SourcePropertyImpl(StructuredTypeImpl owner, String name, String valueExpression, String kind)
    {
        super(owner, name, kind);
        this.valueExpression = valueExpression;
    }

    public String getValueExpression() { return valueExpression; }
    public boolean isSource() { return true; }

    public Term getSourceTerm()
    {
        ensureBound();
        return sourceTerm;
    }

    public Type getType()
    {
        Term term = getSourceTerm();
        return term == null ? null : term.getType();
    }

    public AssociationCardinality getAssociationCardinality()
    {
        Term term = getSourceTerm();
        if (term instanceof PropertyReference && ((PropertyReference) term).getProperty() instanceof DataProperty)
            return ((DataProperty) ((PropertyReference) term).getProperty()).getAssociationCardinality();
        Type type = getType();
        if (type == null || !type.getLeafType().isEntity())
            return null;
        return type.isCollectionType() ? AssociationCardinality.ONE_TO_MANY : AssociationCardinality.MANY_TO_ONE;
    }

    protected void doBind(BuildContext context)
    {
        super.doBind(context);
        sourceTerm = new TermBinder(getOwner(), false, true, context, where()).bindText(valueExpression);
    }
}
