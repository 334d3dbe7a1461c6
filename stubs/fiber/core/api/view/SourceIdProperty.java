/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api.view;

/** An id property of a view. */
public interface SourceIdProperty extends SourceProperty
{
}
