/* Stand-in for the outside data-management server (flex.data): written for this project from its callers. */
package flex.data.adapters;

/**
 * The adapter of a data-management destination of a managed remoting service. Like the plain
 * adapter it serves no messages.
 */
public class ManagedRemotingDataAdapter extends JavaAdapter
{
    public ManagedRemotingDataAdapter()
    {
        super();
    }
}
