/* Stand-in for the outside data-management server (flex.data): written for this project from its callers. */
package flex.data.config;

import flex.messaging.config.ConfigMap;

/**
 * One association entry of a destination's metadata, such as
 * one-to-many property="employees" destination="crm.Employee" lazy="true".
 */
public class AssociationSetting
{
    private final String propertyName;
    private final String destination;
    private final boolean readOnly;
    private final boolean lazy;

    /**
     * @param settings The entry: property, destination, read-only, lazy.
     */
    public AssociationSetting(ConfigMap settings)
    {
        propertyName = settings.getPropertyAsString("property", null);
        destination = settings.getPropertyAsString("destination", null);
        readOnly = settings.getPropertyAsBoolean("read-only", false);
        lazy = settings.getPropertyAsBoolean("lazy", false);
    }

    public String getPropertyName()
    {
        return propertyName;
    }

    /** The id of the destination that serves the associated items. */
    public String getDestination()
    {
        return destination;
    }

    /** True when the other side owns the association (mapped-by): changes are not applied here. */
    public boolean getReadOnly()
    {
        return readOnly;
    }

    public boolean getLazy()
    {
        return lazy;
    }
}
