/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api.service;

import fiber.core.api.Annotated;
import fiber.core.api.type.MethodType;

/** A function of a service. */
public interface Function extends Annotated
{
    String getName();
    MethodType getSignature();
}
