/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api;

import java.util.Map;

/** A definition that carries annotation groups: group name to item name to value. */
public interface Annotated
{
    String getAnnotationItem(String group, String item);
    void setAnnotationItem(String group, String item, String value);
    Map<String, String> getAnnotationGroup(String group);
    Map<String, Map<String, String>> getAnnotationGroups();
    void removeAnnotationGroup(String group);
}
