/* Stand-in for the outside code generator (fiber.gen): written for this project from its callers. */
package fiber.gen.util;

import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Property;
import fiber.core.api.type.Type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Join columns, join tables, foreign key names and fetch mode of association properties. */
public class IdPropertyUtil
{
    private static final String DMS = "DMS";
    private static final int MAX_NAME_LENGTH = 30;

    /** "a, b" gives [a, b]; null gives an empty list. */
    public static List<String> getNamesFromString(String names)
    {
        List<String> result = new ArrayList<String>();
        if (names != null)
        {
            for (String name : names.split(","))
            {
                if (name.trim().length() > 0)
                    result.add(name.trim());
            }
        }
        return result;
    }

    /** DMS/lazy, true when absent. */
    public static boolean useLazyFetch(DataProperty property)
    {
        String lazy = property.getAnnotationItem(DMS, "lazy");
        return lazy == null || Boolean.parseBoolean(lazy.trim());
    }

    /** "FK_entity_property", shortened to 30 characters with a hash when longer. */
    public static String generateForeignKeyName(Entity entity, DataProperty property)
    {
        return shorten("FK_" + entity.getName() + "_" + property.getName());
    }

    /** The name of the join table's key toward the target of a many-to-many. */
    public static String generateInverseForeignKeyName(Entity entity, DataProperty property)
    {
        return shorten("FKI_" + entity.getName() + "_" + property.getName());
    }

    private static String shorten(String name)
    {
        if (name.length() <= MAX_NAME_LENGTH)
            return name;
        String hash = Integer.toHexString(name.hashCode()).toUpperCase();
        return name.substring(0, MAX_NAME_LENGTH - hash.length() - 1) + "_" + hash;
    }

    /**
     * DMS JoinColumns (a comma list) or JoinColumn when given; else, for an id association, the
     * flattened id names "property_targetId"; else an empty list (the mapping's defaults).
     */
    public static List<String> prepareJoinColumns(DataProperty property, Entity entity)
    {
        List<String> names = getDeclaredJoinColumns(property);
        if (!names.isEmpty())
            return names;
        if (isIdAssociation(property))
        {
            for (String targetId : getTargetIds(property).keySet())
                names.add(property.getName() + "_" + targetId);
        }
        return names;
    }

    /**
     * DMS JoinColumnReferencedNames when given; else, when the join columns are the flattened
     * ids, the target's id columns in the same order; else an empty list.
     */
    public static List<String> prepareJoinColumnReferences(DataProperty property)
    {
        List<String> names = getNamesFromString(property.getAnnotationItem(DMS, "JoinColumnReferencedNames"));
        if (!names.isEmpty() || !getDeclaredJoinColumns(property).isEmpty() || !isIdAssociation(property))
            return names;
        for (Map.Entry<String, PrimitiveIdInfoBean> entry : getTargetIds(property).entrySet())
        {
            Property targetId = entry.getValue().getProperty();
            String column = targetId.getAnnotationItem(DMS, "ColumnName");
            // A flattened id of the target is its own column under its key.
            boolean targetsOwn = entry.getKey().equals(targetId.getName());
            names.add(targetsOwn && column != null ? column : entry.getKey());
        }
        return names;
    }

    /** DMS InverseJoinColumns (a comma list) or InverseJoinColumn. */
    public static List<String> prepareInverseJoinColumns(DataProperty property)
    {
        List<String> names = getNamesFromString(property.getAnnotationItem(DMS, "InverseJoinColumns"));
        if (names.isEmpty())
            names = getNamesFromString(property.getAnnotationItem(DMS, "InverseJoinColumn"));
        return names;
    }

    /** DMS InverseJoinColumnReferencedNames. */
    public static List<String> prepareInverseJoinColumnReferences(DataProperty property)
    {
        return getNamesFromString(property.getAnnotationItem(DMS, "InverseJoinColumnReferencedNames"));
    }

    /** DMS JoinTable, else null. */
    public static String getJoinTableName(DataProperty property, Entity entity)
    {
        return property.getAnnotationItem(DMS, "JoinTable");
    }

    private static List<String> getDeclaredJoinColumns(DataProperty property)
    {
        List<String> names = getNamesFromString(property.getAnnotationItem(DMS, "JoinColumns"));
        if (names.isEmpty())
            names = getNamesFromString(property.getAnnotationItem(DMS, "JoinColumn"));
        return names;
    }

    private static boolean isIdAssociation(DataProperty property)
    {
        Type type = property.getType();
        return property.isId() && !type.isCollectionType() && type.isPersistentEntity();
    }

    private static Map<String, PrimitiveIdInfoBean> getTargetIds(DataProperty property)
    {
        Type target = property.getType().getLeafType();
        if (!(target instanceof Entity))
            return Collections.emptyMap();
        return EntityHelper.getPrimitiveIdentityPropertiesClosure((Entity) target, null, true);
    }
}
