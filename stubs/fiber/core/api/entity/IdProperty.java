/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api.entity;

/** An id property of an entity. */
public interface IdProperty extends DataProperty
{
}
