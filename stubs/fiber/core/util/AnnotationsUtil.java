/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.util;

import fiber.core.api.Annotated;
import fiber.core.api.Model;

/** Reads annotation items. */
public class AnnotationsUtil
{
    /** The item of the definition, or null (also for a null definition). */
    public static String getAnnotation(Annotated definition, String group, String item)
    {
        return definition == null ? null : definition.getAnnotationItem(group, item);
    }

    /** The item of the definition, else that of the model. */
    public static String getAnnotationFromDefinitionOrModel(Model model, Annotated definition, String group, String item)
    {
        String value = getAnnotation(definition, group, item);
        return value != null ? value : getAnnotation(model, group, item);
    }

    /** The item as an Integer, or null when absent or no number. */
    public static Integer getAnnotationAsInteger(Annotated definition, String group, String item)
    {
        String value = getAnnotation(definition, group, item);
        if (value == null)
            return null;
        try
        {
            return Integer.valueOf(value.trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
