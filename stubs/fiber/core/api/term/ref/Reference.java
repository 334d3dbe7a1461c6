/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api.term.ref;

import fiber.core.api.term.Term;

/** A name in an expression. */
public interface Reference extends Term
{
    /** The name as written, possibly dotted. */
    String getName();
    /** The bound reference (a PropertyReference, SourceReference or ParameterReference); itself when already bound. */
    Reference getResolved();
}
