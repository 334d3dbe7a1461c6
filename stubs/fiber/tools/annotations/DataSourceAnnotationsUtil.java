/* Stand-in for the outside annotation tools (fiber.tools.annotations): written for this project from its callers. */
package fiber.tools.annotations;

import fiber.core.api.Annotated;
import fiber.core.api.Model;
import fiber.core.api.type.StructuredType;

import java.util.Map;

/** The data source and table of a type, from the DMS annotations of the type or the model. */
public class DataSourceAnnotationsUtil
{
    private static final String DMS = "DMS";
    private static final String[] IDENTIFIER_ITEMS =
        {"datasource", "hibernate.connection.datasource", "hibernate.connection.url"};

    /** The type's data source when it names one, else the model's. */
    public static String getDataSourceIdentifier(Model model, StructuredType type)
    {
        String identifier = getDataSourceIdentifier(type);
        return identifier != null ? identifier : getDataSourceIdentifier(model);
    }

    /** The data source the type names itself, or null. */
    public static String getDataSourceIdentifier(StructuredType type)
    {
        return getIdentifier(type);
    }

    /** The data source the model names, or null. */
    public static String getDataSourceIdentifier(Model model)
    {
        return getIdentifier(model);
    }

    /** DMS/Table, else the type name. */
    public static String getDatabaseTableName(StructuredType type)
    {
        String table = type.getAnnotationItem(DMS, "Table");
        return table != null ? table : type.getName();
    }

    /**
     * Copies the DMS datasource and hibernate.* items that define the original type's data source
     * (its own, else the model's) onto the clone, where the clone does not have them.
     */
    public static void addDataSourceAnnotationToType(Model original, StructuredType originalType, StructuredType clone)
    {
        Annotated definition = getDataSourceIdentifier(originalType) != null ? originalType : original;
        Map<String, String> items = definition.getAnnotationGroup(DMS);
        if (items == null)
            return;
        for (Map.Entry<String, String> item : items.entrySet())
        {
            String key = item.getKey();
            if (key != null && (key.trim().equals("datasource") || key.trim().startsWith("hibernate."))
                && clone.getAnnotationItem(DMS, key) == null)
                clone.setAnnotationItem(DMS, key, item.getValue());
        }
    }

    private static String getIdentifier(Annotated definition)
    {
        if (definition == null)
            return null;
        for (String item : IDENTIFIER_ITEMS)
        {
            String value = definition.getAnnotationItem(DMS, item);
            if (value != null && value.trim().length() > 0)
                return value.trim();
        }
        return null;
    }
}
