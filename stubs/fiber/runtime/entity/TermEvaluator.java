/* Stand-in for the outside runtime library (fiber.runtime): written for this project from its callers. */
package fiber.runtime.entity;

import fiber.core.api.term.Literal;
import fiber.core.api.term.Operation;
import fiber.core.api.term.Term;
import fiber.core.api.term.ref.ParameterReference;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.Reference;
import fiber.core.api.term.ref.SourceReference;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Evaluates an expression of the model on a bean in memory. Paths read getters and give null
 * past a null; a comparison with null is true for == null and != null only, otherwise unknown
 * (null); and, or and not follow three-valued logic.
 */
public class TermEvaluator
{
    private boolean caseSensitive = true;

    /** Whether like matches case-sensitively (the default). */
    public void setCaseSensitive(boolean caseSensitive)
    {
        this.caseSensitive = caseSensitive;
    }

    /** The value of the term for the item, with the filter parameters by name. */
    public Object evaluate(Object item, Term term, Map<String, Object> parameters)
    {
        if (term == null)
            return null;
        if (term instanceof Reference && ((Reference) term).getResolved() != null)
            term = ((Reference) term).getResolved();
        if (term instanceof Literal)
            return ((Literal) term).getValue();
        if (term instanceof ParameterReference)
            return parameters == null ? null : parameters.get(((ParameterReference) term).getParameterName());
        if (term instanceof SourceReference)
            return item;
        if (term instanceof PropertyReference)
        {
            PropertyReference reference = (PropertyReference) term;
            Term base = reference.getBaseTerm();
            Object owner = base == null ? item : evaluate(item, base, parameters);
            return readProperty(owner, reference.getPropertyName());
        }
        if (term instanceof Operation)
            return operation(item, (Operation) term, parameters);
        throw new IllegalArgumentException("Cannot evaluate " + term.getExpression());
    }

    private Object operation(Object item, Operation operation, Map<String, Object> parameters)
    {
        String op = operation.getOperator();
        List<Term> operands = operation.getOperands();
        Object left = evaluate(item, operands.get(0), parameters);
        if (operands.size() == 1)
        {
            if ("!".equals(op))
                return left == null ? null : Boolean.valueOf(!toBoolean(left));
            if ("-".equals(op))
                return left == null ? null : toDecimal(left).negate();
            throw new IllegalArgumentException("Unknown operator " + op);
        }
        if ("&&".equals(op))
        {
            if (Boolean.FALSE.equals(left))
                return Boolean.FALSE;
            Object right = evaluate(item, operands.get(1), parameters);
            if (Boolean.FALSE.equals(right))
                return Boolean.FALSE;
            return left == null || right == null ? null : Boolean.valueOf(toBoolean(left) && toBoolean(right));
        }
        if ("||".equals(op))
        {
            if (Boolean.TRUE.equals(left))
                return Boolean.TRUE;
            Object right = evaluate(item, operands.get(1), parameters);
            if (Boolean.TRUE.equals(right))
                return Boolean.TRUE;
            return left == null || right == null ? null : Boolean.valueOf(toBoolean(left) || toBoolean(right));
        }
        Object right = evaluate(item, operands.get(1), parameters);
        if ("==".equals(op))
            return Boolean.valueOf(valuesEqual(left, right));
        if ("!=".equals(op))
            return Boolean.valueOf(!valuesEqual(left, right));
        if (left == null || right == null)
            return null;
        if ("like".equals(op))
            return Boolean.valueOf(like(left.toString(), right.toString()));
        if ("<".equals(op))
            return Boolean.valueOf(compare(left, right) < 0);
        if ("<=".equals(op))
            return Boolean.valueOf(compare(left, right) <= 0);
        if (">".equals(op))
            return Boolean.valueOf(compare(left, right) > 0);
        if (">=".equals(op))
            return Boolean.valueOf(compare(left, right) >= 0);
        if ("+".equals(op) && (left instanceof String || right instanceof String))
            return left.toString() + right.toString();
        if ("+".equals(op))
            return toDecimal(left).add(toDecimal(right));
        if ("-".equals(op))
            return toDecimal(left).subtract(toDecimal(right));
        if ("*".equals(op))
            return toDecimal(left).multiply(toDecimal(right));
        if ("/".equals(op))
            return toDecimal(left).divide(toDecimal(right), MathContext.DECIMAL64);
        throw new IllegalArgumentException("Unknown operator " + op);
    }

