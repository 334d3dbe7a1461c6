/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api.entity;

import fiber.core.api.term.Term;

import java.util.List;

/** A filter with a criteria expression and an order. */
public interface CriteriaFilter extends Filter
{
    /** Null for no criteria. */
    Term getCriteriaTerm();
    String getCriteriaExpression();
    /** The order paths, without asc/desc; empty for none. */
    List<Term> getOrderTerms();
    /** For each order term, whether it is descending. */
    List<Boolean> getOrderDescending();
    /** The order as written, or null. */
    String getOrderExpression();
}
