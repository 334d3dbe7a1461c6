/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api.entity;

/** The version property of an entity. */
public interface VersionProperty extends DataProperty
{
}
