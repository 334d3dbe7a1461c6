/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api.term.ref;

import fiber.core.api.entity.Property;
import fiber.core.api.term.Term;

/** A property read from its base: base.property, or property of the current item (base null). */
public interface PropertyReference extends Reference
{
    String getPropertyName();
    Property getProperty();
    Term getBaseTerm();
}
