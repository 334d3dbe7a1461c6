/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api;

/** Where a definition comes from; the name of a model file, a store entry or an empty one. */
public interface Location
{
    String getName();
}
