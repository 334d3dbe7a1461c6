/* Stand-in for the outside data-management server (flex.data): written for this project from its callers. */
package flex.data;

import flex.data.config.AssociationSetting;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Which properties of the items of a destination are asked for. By default every property but
 * the lazy associations; the listed properties can be asked for in addition.
 */
public class PropertySpecifier
{
    /** Every property but the lazy associations. */
    public static final int INCLUDE_DEFAULT = 0;
    /** Every property. */
    public static final int INCLUDE_ALL = 1;
    /** The default properties and the listed ones. */
    public static final int INCLUDE_DEFAULT_PLUS_LIST = 2;
    /** The identity properties only. */
    public static final int INCLUDE_IDENTITY_ONLY = 3;

    private final DataDestination destination;
    private final int includeMode;
    private final Set<String> properties = new HashSet<String>();

    public PropertySpecifier(DataDestination destination, int includeMode, Collection<String> properties)
    {
        this.destination = destination;
        this.includeMode = includeMode;
        if (properties != null)
        {
            this.properties.addAll(properties);
        }
    }

    /**
     * @param properties Properties asked for besides the default ones; may be null.
     * @param includeAll True to ask for every property.
     */
    public static PropertySpecifier getPropertySpecifier(DataDestination destination, List<String> properties,
                                                         boolean includeAll)
    {
        if (includeAll)
        {
            return new PropertySpecifier(destination, INCLUDE_ALL, null);
        }
        int mode = properties == null || properties.isEmpty() ? INCLUDE_DEFAULT : INCLUDE_DEFAULT_PLUS_LIST;
        return new PropertySpecifier(destination, mode, properties);
    }

    public int getIncludeMode()
    {
        return includeMode;
    }

    public boolean includeProperty(String name)
    {
        switch (includeMode)
        {
            case INCLUDE_ALL:
                return true;
            case INCLUDE_IDENTITY_ONLY:
                return destination != null && destination.getIdentityPropertyNames().contains(name);
            case INCLUDE_DEFAULT_PLUS_LIST:
                if (properties.contains(name))
                {
                    return true;
                }
                break;
            default:
                break;
        }
        AssociationSetting association = destination != null ? destination.getAssociation(name) : null;
        return association == null || !association.getLazy();
    }
}
