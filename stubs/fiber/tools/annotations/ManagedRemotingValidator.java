/* Stand-in for the outside annotation tools (fiber.tools.annotations): written for this project from its callers. */
package fiber.tools.annotations;

import fiber.core.api.service.Service;
import fiber.core.impl.AbstractAnnotationValidator;
import fiber.gen.util.GenerationUtils;

/** A managed remoting service must not also ask for a remoting destination of its own. */
public class ManagedRemotingValidator extends AbstractAnnotationValidator
{
    public static final String ID = "MANAGED_REMOTING_VALIDATOR";

    public String getId()
    {
        return ID;
    }

    public boolean visitService(Service service)
    {
        if (GenerationUtils.isManagedRemotingService(service)
            && Boolean.parseBoolean(service.getAnnotationItem("DestinationInfo", "create-destination")))
        {
            if (getBuildContext() != null)
                getBuildContext().error("Service " + service.getName()
                                        + " is a managed remoting service and cannot also create a remoting destination");
            return false;
        }
        return true;
    }
}
