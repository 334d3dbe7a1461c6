/* Stand-in for the outside code generator (fiber.gen): written for this project from its callers. */
package fiber.gen.filter;

import fiber.core.api.Model;
import fiber.core.api.type.StructuredType;

/** Makes the filter service of an entity or view. */
public class FilterServiceFactory
{
    public FilterService newFilterService(Model model, StructuredType type)
    {
        return new FilterService(new FilterQueryGenerator(model, type), type);
    }

    /** The queries name classes by name only, so the loader that will define them is not needed here. */
    public FilterService newFilterService(Model model, StructuredType type, ClassLoader loader)
    {
        return newFilterService(model, type);
    }
}
