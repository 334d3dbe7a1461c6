/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl.term;

import fiber.core.api.term.Operation;
import fiber.core.api.term.Term;
import fiber.core.api.type.Type;
import fiber.core.impl.type.BaseTypeImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** An operator with its operands. Logic and comparisons are boolean; arithmetic takes the widest operand type. */
public class OperationImpl extends TermImpl implements Operation
{
    private static final List<String> NUMBERS = Arrays.asList("integer", "long", "float", "double", "decimal");

    private final String operator;
    private final List<Term> operands;

    public OperationImpl(String expression, String operator, List<Term> operands)
    {
        super(expression);
        this.operator = operator;
        this.operands = operands;
    }

    public String getOperator()
    {
        return operator;
    }

    public List<Term> getOperands()
    {
        return new ArrayList<Term>(operands);
    }

    /** Replaces an operand (binding puts bound references in place of names). */
    void setOperand(int index, Term operand)
    {
        operands.set(index, operand);
    }

    protected Type getOwnType()
    {
        if (!"+-*/".contains(operator))
            return BaseTypeImpl.get("boolean");
        Type result = null;
        for (Term operand : operands)
        {
            Type type = operand.getType();
            if (type == null)
                continue;
            if ("string".equals(type.getName()))
                return type;
            if (result == null || NUMBERS.indexOf(type.getName()) > NUMBERS.indexOf(result.getName()))
                result = type;
        }
        return result;
    }
}
