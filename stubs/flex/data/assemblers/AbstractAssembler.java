/* Stand-in for the outside data-management server (flex.data): written for this project from its callers. */
package flex.data.assemblers;

import flex.data.DataDestination;
import flex.data.DataService;
import flex.data.ItemIdentity;
import flex.data.PropertySpecifier;
import flex.data.UpdateCollectionChanges;
import flex.data.config.AssociationSetting;
import flex.messaging.FlexConfigurable;
import flex.messaging.MessageException;
import flex.messaging.config.ConfigMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The base of the assemblers: it keeps the destination it serves and gives each operation a
 * default that subclasses override.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class AbstractAssembler implements Assembler, FlexConfigurable
{
    /** The id of the destination this assembler serves. */
    protected String destinationId;

    /** The destination this assembler serves. */
    protected DataDestination destination;

    private boolean started;

    public AbstractAssembler()
    {
        super();
    }

    public void initialize(String id, ConfigMap properties)
    {
        destinationId = id;
        destination = DataDestination.getDataDestination(id);
    }

    public void start()
    {
        started = true;
    }

    public void stop()
    {
        started = false;
    }

    public boolean isStarted()
    {
        return started;
    }

    public Collection fill(List fillParameters, PropertySpecifier ps, int startIndex, int numItems)
    {
        throw unsupported("fill");
    }

    public Collection fill(List fillParameters, PropertySpecifier ps)
    {
        return fill(fillParameters, ps, -1, -1);
    }

    public Object findItem(List fillParameters, PropertySpecifier ps)
    {
        Collection items = fill(fillParameters, ps);
        return items == null || items.isEmpty() ? null : items.iterator().next();
    }

    public Object getItem(Map identity)
    {
        throw unsupported("getItem");
    }

    public Object getItem(Map identity, PropertySpecifier ps)
    {
        return getItem(identity);
    }

    public List getItems(List identityList)
    {
        List items = new ArrayList();
        for (Object identity : identityList)
        {
            items.add(getItem((Map) identity));
        }
        return items;
    }

    public int count(List countParameters)
    {
        throw unsupported("count");
    }

    public void createItem(Object item)
    {
        throw unsupported("createItem");
    }

    public void updateItem(Object newVersion, Object previousVersion, List changes)
    {
        throw unsupported("updateItem");
    }

    public void deleteItem(Object previousVersion)
    {
        throw unsupported("deleteItem");
    }

    /** Refreshes the whole fill. */
    public int refreshFill(List fillParameters, Object item, boolean isCreate, Object prevItem, List changes)
    {
        return 1;
    }

    public boolean useFillPage(List fillParameters)
    {
        return false;
    }

    public boolean autoRefreshFill(List fillParameters)
    {
        return false;
    }

    public void addItemToFill(List fillParameters, int index, Map identity)
    {
        throw unsupported("addItemToFill");
    }

    public void removeItemFromFill(List fillParameters, int index, Map identity)
    {
        throw unsupported("removeItemFromFill");
    }

    /** A page of the parent's collection, read from the parent that getItem gives. */
    public Collection getPagedCollectionProperty(Map parentIdentity, String propertyName, int startIndex,
                                                 int numItems, PropertySpecifier ps)
    {
        List all = new ArrayList(getCollection(getParent(parentIdentity), propertyName));
        if (startIndex < 0 || numItems <= 0)
        {
            return all;
        }
        int from = Math.min(startIndex, all.size());
        return new ArrayList(all.subList(from, Math.min(all.size(), from + numItems)));
    }

    public int getPagedCollectionSize(Map parentIdentity, String propertyName)
    {
        return getCollection(getParent(parentIdentity), propertyName).size();
    }

    /**
     * Adds the added items to the parent's collection and takes the removed ones out of it, then
     * updates the parent. The items are looked up by identity through the destination of the
     * association; the parent comes from getItem and goes back through updateItem.
     */
    public void updateCollectionProperty(Map identity, String propertyName, UpdateCollectionChanges changes)
    {
        AssociationSetting association = destination.getAssociation(propertyName);
        if (association == null)
        {
            throw new MessageException("Property " + propertyName + " of destination " + destinationId + " is no association.");
        }
        DataDestination target = DataDestination.getDataDestination(association.getDestination());
        if (target == null)
        {
            throw new MessageException("Destination " + association.getDestination() + " of association " + propertyName
                                       + " is not deployed.");
        }
        Object parent = getParent(identity);
        Collection collection = getCollection(parent, propertyName);
        for (Map removed : changes.getRemovedIdentities())
        {
            Object item = getTargetItem(target, removed);
            ItemIdentity itemIdentity = ItemIdentity.getIdentityFor(item, target);
            for (Iterator it = collection.iterator(); it.hasNext(); )
            {
                if (itemIdentity.equals(ItemIdentity.getIdentityFor(it.next(), target)))
                {
                    it.remove();
                }
            }
        }
        for (Map added : changes.getAddedIdentities())
        {
            Object item = getTargetItem(target, added);
            ItemIdentity itemIdentity = ItemIdentity.getIdentityFor(item, target);
            boolean present = false;
            for (Object element : collection)
            {
                present |= itemIdentity.equals(ItemIdentity.getIdentityFor(element, target));
            }
            if (!present)
            {
                collection.add(item);
            }
        }
        updateItem(parent, null, Collections.singletonList(propertyName));
    }

    private Object getParent(Map identity)
    {
        Object parent = getItem(identity);
        if (parent == null)
        {
            throw new MessageException("Destination " + destinationId + " has no item " + identity + ".");
        }
        return parent;
    }

    private Collection getCollection(Object parent, String propertyName)
    {
        Object value = DataService.getPropertyOnClientObject(parent, propertyName);
        if (!(value instanceof Collection))
        {
            throw new MessageException("Property " + propertyName + " of destination " + destinationId
                                       + " holds no collection: " + value);
        }
        return (Collection) value;
    }

    private static Object getTargetItem(DataDestination target, Map identity)
    {
        Object item = target.getItemFromAdapter(identity, null);
        if (item == null)
        {
            throw new MessageException("Destination " + target.getId() + " has no item " + identity + ".");
        }
        return item;
    }

    private UnsupportedOperationException unsupported(String operation)
    {
        return new UnsupportedOperationException(getClass().getName() + " does not support " + operation
                                                 + " (destination " + destinationId + ").");
    }
}