    private static boolean valuesEqual(Object left, Object right)
    {
        if (left == null || right == null)
            return left == right;
        left = numberIfOther(left, right);
        right = numberIfOther(right, left);
        if (left instanceof Number && right instanceof Number)
            return toDecimal(left).compareTo(toDecimal(right)) == 0;
        if (left instanceof Date && right instanceof Date)
            return ((Date) left).getTime() == ((Date) right).getTime();
        return left.equals(right);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object left, Object right)
    {
        left = numberIfOther(left, right);
        right = numberIfOther(right, left);
        if (left instanceof Number && right instanceof Number)
            return toDecimal(left).compareTo(toDecimal(right));
        if (left instanceof Date && right instanceof Date)
            return Long.compare(((Date) left).getTime(), ((Date) right).getTime());
        if (left instanceof String || right instanceof String)
            return left.toString().compareTo(right.toString());
        if (left instanceof Comparable && left.getClass().isInstance(right))
            return ((Comparable) left).compareTo(right);
        throw new IllegalArgumentException("Cannot compare " + left + " with " + right);
    }

    /** SQL like: % any run of characters, _ one character. */
    private boolean like(String value, String pattern)
    {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char c : pattern.toCharArray())
        {
            if (c == '%' || c == '_')
            {
                if (literal.length() > 0)
                    regex.append(Pattern.quote(literal.toString()));
                literal.setLength(0);
                regex.append(c == '%' ? ".*" : ".");
            }
            else
                literal.append(c);
        }
        if (literal.length() > 0)
            regex.append(Pattern.quote(literal.toString()));
        int flags = Pattern.DOTALL | (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        return Pattern.compile(regex.toString(), flags).matcher(value).matches();
    }

    /** A text compared with a number or boolean is read as one (parameters may come as text). */
    private static Object numberIfOther(Object value, Object other)
    {
        if (value instanceof String && other instanceof Boolean)
            return Boolean.valueOf(((String) value).trim());
        if (value instanceof String && other instanceof Number)
        {
            try
            {
                return new BigDecimal(((String) value).trim());
            }
            catch (NumberFormatException e)
            {
                return value;
            }
        }
        return value;
    }

    private static boolean toBoolean(Object value)
    {
        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue();
        throw new IllegalArgumentException("Not a boolean: " + value);
    }

    private static BigDecimal toDecimal(Object value)
    {
        if (value instanceof BigDecimal)
            return (BigDecimal) value;
        if (value instanceof Double || value instanceof Float)
            return new BigDecimal(value.toString());
        if (value instanceof Number)
            return BigDecimal.valueOf(((Number) value).longValue());
        if (value instanceof String)
            return new BigDecimal(((String) value).trim());
        throw new IllegalArgumentException("Not a number: " + value);
    }

    /** The bean property of the object through its getter; null for a null object. */
    static Object readProperty(Object bean, String name)
    {
        if (bean == null)
            return null;
        if (bean instanceof Map)
            return ((Map<?, ?>) bean).get(name);
        Method getter = findGetter(bean.getClass(), name);
        if (getter == null)
            throw new IllegalArgumentException("No property " + name + " on " + bean.getClass().getName());
        try
        {
            return getter.invoke(bean);
        }
        catch (InvocationTargetException e)
        {
            if (e.getCause() instanceof RuntimeException)
                throw (RuntimeException) e.getCause();
            throw new IllegalStateException(e.getCause());
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static Method findGetter(Class<?> beanClass, String name)
    {
        String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String prefix : new String[] {"get", "is"})
        {
            try
            {
                Method getter = beanClass.getMethod(prefix + suffix);
                try
                {
                    getter.setAccessible(true);
                }
                catch (RuntimeException e)
                {
                    // a public getter of a class we may not open: call it as it is
                }
                return getter;
            }
            catch (NoSuchMethodException e)
            {
                // try the next prefix
            }
        }
        return null;
    }
}
