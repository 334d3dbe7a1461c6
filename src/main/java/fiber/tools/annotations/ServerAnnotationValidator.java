package fiber.tools.annotations;

import fiber.core.api.view.View;
import fiber.data.services.ServerSideAnnotationValidator;

/**
 * The server-side annotation validator under the name its callers use. It also tells which views
 * are managed by the data services.
 */
public class ServerAnnotationValidator extends ServerSideAnnotationValidator
{
    /**
     * A view is managed when its ServerType is LCDS and it is not a custom destination.
     */
    public boolean isLCDSManaged(View view)
    {
        return ANNOT_SERVER_LCDS.equals(view.getAnnotationItem(ANNOT_SERVER_PROPS, ANNOT_SERVER_TYPE))
            && !Boolean.parseBoolean(view.getAnnotationItem(ANNOT_SERVER_PROPS, "CustomDestinationFlag"));
    }
}
