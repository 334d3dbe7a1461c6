/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl.xml;

import fiber.core.api.Annotated;
import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.Model;
import fiber.core.api.ModelLoader;
import fiber.core.api.type.StructuredTypeChild;
import fiber.core.impl.model.ConstraintImpl;
import fiber.core.impl.model.CriteriaFilterImpl;
import fiber.core.impl.model.DataPropertyImpl;
import fiber.core.impl.model.EntityImpl;
import fiber.core.impl.model.FunctionImpl;
import fiber.core.impl.model.IdPropertyImpl;
import fiber.core.impl.model.MethodImpl;
import fiber.core.impl.model.ModelImpl;
import fiber.core.impl.model.ServiceImpl;
import fiber.core.impl.model.SourceIdPropertyImpl;
import fiber.core.impl.model.SourceImpl;
import fiber.core.impl.model.SourcePropertyImpl;
import fiber.core.impl.model.StructuredTypeImpl;
import fiber.core.impl.model.StyleImpl;
import fiber.core.impl.model.VersionPropertyImpl;
import fiber.core.impl.model.ViewImpl;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the model file (DOM, elements and attributes matched by local name). An unknown element
 * or attribute, a missing or bad attribute value, or bad XML is an error in the build context and
 * gives null.
 */
public class FmlModelLoader implements ModelLoader
{
    private static final String[] DATA_PROPERTY_ATTRIBUTES = {"name", "type", "length", "optional", "unique",
        "generated", "default", "guard", "style", "cardinality", "mapped-by"};

    public Model loadModel(Reader reader, Location location, BuildContext context)
    {
        return loadModel(reader, location, context, false);
    }

