/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api.entity;

import fiber.core.api.term.Term;
import fiber.core.api.type.StructuredTypeChild;

/** A rule that an item of an entity must satisfy. */
public interface Constraint extends StructuredTypeChild
{
    Term getCriteriaTerm();
    String getCriteriaExpression();
}
