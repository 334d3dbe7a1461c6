/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api.view;

import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Property;
import fiber.core.api.term.Term;

/** A property of a view, with the expression it takes its value from. */
public interface SourceProperty extends Property
{
    Term getSourceTerm();
    /** The cardinality of the entity property it names, or null. */
    DataProperty.AssociationCardinality getAssociationCardinality();
}