    public Model loadModel(Reader reader, Location location, BuildContext context, boolean resolve)
    {
        Document document;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new ErrorHandler()
            {
                public void warning(SAXParseException e) { }
                public void error(SAXParseException e) throws SAXException { throw e; }
                public void fatalError(SAXParseException e) throws SAXException { throw e; }
            });
            document = builder.parse(new InputSource(reader));
        }
        catch (Exception e)
        {
            context.error("Model '" + location.getName() + "' is no well-formed XML: " + e.getMessage());
            return null;
        }
        int errors = context.getErrorCount();
        ModelImpl model = new ModelImpl(location);
        Element root = document.getDocumentElement();
        if (!"model".equals(name(root)))
            context.error("The root element is <" + name(root) + ">, not <model>");
        else
            readModel(root, model, context);
        if (context.getErrorCount() > errors)
            return null;
        return resolve && !model.resolve(context) ? null : model;
    }

    private void readModel(Element element, ModelImpl model, BuildContext context)
    {
        attributes(element, context);
        for (Element child : children(element, context))
        {
            String name = name(child);
            if (name.equals("annotation"))
                readAnnotation(child, model, context);
            else if (name.equals("style"))
            {
                StyleImpl style = new StyleImpl(required(child, "name", context));
                annotationsOnly(child, style, context, "name");
                if (model.getStyle(style.getName()) != null)
                    context.error("Style '" + style.getName() + "' is defined twice");
                model.addStyle(style);
            }
            else if (name.equals("entity") || name.equals("view"))
            {
                String typeName = required(child, "name", context);
                if (model.getStructuredType(typeName) != null)
                    context.error("Type '" + typeName + "' is defined twice");
                if (name.equals("entity"))
                    readEntity(child, new EntityImpl(typeName, bool(child, "persistent", context)), model, context);
                else
                    readView(child, new ViewImpl(typeName, optional(child, "order")), model, context);
            }
            else if (name.equals("service"))
                readService(child, model, context);
            else
                unknown(child, context);
        }
    }

    private void readEntity(Element element, EntityImpl entity, ModelImpl model, BuildContext context)
    {
        attributes(element, context, "name", "persistent");
        model.addStructuredType(entity);
        for (Element child : children(element, context))
        {
            String name = name(child);
            if (name.equals("annotation"))
                readAnnotation(child, entity, context);
            else if (name.equals("id") || name.equals("version") || name.equals("property"))
            {
                String childName = required(child, "name", context);
                String type = required(child, "type", context);
                DataPropertyImpl property = name.equals("id") ? new IdPropertyImpl(entity, childName, type)
                    : name.equals("version") ? new VersionPropertyImpl(entity, childName, type)
                    : new DataPropertyImpl(entity, childName, type);
                annotationsOnly(child, property, context, DATA_PROPERTY_ATTRIBUTES);
                String length = optional(child, "length");
                try
                {
                    property.setLength(length == null ? 0 : Integer.parseInt(length.trim()));
                }
                catch (NumberFormatException e)
                {
                    context.error(where(child) + ": bad length '" + length + "'");
                }
                property.setOptional(bool(child, "optional", context));
                property.setUnique(bool(child, "unique", context));
                property.setGenerated(bool(child, "generated", context));
                property.setDefaultExpression(optional(child, "default"));
                property.setGuardExpression(optional(child, "guard"));
                property.setStyleName(optional(child, "style"));
                property.setCardinality(optional(child, "cardinality"));
                property.setMappedBy(optional(child, "mapped-by"));
                addChild(entity, property, context);
            }
            else if (name.equals("filter"))
                readFilter(child, entity, context);
            else if (name.equals("constraint"))
            {
                String childName = required(child, "name", context);
                ConstraintImpl constraint = new ConstraintImpl(entity, childName, required(child, "criteria", context));
                annotationsOnly(child, constraint, context, "name", "criteria");
                addChild(entity, constraint, context);
            }
            else if (name.equals("method"))
            {
                String childName = required(child, "name", context);
                MethodImpl method = new MethodImpl(entity, childName, optional(child, "arguments"),
                                                   optional(child, "return-type"));
                annotationsOnly(child, method, context, "name", "arguments", "return-type");
                addChild(entity, method, context);
            }
            else
                unknown(child, context);
        }
    }

    private void readView(Element element, ViewImpl view, ModelImpl model, BuildContext context)
    {
        attributes(element, context, "name", "order");
        model.addStructuredType(view);
        for (Element child : children(element, context))
        {
            String name = name(child);
            if (name.equals("annotation"))
                readAnnotation(child, view, context);
            else if (name.equals("source"))
            {
                attributes(child, context, "name", "type", "root");
                children(child, context).forEach(grandChild -> unknown(grandChild, context));
                String sourceName = required(child, "name", context);
                if (view.getSource(sourceName) != null)
                    context.error(where(child) + " is defined twice");
                view.addSource(new SourceImpl(view, sourceName, required(child, "type", context),
                                              bool(child, "root", context)));
            }
            else if (name.equals("id") || name.equals("property"))
            {
                String propertyName = required(child, "name", context);
                String value = required(child, "value", context);
                SourcePropertyImpl property = name.equals("id") ? new SourceIdPropertyImpl(view, propertyName, value)
                    : new SourcePropertyImpl(view, propertyName, value);
                annotationsOnly(child, property, context, "name", "value", "style");
                property.setStyleName(optional(child, "style"));
                addChild(view, property, context);
            }
            else if (name.equals("filter"))
                readFilter(child, view, context);
            else
                unknown(child, context);
        }
    }

    private void readFilter(Element element, StructuredTypeImpl type, BuildContext context)
    {
        CriteriaFilterImpl filter = new CriteriaFilterImpl(type, required(element, "name", context),
                                                           optional(element, "criteria"), optional(element, "order"),
                                                           false);
        annotationsOnly(element, filter, context, "name", "criteria", "order");
        addChild(type, filter, context);
    }

    private void readService(Element element, ModelImpl model, BuildContext context)
    {
        attributes(element, context, "name");
        ServiceImpl service = new ServiceImpl(model, required(element, "name", context));
        if (model.getService(service.getName()) != null)
            context.error("Service '" + service.getName() + "' is defined twice");
        model.addService(service);
        for (Element child : children(element, context))
        {
            if (name(child).equals("annotation"))
                readAnnotation(child, service, context);
            else if (name(child).equals("function"))
            {
                FunctionImpl function = new FunctionImpl(service, required(child, "name", context),
                                                         optional(child, "arguments"), optional(child, "return-type"));
                annotationsOnly(child, function, context, "name", "arguments", "return-type");
                service.addFunction(function);
            }
            else
                unknown(child, context);
        }
    }

    private void readAnnotation(Element element, Annotated target, BuildContext context)
    {
        attributes(element, context, "name");
        String group = required(element, "name", context);
        for (Element item : children(element, context))
        {
            if (!name(item).equals("item"))
            {
                unknown(item, context);
                continue;
            }
            attributes(item, context, "name");
            children(item, context).forEach(grandChild -> unknown(grandChild, context));
            target.setAnnotationItem(group, required(item, "name", context), item.getTextContent().trim());
        }
    }

    /** Checks the attributes and reads the annotations of an element that has no other children. */
    private void annotationsOnly(Element element, Annotated target, BuildContext context, String... allowed)
    {
        attributes(element, context, allowed);
        for (Element child : children(element, context))
        {
            if (name(child).equals("annotation"))
                readAnnotation(child, target, context);
            else
                unknown(child, context);
        }
    }

    private static void addChild(StructuredTypeImpl type, StructuredTypeChild child, BuildContext context)
    {
        for (StructuredTypeChild other : type.getTypeChildren())
            if (other.getName().equals(child.getName()))
                context.error("'" + child.getName() + "' is defined twice in '" + type.getName() + "'");
        type.addChild(child);
    }

    /** The child elements; text other than blanks is an error (items are read by readAnnotation). */
    private static List<Element> children(Element element, BuildContext context)
    {
        List<Element> children = new ArrayList<Element>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node instanceof Element)
                children.add((Element) node);
            else if ((node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
                     && node.getNodeValue().trim().length() > 0 && !name(element).equals("item"))
                context.error(where(element) + ": unexpected text '" + node.getNodeValue().trim() + "'");
        }
        return children;
    }

    private static void attributes(Element element, BuildContext context, String... allowed)
    {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++)
        {
            Attr attribute = (Attr) attributes.item(i);
            if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attribute.getNamespaceURI()))
                continue;
            if (!Arrays.asList(allowed).contains(name(attribute)))
                context.error(where(element) + ": unknown attribute '" + attribute.getName() + "'");
        }
    }

    private static String optional(Element element, String attribute)
    {
        return element.hasAttribute(attribute) ? element.getAttribute(attribute) : null;
    }

    private static String required(Element element, String attribute, BuildContext context)
    {
        String value = optional(element, attribute);
        if (value == null || value.trim().length() == 0)
        {
            context.error(where(element) + ": the attribute '" + attribute + "' is missing");
            return "";
        }
        return value.trim();
    }

    private static boolean bool(Element element, String attribute, BuildContext context)
    {
        String value = optional(element, attribute);
        if (value == null || value.trim().equals("false"))
            return false;
        if (value.trim().equals("true"))
            return true;
        context.error(where(element) + ": '" + attribute + "' must be true or false, not '" + value + "'");
        return false;
    }

    private static void unknown(Element element, BuildContext context)
    {
        context.error("Unknown element <" + element.getTagName() + "> in <" + element.getParentNode().getNodeName() + ">");
    }

    private static String where(Element element)
    {
        String name = element.getAttribute("name");
        return "<" + element.getTagName() + (name.length() > 0 ? " name=\"" + name + "\"" : "") + ">";
    }

    private static String name(Node node)
    {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }
}
