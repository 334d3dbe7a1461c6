/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl.term;

import fiber.core.api.term.ref.ParameterReference;
import fiber.core.api.type.Type;

/** A filter parameter; its type is set while binding (from the other side of a comparison, else string). */
public class ParameterReferenceImpl extends TermImpl implements ParameterReference
{
    public ParameterReferenceImpl(String name)
    {
        super(name);
    }

    public String getName() { return getExpression(); }
    public String getParameterName() { return getExpression(); }
    public ParameterReference getResolved() { return this; }
    protected Type getOwnType() { return null; }
}
