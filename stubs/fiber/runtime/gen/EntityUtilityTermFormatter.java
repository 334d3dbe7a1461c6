/* Stand-in for the outside runtime library (fiber.runtime): written for this project from its callers. */
package fiber.runtime.gen;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.term.Literal;
import fiber.core.api.term.Operation;
import fiber.core.api.term.Term;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.Reference;
import fiber.core.api.type.Type;
import fiber.gen.java.JavaTypeHelper;
import fiber.runtime.entity.TermEvaluator;

import java.math.BigDecimal;
import java.util.List;

/**
 * Writes an expression of the model (a default value) as Java source that Javassist compiles,
 * e.g. as a field initializer. An expression of literals only is computed here and written as
 * one literal; otherwise the operators are written as in Java and a property as its bean field.
 */
public class EntityUtilityTermFormatter
{
    private final Model model;
    /** The last term given to format and the type of the property it is the default of, if any. */
    private Term lastTerm;
    private Type lastPropertyType;

    /** The Java names of literals are fixed, so the type helper and the build context are not needed. */
    public EntityUtilityTermFormatter(JavaTypeHelper typeHelper, Model model, BuildContext buildContext)
    {
        this.model = model;
    }

    /** The term as a Java expression: 0, 1.5, "x", true, null, (_a + 1). */
    public String format(Term term)
    {
        lastTerm = term;
        lastPropertyType = getDefaultOwnerType(term);
        return formatTerm(term);
    }

    private String formatTerm(Term term)
    {
        if (isConstant(term))
            return literal(new TermEvaluator().evaluate(null, term, null));
        term = resolve(term);
        if (term instanceof PropertyReference && ((PropertyReference) term).getBaseTerm() == null)
            return "_" + ((PropertyReference) term).getPropertyName();
        if (term instanceof Operation)
        {
            Operation operation = (Operation) term;
            String op = operation.getOperator();
            List<Term> operands = operation.getOperands();
            if (operands.size() == 1)
                return "(" + op + formatTerm(operands.get(0)) + ")";
            if (!"like".equals(op))
                return "(" + formatTerm(operands.get(0)) + " " + op + " " + formatTerm(operands.get(1)) + ")";
        }
        throw new IllegalArgumentException("Cannot write as Java: " + term.getExpression());
    }

    /**
     * Wraps a primitive or literal expression into the boxed class of the type: integer gives
     * java.lang.Integer.valueOf((int) (e)), decimal new java.math.BigDecimal("text") and so on. A
     * string, an object or null stays as it is. When the expression is that of the last term
     * formatted and that term is the default of a property, the property's type is used, since a
     * literal has its own type (0 is an integer also as the default of a decimal).
     */
    public String formatUnboxedToBoxed(String expression, Type type)
    {
        if (lastPropertyType != null && lastTerm != null && sameType(type, lastTerm.getType()))
            type = lastPropertyType;
        if (type == null || "null".equals(expression) || type.isStructuredType() || type.isCollectionType())
            return expression;
        String name = type.getName();
        if ("string".equals(name) || "clob".equals(name))
            return expression.startsWith("\"") ? expression : "java.lang.String.valueOf(" + expression + ")";
        if ("boolean".equals(name))
            return "java.lang.Boolean.valueOf(" + expression + ")";
        if ("integer".equals(name))
            return "java.lang.Integer.valueOf((int) (" + expression + "))";
        if ("long".equals(name))
            return "java.lang.Long.valueOf((long) (" + expression + "))";
        if ("float".equals(name))
            return "java.lang.Float.valueOf((float) (" + expression + "))";
        if ("double".equals(name))
            return "java.lang.Double.valueOf((double) (" + expression + "))";
        if ("decimal".equals(name))
        {
            if (expression.matches("-?[0-9]+(\\.[0-9]+)?L?"))
                return "new java.math.BigDecimal(\"" + expression.replace("L", "") + "\")";
            return "new java.math.BigDecimal(java.lang.String.valueOf(" + expression + "))";
        }
        return expression;
    }

    private static boolean sameType(Type a, Type b)
    {
        return a == b || (a != null && b != null && a.getExpression().equals(b.getExpression()));
    }

    /** The type of the data property whose default the term is, or null. */
    private Type getDefaultOwnerType(Term term)
    {
        if (model == null || term == null)
            return null;
        for (Entity entity : model.getEntities())
        {
            for (DataProperty property : entity.getDataProperties())
            {
                if (property.hasDefaultValue() && property.getDefaultValueTerm() == term)
                    return property.getType();
            }
        }
        return null;
    }

    private static boolean isConstant(Term term)
    {
        term = resolve(term);
        if (term instanceof Literal)
            return true;
        if (!(term instanceof Operation) || "like".equals(((Operation) term).getOperator()))
            return false;
        for (Term operand : ((Operation) term).getOperands())
        {
            if (!isConstant(operand))
                return false;
        }
        return true;
    }

    private static String literal(Object value)
    {
        if (value == null)
            return "null";
        if (value instanceof String)
        {
            String text = ((String) value).replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
            return "\"" + text + "\"";
        }
        if (value instanceof Number)
        {
            BigDecimal number = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
            String text = number.toPlainString();
            boolean integral = number.scale() <= 0 || number.stripTrailingZeros().scale() <= 0;
            if (integral && (number.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0
                             || number.compareTo(BigDecimal.valueOf(Integer.MIN_VALUE)) < 0))
                return number.toBigInteger().toString() + "L";
            return text;
        }
        return value.toString();
    }

    private static Term resolve(Term term)
    {
        if (term instanceof Reference && ((Reference) term).getResolved() != null)
            return ((Reference) term).getResolved();
        return term;
    }
}
