/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl.type;

import fiber.core.api.type.Type;

import java.util.LinkedHashMap;
import java.util.Map;

/** A base type: string boolean integer long float double decimal date blob clob opaque. */
public class BaseTypeImpl implements Type
{
    private static final Map<String, BaseTypeImpl> TYPES = new LinkedHashMap<String, BaseTypeImpl>();

    static
    {
        for (String name : new String[] {"string", "boolean", "integer", "long", "float", "double", "decimal",
                                         "blob", "clob", "opaque"})
            TYPES.put(name, new BaseTypeImpl(name));
        TYPES.put("date", new DateTypeImpl());
    }

    private final String name;

    protected BaseTypeImpl(String name)
    {
        this.name = name;
    }

    /** The base type of that name, or null. */
    public static BaseTypeImpl get(String name)
    {
        return TYPES.get(name);
    }

    public String getName() { return name; }
    public String getExpression() { return name; }
    public boolean isEntity() { return false; }
    public boolean isView() { return false; }
    public boolean isStructuredType() { return false; }
    public boolean isCollectionType() { return false; }
    public boolean isPersistentEntity() { return false; }
    public boolean isNonPersistentEntity() { return false; }
    public Type getLeafType() { return this; }

    public String toString()
    {
        return name;
    }
}
