/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api.view;

import fiber.core.api.term.Term;
import fiber.core.api.type.StructuredType;

import java.util.Collection;
import java.util.List;

/** A view over the sources it names. */
public interface View extends StructuredType
{
    Collection<Source> getSources();
    Source getSource(String name);
    Collection<SourceIdProperty> getIdProperties();
    /** The order as written, or null. */
    String getOrderExpression();
    List<Term> getOrderTerms();
    List<Boolean> getOrderDescending();
}
