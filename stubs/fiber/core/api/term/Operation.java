/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api.term;

import java.util.List;

/** An operator applied to its operands: || && ! == != < <= > >= like + - * / (and unary -). */
public interface Operation extends Term
{
    String getOperator();
    List<Term> getOperands();
}
