/* Stand-in for the outside code generator (fiber.gen): written for this project from its callers. */
package fiber.gen.java.utils;

import fiber.core.api.Model;
import fiber.core.api.service.Service;

/** Names of the remoting destinations of services. */
public class JavaServiceGenerationUtils
{
    /** DestinationInfo/id, else "model.service". */
    public static String getServiceDestinationId(Model model, Service service)
    {
        String id = service.getAnnotationItem("DestinationInfo", "id");
        return id != null ? id : model.getName() + "." + service.getName();
    }
}
