/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl.xml;

import fiber.core.api.Annotated;
import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.api.style.Style;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.StructuredTypeChild;
import fiber.core.api.view.Source;
import fiber.core.api.view.View;
import fiber.core.impl.model.ConstraintImpl;
import fiber.core.impl.model.CriteriaFilterImpl;
import fiber.core.impl.model.DataPropertyImpl;
import fiber.core.impl.model.FunctionImpl;
import fiber.core.impl.model.MethodImpl;
import fiber.core.impl.model.SourceImpl;
import fiber.core.impl.model.SourcePropertyImpl;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/** Writes a model in the model file format, with types, criteria and values as written. */
public class FmlModelSerializer
{
    public void saveModel(Model model, Writer writer, BuildContext context)
    {
        StringBuilder body = new StringBuilder();
        for (Style style : model.getStyles())
            body.append(element("  ", "style", style, "", "name", style.getName()));
        for (StructuredType type : model.getStructuredTypes())
        {
            StringBuilder children = new StringBuilder();
            if (type.isView())
                for (Source source : ((View) type).getSources())
                    children.append(element("    ", "source", null, "", "name", source.getName(), "type",
                                            ((SourceImpl) source).getTypeExpression(), "root", flag(source.isRoot())));
            for (StructuredTypeChild child : type.getTypeChildren())
                children.append(child(child, context));
            if (type.isView())
                body.append(element("  ", "view", type, children.toString(), "name", type.getName(), "order",
                                    ((View) type).getOrderExpression()));
            else
                body.append(element("  ", "entity", type, children.toString(), "name", type.getName(), "persistent",
                                    flag(type.isPersistentEntity())));
        }
        for (Service service : model.getServices())
        {
            StringBuilder functions = new StringBuilder();
            for (Function function : service.getFunctions())
            {
                FunctionImpl f = (FunctionImpl) function;
                functions.append(element("    ", "function", f, "", "name", f.getName(), "arguments", f.getArguments(),
                                         "return-type", f.getReturnTypeExpression()));
            }
            body.append(element("  ", "service", service, functions.toString(), "name", service.getName()));
        }
        try
        {
            writer.write(element("", "model", model, body.toString()));
            writer.flush();
        }
        catch (IOException e)
        {
            context.error("Model '" + model.getName() + "' could not be written: " + e);
        }
    }

    private static String child(StructuredTypeChild child, BuildContext context)
    {
        String indent = "    ";
        if (child instanceof DataPropertyImpl)
        {
            DataPropertyImpl p = (DataPropertyImpl) child;
            String tag = p.isId() ? "id" : p.isVersion() ? "version" : "property";
            return element(indent, tag, p, "", "name", p.getName(), "type", p.getTypeExpression(),
                           "length", p.getLength() > 0 ? String.valueOf(p.getLength()) : null,
                           "optional", flag(p.isOptional()), "unique", flag(p.isUnique()),
                           "generated", flag(p.isGenerated()), "default", p.getDefaultExpression(),
                           "guard", p.getGuardExpression(), "style", p.getStyleName(),
                           "cardinality", p.getCardinality(), "mapped-by", p.getMappedBy());
        }
        if (child instanceof SourcePropertyImpl)
        {
            SourcePropertyImpl p = (SourcePropertyImpl) child;
            return element(indent, p.isId() ? "id" : "property", p, "", "name", p.getName(), "value",
                           p.getValueExpression(), "style", p.getStyleName());
        }
        if (child instanceof CriteriaFilterImpl)
        {
            CriteriaFilterImpl f = (CriteriaFilterImpl) child;
            return f.isImplicit() ? "" : element(indent, "filter", f, "", "name", f.getName(), "criteria",
                                                 f.getCriteriaExpression(), "order", f.getOrderExpression());
        }
        if (child instanceof ConstraintImpl)
        {
            ConstraintImpl c = (ConstraintImpl) child;
            return element(indent, "constraint", c, "", "name", c.getName(), "criteria", c.getCriteriaExpression());
        }
        if (child instanceof MethodImpl)
        {
            MethodImpl m = (MethodImpl) child;
            return element(indent, "method", m, "", "name", m.getName(), "arguments", m.getArguments(),
                           "return-type", m.getReturnTypeExpression());
        }
        context.error("'" + child.getName() + "' cannot be written");
        return "";
    }

    /** An element with its attributes (name, value pairs; null values left out), annotations and body. */
    private static String element(String indent, String tag, Annotated annotated, String body, String... attributes)
    {
        StringBuilder out = new StringBuilder(indent).append('<').append(tag);
        for (int i = 0; i < attributes.length; i += 2)
            if (attributes[i + 1] != null)
                out.append(' ').append(attributes[i]).append("=\"").append(escape(attributes[i + 1])).append('"');
        StringBuilder inner = new StringBuilder();
        if (annotated != null)
        {
            for (Map.Entry<String, Map<String, String>> group : annotated.getAnnotationGroups().entrySet())
            {
                inner.append(indent).append("  <annotation name=\"").append(escape(group.getKey())).append("\">\n");
                for (Map.Entry<String, String> item : group.getValue().entrySet())
                    inner.append(indent).append("    <item name=\"").append(escape(item.getKey())).append("\">")
                         .append(escape(item.getValue())).append("</item>\n");
                inner.append(indent).append("  </annotation>\n");
            }
        }
        inner.append(body);
        if (inner.length() == 0)
            return out.append("/>\n").toString();
        return out.append(">\n").append(inner).append(indent).append("</").append(tag).append(">\n").toString();
    }

    private static String flag(boolean value)
    {
        return value ? "true" : null;
    }

    private static String escape(String text)
    {
        if (text == null)
            return "";
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
