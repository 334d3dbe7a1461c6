/* Stand-in for the outside data-management server (flex.data): written for this project from its callers. */
package flex.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The changes to a collection property of an item: the identities of the items added to it and
 * of those removed from it.
 */
@SuppressWarnings("rawtypes")
public class UpdateCollectionChanges
{
    private final List<Map> addedIdentities;
    private final List<Map> removedIdentities;

    public UpdateCollectionChanges(List<Map> addedIdentities, List<Map> removedIdentities)
    {
        this.addedIdentities = addedIdentities != null ? addedIdentities : new ArrayList<Map>();
        this.removedIdentities = removedIdentities != null ? removedIdentities : new ArrayList<Map>();
    }

    public List<Map> getAddedIdentities()
    {
        return addedIdentities;
    }

    public List<Map> getRemovedIdentities()
    {
        return removedIdentities;
    }
}
