/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api.type;

import java.util.List;

/** The signature of a filter, method or function. */
public interface MethodType
{
    List<String> getParameterNames();
    List<Type> getParameterTypes();
    /** Null when nothing is returned. */
    Type getReturnType();
    int getArity();
}
