/* Stand-in for the outside annotation tools (fiber.tools.annotations): written for this project from its callers. */
package fiber.tools.annotations;

import fiber.core.api.view.Source;
import fiber.core.api.view.View;
import fiber.core.impl.AbstractAnnotationValidator;
import fiber.gen.util.GenerationUtils;

/** A view served by a data destination needs an id and persistent entities as its sources. */
public class ViewValidator extends AbstractAnnotationValidator
{
    public static final String ID = "VIEW_VALIDATOR";

    public String getId()
    {
        return ID;
    }

    public boolean visitView(View view)
    {
        if (!GenerationUtils.serverTypeIsLCDS(view))
            return true;
        boolean valid = true;
        if (view.getIdProperties().isEmpty())
        {
            error("View " + view.getName() + " has no id property");
            valid = false;
        }
        for (Source source : view.getSources())
        {
            if (source.getType() == null || !source.getType().isPersistentEntity())
            {
                error("Source " + source.getName() + " of view " + view.getName() + " is not a persistent entity");
                valid = false;
            }
        }
        return valid;
    }

    private void error(String message)
    {
        if (getBuildContext() != null)
            getBuildContext().error(message);
    }
}
