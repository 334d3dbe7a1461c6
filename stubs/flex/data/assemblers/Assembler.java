/* Stand-in for the outside data-management server (flex.data): written for this project from its callers. */
package flex.data.assemblers;

import flex.data.PropertySpecifier;
import flex.data.UpdateCollectionChanges;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The operations a data-management destination asks of its assembler.
 */
@SuppressWarnings("rawtypes")
public interface Assembler
{
    void start();

    void stop();

    boolean isStarted();

    /** The items of a fill, from startIndex on and at most numItems; startIndex -1 or numItems &lt;= 0: all. */
    Collection fill(List fillParameters, PropertySpecifier ps, int startIndex, int numItems);

    Collection fill(List fillParameters, PropertySpecifier ps);

    /** The first item of a fill, or null. */
    Object findItem(List fillParameters, PropertySpecifier ps);

    Object getItem(Map identity);

    Object getItem(Map identity, PropertySpecifier ps);

    List getItems(List identityList);

    int count(List countParameters);

    void createItem(Object item);

    void updateItem(Object newVersion, Object previousVersion, List changes);

    void deleteItem(Object previousVersion);

    /**
     * @return 0: no refresh, 1: refresh the whole fill, 2: add the item to it, 3: remove the item from it.
     */
    int refreshFill(List fillParameters, Object item, boolean isCreate, Object prevItem, List changes);

    boolean useFillPage(List fillParameters);

    boolean autoRefreshFill(List fillParameters);

    void addItemToFill(List fillParameters, int index, Map identity);

    void removeItemFromFill(List fillParameters, int index, Map identity);

    Collection getPagedCollectionProperty(Map parentIdentity, String propertyName, int startIndex, int numItems,
                                          PropertySpecifier ps);

    int getPagedCollectionSize(Map parentIdentity, String propertyName);

    void updateCollectionProperty(Map identity, String propertyName, UpdateCollectionChanges changes);
}
