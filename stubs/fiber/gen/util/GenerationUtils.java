/* Stand-in for the outside code generator (fiber.gen): written for this project from its callers. */
package fiber.gen.util;

import fiber.core.api.Model;
import fiber.core.api.service.Service;
import fiber.core.api.type.StructuredType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/** Naming rules of the generated classes and destinations. */
public class GenerationUtils
{
    private static final String SERVER_PROPERTIES = "ServerProperties";

    /** Whether the type's ServerProperties/ServerType is LCDS. */
    public static boolean serverTypeIsLCDS(StructuredType type)
    {
        return "LCDS".equals(type.getAnnotationItem(SERVER_PROPERTIES, "ServerType"));
    }

    /** A type that carries ServerProperties/Destination is served by a destination of another model. */
    public static boolean isIntrospectedEntity(StructuredType type)
    {
        return getIntrospectedDestinationName(type) != null;
    }

    public static String getIntrospectedDestinationName(StructuredType type)
    {
        return type.getAnnotationItem(SERVER_PROPERTIES, "Destination");
    }

    /** Removes the introspected types from the collection and returns them in a new list. */
    public static Collection<StructuredType> removeIntrospectedEntities(Collection<StructuredType> types)
    {
        List<StructuredType> removed = new ArrayList<StructuredType>();
        for (Iterator<StructuredType> it = types.iterator(); it.hasNext();)
        {
            StructuredType type = it.next();
            if (isIntrospectedEntity(type))
            {
                removed.add(type);
                it.remove();
            }
        }
        return removed;
    }

    /** ServerProperties/RemoteClass, else "model.type". */
    public static String getEntityClassName(Model model, StructuredType type)
    {
        String remoteClass = type.getAnnotationItem(SERVER_PROPERTIES, "RemoteClass");
        return remoteClass != null ? remoteClass : model.getName() + "." + type.getName();
    }

    /** ServerProperties/Destination, else "model.type". */
    public static String getDataManagementDestinationName(Model model, StructuredType type)
    {
        String destination = getIntrospectedDestinationName(type);
        return destination != null ? destination : model.getName() + "." + type.getName();
    }

    /** DestinationInfo/package, else null. */
    public static String getServicePackage(Model model, Service service)
    {
        return service.getAnnotationItem("DestinationInfo", "package");
    }

    public static boolean isManagedRemotingService(Service service)
    {
        return Boolean.parseBoolean(service.getAnnotationItem("DMS", "ManagedRemotingService"));
    }
}
