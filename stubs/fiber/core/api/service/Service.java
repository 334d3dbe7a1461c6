/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api.service;

import fiber.core.api.Annotated;

import java.util.Collection;

/** A service with its functions. */
public interface Service extends Annotated
{
    String getName();
    Collection<Function> getFunctions();
}
