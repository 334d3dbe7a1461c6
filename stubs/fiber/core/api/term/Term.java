/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api.term;

import fiber.core.api.type.Type;

/** An expression of the model. */
public interface Term
{
    /** The type of the value, once resolved; null when unknown. */
    Type getType();
    /** The expression as text. */
    String getExpression();
}
