/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl.type;

import fiber.core.api.type.CollectionType;
import fiber.core.api.type.Type;

/** T[]; equal to any other collection of the same element type. */
public class CollectionTypeImpl implements CollectionType
{
    private final Type elementType;

    public CollectionTypeImpl(Type elementType)
    {
        this.elementType = elementType;
    }

    public String getName() { return getExpression(); }
    public String getExpression() { return elementType.getExpression() + "[]"; }
    public boolean isEntity() { return false; }
    public boolean isView() { return false; }
    public boolean isStructuredType() { return false; }
    public boolean isCollectionType() { return true; }
    public boolean isPersistentEntity() { return false; }
    public boolean isNonPersistentEntity() { return false; }
    public Type getLeafType() { return elementType.getLeafType(); }

    public boolean equals(Object other)
    {
        return other instanceof CollectionTypeImpl && elementType.equals(((CollectionTypeImpl) other).elementType);
    }

    public int hashCode()
    {
        return elementType.hashCode() + 1;
    }

    public String toString()
    {
        return getExpression();
    }
}
