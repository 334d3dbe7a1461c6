/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api.entity;


/** A property computed from an expression. */
public interface DerivedProperty extends Property
{
}
