/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl.type;

import fiber.core.api.type.base.DateType;

/** The base type date. */
public class DateTypeImpl extends BaseTypeImpl implements DateType
{
    DateTypeImpl()
    {
        super("date");
    }
}
