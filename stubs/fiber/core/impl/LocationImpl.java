/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl;

import fiber.core.api.Location;

public class LocationImpl implements Location
{
    private final String name;

    public LocationImpl(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public String toString()
    {
        return name;
    }
}
