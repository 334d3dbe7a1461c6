/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api.type;

/** T[]: a collection of T. */
public interface CollectionType extends Type
{
}
