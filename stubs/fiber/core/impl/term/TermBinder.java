/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.entity.Property;
import fiber.core.api.term.Term;
import fiber.core.api.term.ref.Reference;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.Type;
import fiber.core.api.view.Source;
import fiber.core.api.view.View;
import fiber.core.impl.type.BaseTypeImpl;
import fiber.core.impl.type.MethodTypeImpl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads expressions of an entity or view and binds their names. A name starts at a property of
 * the type, or at a source of a view; with sourcesOnly (view values) only at a source. A name that
 * starts nowhere is a parameter when parameters are allowed (filters), else an error. Each further
 * part of a dotted name is a property of the type reached so far.
 */
public class TermBinder
{
    private final StructuredType scope;
    private final boolean parametersAllowed;
    private final boolean sourcesOnly;
    private final BuildContext context;
    private final String where;
    private final Map<String, ParameterReferenceImpl> parameters = new LinkedHashMap<String, ParameterReferenceImpl>();

    public TermBinder(StructuredType scope, boolean parametersAllowed, boolean sourcesOnly, BuildContext context,
                      String where)
    {
        this.scope = scope;
        this.parametersAllowed = parametersAllowed;
        this.sourcesOnly = sourcesOnly;
        this.context = context;
        this.where = where;
    }

    /** The bound term of the text, or null (with an error) when it cannot be read. */
    public Term bindText(String text)
    {
        try
        {
            return bind(ExpressionParser.parse(text));
        }
        catch (IllegalArgumentException e)
        {
            context.error(where + ": " + e.getMessage());
            return null;
        }
    }

    /** The bound term of a value for a property of the given type: a literal or operation takes that type. */
    public Term bindValue(String text, Type type)
    {
        Term term = bindText(text);
        if ((term instanceof LiteralImpl || term instanceof OperationImpl) && type != null)
            ((TermImpl) term).setType(type);
        return term;
    }

    /** Reads an order list ("a, b.c desc") into its terms and descending flags. */
    public void bindOrder(String text, List<Term> terms, List<Boolean> descending)
    {
        for (String item : text.split(","))
        {
            String path = item.trim();
            boolean desc = false;
            String[] words = path.split("\\s+");
            String last = words[words.length - 1];
            if (words.length > 1 && (last.equalsIgnoreCase("asc") || last.equalsIgnoreCase("desc")))
            {
                desc = last.equalsIgnoreCase("desc");
                path = path.substring(0, path.length() - last.length()).trim();
            }
            Term term = bindText(path);
            if (term != null)
            {
                terms.add(term);
                descending.add(desc);
            }
        }
    }

    /** The parameters met so far, in order of first use, as a signature; untyped ones become strings. */
    public MethodTypeImpl getSignature(Type returnType)
    {
        MethodTypeImpl signature = new MethodTypeImpl(returnType);
        for (ParameterReferenceImpl parameter : parameters.values())
        {
            if (parameter.getType() == null)
                parameter.setType(BaseTypeImpl.get("string"));
            signature.addParameter(parameter.getParameterName(), parameter.getType());
        }
        return signature;
    }

    private Term bind(Term term)
    {
        if (term instanceof NameReference)
            return bindName((NameReference) term);
        if (!(term instanceof OperationImpl))
            return term;
        OperationImpl operation = (OperationImpl) term;
        List<Term> operands = operation.getOperands();
        for (int i = 0; i < operands.size(); i++)
        {
            Term bound = bind(operands.get(i));
            operands.set(i, bound);
            operation.setOperand(i, bound);
        }
        String op = operation.getOperator();
        if (op.equals("&&") || op.equals("||") || op.equals("!"))
        {
            for (Term operand : operands)
                typeParameter(operand, BaseTypeImpl.get("boolean"));
        }
        else if (operands.size() == 2)
        {
            typeParameter(operands.get(0), operands.get(1).getType());
            typeParameter(operands.get(1), operands.get(0).getType());
        }
        return operation;
    }

    private static void typeParameter(Term term, Type type)
    {
        if (term instanceof ParameterReferenceImpl && term.getType() == null)
            ((ParameterReferenceImpl) term).setType(type);
    }

    private Term bindName(NameReference reference)
    {
        String[] parts = reference.getName().split("\\.");
        Term term = null;
        Property property = sourcesOnly ? null : scope.getProperty(parts[0]);
        Source source = scope.isView() ? ((View) scope).getSource(parts[0]) : null;
        if (property != null)
            term = new PropertyReferenceImpl(parts[0], property, null);
        else if (source != null)
            term = new SourceReferenceImpl(source);
        else if (parametersAllowed && parts.length == 1)
        {
            ParameterReferenceImpl parameter = parameters.get(parts[0]);
            if (parameter == null)
            {
                parameter = new ParameterReferenceImpl(parts[0]);
                parameters.put(parts[0], parameter);
            }
            term = parameter;
        }
        else
        {
            context.error(where + ": '" + parts[0] + "' is no " + (sourcesOnly ? "source" : "property")
                          + " of " + scope.getName());
            return reference;
        }
        String path = parts[0];
        for (int i = 1; i < parts.length; i++)
        {
            Type type = term.getType();
            Type leaf = type == null ? null : type.getLeafType();
            property = leaf instanceof StructuredType ? ((StructuredType) leaf).getProperty(parts[i]) : null;
            if (property == null)
            {
                context.error(where + ": '" + parts[i] + "' in '" + reference.getName() + "' is no property of "
                              + (leaf == null ? path : leaf.getName()));
                return reference;
            }
            path = path + "." + parts[i];
            term = new PropertyReferenceImpl(path, property, term);
        }
        reference.setResolved((Reference) term);
        return term;
    }
}
