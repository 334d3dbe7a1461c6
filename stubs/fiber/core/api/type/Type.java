/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api.type;

/** A type of the model: a base type, an entity, a view or a collection of one of them. */
public interface Type
{
    String getName();
    /** The type as written in the model file, e.g. "string" or "Employee[]". */
    String getExpression();
    boolean isEntity();
    boolean isView();
    boolean isStructuredType();
    boolean isCollectionType();
    boolean isPersistentEntity();
    boolean isNonPersistentEntity();
    /** The element type of a collection, else the type itself. */
    Type getLeafType();
}
