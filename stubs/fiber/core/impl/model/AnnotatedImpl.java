/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl.model;

import fiber.core.api.Annotated;

import java.util.LinkedHashMap;
import java.util.Map;

/** Annotation groups in the order they were set: group name to item name to value. */
public class AnnotatedImpl implements Annotated
{
    private final Map<String, Map<String, String>> groups = new LinkedHashMap<String, Map<String, String>>();

    public String getAnnotationItem(String group, String item)
    {
        Map<String, String> items = groups.get(group);
        return items == null ? null : items.get(item);
    }

    public void setAnnotationItem(String group, String item, String value)
    {
        Map<String, String> items = groups.get(group);
        if (items == null)
        {
            items = new LinkedHashMap<String, String>();
            groups.put(group, items);
        }
        items.put(item, value);
    }

    /** The group's items, or null when there is no such group. */
    public Map<String, String> getAnnotationGroup(String group)
    {
        return groups.get(group);
    }

    public Map<String, Map<String, String>> getAnnotationGroups()
    {
        return groups;
    }

    public void removeAnnotationGroup(String group)
    {
        groups.remove(group);
    }
}
