/* Stand-in for the outside code generator (fiber.gen): written for this project from its callers. */
package fiber.gen.java;

import fiber.core.api.Model;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.Type;
import fiber.core.util.NameUtil;
import fiber.gen.util.GenerationUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Java class names of the model's types; remembers the names it gave outside the home package. */
public class JavaTypeHelper
{
    private static final Map<String, String> BASE_TYPES = new HashMap<String, String>();

    static
    {
        BASE_TYPES.put("string", "java.lang.String");
        BASE_TYPES.put("boolean", "java.lang.Boolean");
        BASE_TYPES.put("integer", "java.lang.Integer");
        BASE_TYPES.put("long", "java.lang.Long");
        BASE_TYPES.put("float", "java.lang.Float");
        BASE_TYPES.put("double", "java.lang.Double");
        BASE_TYPES.put("decimal", "java.math.BigDecimal");
        BASE_TYPES.put("date", "java.util.Date");
        BASE_TYPES.put("blob", "byte[]");
        BASE_TYPES.put("clob", "java.lang.String");
        BASE_TYPES.put("opaque", "java.lang.Object");
    }

    private final Model model;
    private final Set<String> imports = new LinkedHashSet<String>();
    private String homePackage = "";

    public JavaTypeHelper(Model model)
    {
        this.model = model;
    }

    /** The Java name of the type; base types are named by their boxed class. */
    public String format(Type type)
    {
        return formatBoxed(type);
    }

    /** The boxed Java class name: an entity or view gives its class, a collection java.util.List. */
    public String formatBoxed(Type type)
    {
        String name;
        if (type.isCollectionType())
            name = "java.util.List";
        else if (type.isStructuredType())
            name = GenerationUtils.getEntityClassName(model, (StructuredType) type);
        else
        {
            name = BASE_TYPES.get(type.getName());
            if (name == null)
                throw new IllegalArgumentException("No Java type for " + type.getExpression());
        }
        String qualifier = NameUtil.qualifier(name);
        if (qualifier.length() > 0 && !qualifier.equals(homePackage))
            imports.add(name);
        return name;
    }

    public void setHomePackage(String homePackage)
    {
        this.homePackage = homePackage == null ? "" : homePackage;
    }

    /** The qualified names formatted so far that lie outside the home package. */
    public Collection<String> getImports()
    {
        return imports;
    }
}
