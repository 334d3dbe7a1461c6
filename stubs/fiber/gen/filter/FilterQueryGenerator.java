/* Stand-in for the outside code generator (fiber.gen): written for this project from its callers. */
package fiber.gen.filter;

import fiber.core.api.Model;
import fiber.core.api.entity.CriteriaFilter;
import fiber.core.api.entity.Property;
import fiber.core.api.term.Literal;
import fiber.core.api.term.Operation;
import fiber.core.api.term.Term;
import fiber.core.api.term.ref.ParameterReference;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.Reference;
import fiber.core.api.term.ref.SourceReference;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.Type;
import fiber.core.api.view.Source;
import fiber.core.api.view.SourceIdProperty;
import fiber.core.api.view.SourceProperty;
import fiber.core.api.view.View;
import fiber.gen.java.utils.JavaGenerationUtils;
import fiber.gen.util.GenerationUtils;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the filters of an entity or view into HQL. Entity: "from Class where ... order by ...".
 * View: "select new ViewClass(source terms) from SourceClass s left join s.assoc j1, ... where
 * ... order by ...", to-one paths of the sources being left-joined so that a null association
 * keeps the row.
 */
public class FilterQueryGenerator
{
    private final Model model;
    private final StructuredType type;
    private String className;

    FilterQueryGenerator(Model model, StructuredType type)
    {
        this.model = model;
        this.type = type;
    }

    public void setFullyQualifiedClassName(String className)
    {
        this.className = className;
    }

    /** The item class the queries name: the one set, else the class name of the type. */
    public String getFullyQualifiedClassName()
    {
        return className != null ? className : GenerationUtils.getEntityClassName(model, type);
    }

    /** The query (or count query) of the filter. */
    String generate(CriteriaFilter filter, boolean count)
    {
        Query query = new Query();
        List<Term> orderTerms = filter.getOrderTerms();
        List<Boolean> descending = filter.getOrderDescending();
        if (type.isView() && (orderTerms == null || orderTerms.isEmpty()))
        {
            orderTerms = ((View) type).getOrderTerms();
            descending = ((View) type).getOrderDescending();
        }
        String where = filter.getCriteriaTerm() == null ? null : query.bool(filter.getCriteriaTerm());
        return query.build(count, where, count ? null : query.order(orderTerms, descending));
    }

    /** The item query: with withId, restricted to the ids given as named parameters. */
    String generateItemQuery(boolean withId)
    {
        Query query = new Query();
        String where = null;
        if (withId)
        {
            StringBuilder condition = new StringBuilder();
            for (Property id : type.getTypeIdProperties())
            {
                Term term = id instanceof SourceIdProperty ? ((SourceIdProperty) id).getSourceTerm() : null;
                if (condition.length() > 0)
                    condition.append(" and ");
                condition.append(term == null ? id.getName() : query.operand(term))
                         .append(" = :").append(id.getName());
            }
            where = condition.toString();
        }
        return query.build(false, where, null);
    }

    /** One query being written; collects the left joins its view paths need. */
    private class Query
    {
        private final Map<String, String> joinAliases = new LinkedHashMap<String, String>();
        private final Map<String, String> aliasSources = new LinkedHashMap<String, String>();
        private final Map<String, StringBuilder> sourceJoins = new LinkedHashMap<String, StringBuilder>();

        String build(boolean count, String where, String order)
        {
            StringBuilder hql = new StringBuilder();
            if (!type.isView())
            {
                if (count)
                    hql.append("select count(*) ");
                hql.append("from ").append(getFullyQualifiedClassName());
            }
            else
            {
                if (count)
                    hql.append("select count(*)");
                else
                {
                    hql.append("select new ").append(getFullyQualifiedClassName()).append('(');
                    boolean first = true;
                    for (SourceProperty property : new JavaGenerationUtils().getConstructorProperties((View) type))
                    {
                        if (!first)
                            hql.append(", ");
                        hql.append(hql(property.getSourceTerm()));
                        first = false;
                    }
                    hql.append(')');
                }
                hql.append(" from ");
                boolean first = true;
                for (Source source : ((View) type).getSources())
                {
                    if (!first)
                        hql.append(", ");
                    hql.append(GenerationUtils.getEntityClassName(model, (StructuredType) source.getType().getLeafType()))
                       .append(' ').append(source.getName());
                    StringBuilder joins = sourceJoins.get(source.getName());
                    if (joins != null)
                        hql.append(joins);
                    first = false;
                }
            }
            if (where != null)
                hql.append(" where ").append(where);
            if (order != null)
                hql.append(" order by ").append(order);
            return hql.toString();
        }

