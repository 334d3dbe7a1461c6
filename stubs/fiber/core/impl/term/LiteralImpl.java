/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl.term;

import fiber.core.api.term.Literal;
import fiber.core.api.type.Type;
import fiber.core.impl.type.BaseTypeImpl;

import java.math.BigDecimal;

/** A number (Long or BigDecimal), text, true, false or null. A whole number that fits an int is an integer, else a long. */
public class LiteralImpl extends TermImpl implements Literal
{
    private final Object value;

    public LiteralImpl(String expression, Object value)
    {
        super(expression);
        this.value = value;
    }

    public Object getValue()
    {
        return value;
    }

    protected Type getOwnType()
    {
        if (value instanceof String)
            return BaseTypeImpl.get("string");
        if (value instanceof Boolean)
            return BaseTypeImpl.get("boolean");
        if (value instanceof BigDecimal)
            return BaseTypeImpl.get("decimal");
        if (value instanceof Long)
        {
            long l = (Long) value;
            return BaseTypeImpl.get(l == (int) l ? "integer" : "long");
        }
        return null;
    }
}
