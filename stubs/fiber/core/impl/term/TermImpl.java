/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl.term;

import fiber.core.api.term.Term;
import fiber.core.api.type.Type;

/** A term with the text it was read from; its type is its own, unless binding set one (parameters, defaults). */
public abstract class TermImpl implements Term
{
    private final String expression;
    private Type type;

    protected TermImpl(String expression)
    {
        this.expression = expression;
    }

    public String getExpression()
    {
        return expression;
    }

    public Type getType()
    {
        return type != null ? type : getOwnType();
    }

    void setType(Type type)
    {
        this.type = type;
    }

    /** The type that follows from the term itself. */
    protected abstract Type getOwnType();

    public String toString()
    {
        return expression;
    }
}