        String order(List<Term> terms, List<Boolean> descending)
        {
            if (terms == null || terms.isEmpty())
                return null;
            StringBuilder order = new StringBuilder();
            for (int i = 0; i < terms.size(); i++)
            {
                if (i > 0)
                    order.append(", ");
                order.append(operand(terms.get(i)));
                if (descending != null && i < descending.size() && Boolean.TRUE.equals(descending.get(i)))
                    order.append(" desc");
            }
            return order.toString();
        }

        /** A term in a place where a condition is expected: a bare path p becomes "p = true". */
        String bool(Term term)
        {
            if (resolve(term) instanceof PropertyReference)
                return hql(term) + " = true";
            return hql(term);
        }

        /** A term as an operand: parenthesized when it is an operation. */
        String operand(Term term)
        {
            String text = hql(term);
            return resolve(term) instanceof Operation ? "(" + text + ")" : text;
        }

        String hql(Term term)
        {
            term = resolve(term);
            if (term instanceof Literal)
                return literal(((Literal) term).getValue());
            if (term instanceof ParameterReference)
                return ":" + ((ParameterReference) term).getParameterName();
            if (term instanceof SourceReference)
                return ((SourceReference) term).getSource().getName();
            if (term instanceof PropertyReference)
                return path((PropertyReference) term);
            if (term instanceof Operation)
                return operation((Operation) term);
            return term instanceof Reference ? ((Reference) term).getName() : term.getExpression();
        }

        private String operation(Operation operation)
        {
            String op = operation.getOperator();
            List<Term> operands = operation.getOperands();
            if (operands.size() == 1)
            {
                if ("!".equals(op))
                    return "not (" + bool(operands.get(0)) + ")";
                return op + operand(operands.get(0));
            }
            Term left = operands.get(0);
            Term right = operands.get(1);
            if ("&&".equals(op) || "||".equals(op))
            {
                String hqlOp = "&&".equals(op) ? " and " : " or ";
                return condition(left) + hqlOp + condition(right);
            }
            if ("==".equals(op) || "!=".equals(op))
            {
                String suffix = "==".equals(op) ? " is null" : " is not null";
                if (isNull(right))
                    return operand(left) + suffix;
                if (isNull(left))
                    return operand(right) + suffix;
                return operand(left) + ("==".equals(op) ? " = " : " <> ") + operand(right);
            }
            return operand(left) + " " + op + " " + operand(right);
        }

        private String condition(Term term)
        {
            return resolve(term) instanceof Operation ? "(" + hql(term) + ")" : bool(term);
        }

        private String path(PropertyReference reference)
        {
            Term base = resolve(reference.getBaseTerm());
            String name = reference.getPropertyName();
            if (base == null)
            {
                if (type.isView())
                {
                    Property property = reference.getProperty();
                    if (!(property instanceof SourceProperty))
                        property = type.getProperty(name);
                    if (property instanceof SourceProperty)
                        return operand(((SourceProperty) property).getSourceTerm());
                }
                return name;
            }
            String baseText = hql(base);
            String path = baseText + "." + name;
            if (!type.isView() || !isToOneEntity(reference))
                return path;
            String alias = joinAliases.get(path);
            if (alias == null)
            {
                String source = aliasSources.containsKey(baseText) ? aliasSources.get(baseText) : baseText;
                alias = "j" + (joinAliases.size() + 1);
                joinAliases.put(path, alias);
                aliasSources.put(alias, source);
                StringBuilder joins = sourceJoins.get(source);
                if (joins == null)
                    sourceJoins.put(source, joins = new StringBuilder());
                joins.append(" left join ").append(path).append(' ').append(alias);
            }
            return alias;
        }
    }

    private static boolean isToOneEntity(PropertyReference reference)
    {
        Type valueType = reference.getType();
        if (valueType == null && reference.getProperty() != null)
            valueType = reference.getProperty().getType();
        return valueType != null && !valueType.isCollectionType() && valueType.isPersistentEntity();
    }

    private static boolean isNull(Term term)
    {
        term = resolve(term);
        return term instanceof Literal && ((Literal) term).getValue() == null;
    }

    private static String literal(Object value)
    {
        if (value == null)
            return "null";
        if (value instanceof String)
            return "'" + ((String) value).replace("'", "''") + "'";
        if (value instanceof BigDecimal)
            return ((BigDecimal) value).toPlainString();
        return value.toString();
    }

    static Term resolve(Term term)
    {
        if (term instanceof Reference)
        {
            Reference resolved = ((Reference) term).getResolved();
            if (resolved != null)
                return resolved;
        }
        return term;
    }
}
