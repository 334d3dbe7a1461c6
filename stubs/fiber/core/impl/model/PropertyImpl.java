/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl.model;

import fiber.core.api.BuildContext;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Property;
import fiber.core.api.style.Style;
import fiber.core.util.ObjectUtils;

/** A property of an entity or view, with the name of its style (or null). */
public abstract class PropertyImpl extends ChildImpl implements Property
{
    private String styleName;

    protected PropertyImpl(StructuredTypeImpl owner, String name, String kind)
    {
        super(owner, name, kind);
    }

    public String getStyleName() { return styleName; }
    public void setStyleName(String styleName) { this.styleName = styleName; }

    public Style getStyle()
    {
        ModelImpl model = getOwner().getModel();
        return styleName == null || model == null ? null : model.getStyle(styleName);
    }

    public boolean isData() { return false; }
    public boolean isSource() { return false; }
    public boolean isDerived() { return false; }
    public boolean isId() { return false; }

    protected void doBind(BuildContext context)
    {
        if (styleName != null && getStyle() == null)
            context.error(where() + ": no style '" + styleName + "'");
    }

    public boolean equalsModuloTermsAndStyles(Property other)
    {
        if (!getName().equals(other.getName()) || isId() != other.isId() || isData() != other.isData()
            || isSource() != other.isSource() || isDerived() != other.isDerived()
            || !ObjectUtils.equals(typeExpression(this), typeExpression(other)))
            return false;
        if (!(this instanceof DataProperty))
            return true;
        DataProperty a = (DataProperty) this;
        DataProperty b = (DataProperty) other;
        return a.isVersion() == b.isVersion() && a.getLength() == b.getLength() && a.isOptional() == b.isOptional()
            && a.isUnique() == b.isUnique() && a.isGenerated() == b.isGenerated();
    }

    private static String typeExpression(Property property)
    {
        if (property instanceof DataPropertyImpl)
            return ((DataPropertyImpl) property).getTypeExpression();
        return property.getType() == null ? null : property.getType().getExpression();
    }
}
