/* Stand-in for the outside data-management server (flex.data): written for this project from its callers. */
package flex.data.adapters;

import flex.messaging.MessageException;
import flex.messaging.messages.Message;
import flex.messaging.services.ServiceAdapter;

/**
 * The adapter of a data-management destination. Its host calls the destination's assembler
 * directly, so no message comes through it.
 */
public class JavaAdapter extends ServiceAdapter
{
    public JavaAdapter()
    {
        super();
    }

    @Override
    public Object invoke(Message message)
    {
        throw new MessageException("Destination " + (getDestination() != null ? getDestination().getId() : null)
                                   + " serves no messages here: its host calls the assembler directly.");
    }
}
