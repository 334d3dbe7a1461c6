/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api.entity;

/** A filter whose query is given as is. */
public interface PassthroughFilter extends Filter
{
}
