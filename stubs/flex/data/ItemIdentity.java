/* Stand-in for the outside data-management server (flex.data): written for this project from its callers. */
package flex.data;

import java.util.HashMap;

/**
 * The identity of an item: the values of its destination's identity properties, keyed by
 * property name.
 */
public class ItemIdentity extends HashMap<String, Object>
{
    private static final long serialVersionUID = 1L;

    /**
     * Reads the identity properties of the destination from the item.
     */
    public static ItemIdentity getIdentityFor(Object item, DataDestination destination)
    {
        ItemIdentity identity = new ItemIdentity();
        for (String property : destination.getIdentityPropertyNames())
        {
            identity.put(property, DataService.getPropertyOnClientObject(item, property));
        }
        return identity;
    }

    public Object get(String property)
    {
        return super.get(property);
    }
}
