/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl.model;

import fiber.core.api.BuildContext;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Property;
import fiber.core.api.term.Term;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.Type;
import fiber.core.impl.term.TermBinder;

/**
 * A stored property of an entity: its type as written (looked up in the model when asked), its
 * flags, its association settings and its default and guard expressions.
 */
public class DataPropertyImpl extends PropertyImpl implements DataProperty
{
    private final String typeExpression;
    private int length;
    private boolean optional;
    private boolean unique;
    private boolean generated;
    private String cardinality;
    private String mappedBy;
    private String defaultExpression;
    private String guardExpression;
    private Term defaultTerm;

    public DataPropertyImpl(StructuredTypeImpl owner, String name, String typeExpression)
    {
        this(owner, name, typeExpression, "property");
    }

    protected DataPropertyImpl(StructuredTypeImpl owner, String name, String typeExpression, String kind)
    {
        super(owner, name, kind);
        this.typeExpression = typeExpression;
    }

    public String getTypeExpression() { return typeExpression; }
    public void setLength(int length) { this.length = length; }
    public void setOptional(boolean optional) { this.optional = optional; }
    public void setUnique(boolean unique) { this.unique = unique; }
    public void setGenerated(boolean generated) { this.generated = generated; }
    /** The cardinality as written, or null. */
    public String getCardinality() { return cardinality; }
    public void setCardinality(String cardinality) { this.cardinality = cardinality; }
    /** The mapped-by property name as written, or null. */
    public String getMappedBy() { return mappedBy; }
    public void setMappedBy(String mappedBy) { this.mappedBy = mappedBy; }
    public String getDefaultExpression() { return defaultExpression; }
    public void setDefaultExpression(String expression) { this.defaultExpression = expression; }
    public String getGuardExpression() { return guardExpression; }
    public void setGuardExpression(String expression) { this.guardExpression = expression; }

    public boolean isData() { return true; }
    public boolean isVersion() { return false; }
    public int getLength() { return length; }
    /** A guarded property is never required. */
    public boolean isOptional() { return optional || guardExpression != null; }
    public boolean isUnique() { return unique; }
    public boolean isGenerated() { return generated; }
    public boolean hasDefaultValue() { return defaultExpression != null; }
    public boolean hasGuard() { return guardExpression != null; }

    public Type getType()
    {
        return lookupType(typeExpression);
    }

    public AssociationCardinality getAssociationCardinality()
    {
        Type type = getType();
        if (type == null || !type.getLeafType().isEntity())
            return null;
        AssociationCardinality written = AssociationCardinality.fromString(cardinality);
        if (written != null)
            return written;
        return type.isCollectionType() ? AssociationCardinality.ONE_TO_MANY : AssociationCardinality.MANY_TO_ONE;
    }

    public DataProperty getMappedByProperty()
    {
        Type type = getType();
        if (mappedBy == null || type == null || !(type.getLeafType() instanceof StructuredType))
            return null;
        Property property = ((StructuredType) type.getLeafType()).getProperty(mappedBy);
        return property instanceof DataProperty ? (DataProperty) property : null;
    }

    public Term getDefaultValueTerm()
    {
        ensureBound();
        return defaultTerm;
    }

    protected void doBind(BuildContext context)
    {
        super.doBind(context);
        Type type = getType();
        if (type == null)
            context.error(where() + ": unknown type '" + typeExpression + "'");
        if (cardinality != null && AssociationCardinality.fromString(cardinality) == null)
            context.error(where() + ": bad cardinality '" + cardinality + "'");
        if (mappedBy != null && type != null)
        {
            DataProperty owning = getMappedByProperty();
            if (owning == null)
                context.error(where() + ": mapped-by '" + mappedBy + "' is no property of '"
                              + type.getLeafType().getName() + "'");
            else if (owning.getType() == null || owning.getType().getLeafType() != getOwner())
                context.error(where() + ": mapped-by '" + mappedBy + "' does not refer to '" + getOwner().getName() + "'");
        }
        TermBinder binder = new TermBinder(getOwner(), false, false, context, where());
        defaultTerm = defaultExpression == null ? null : binder.bindValue(defaultExpression, type);
        if (guardExpression != null)
            binder.bindText(guardExpression);
    }
}
