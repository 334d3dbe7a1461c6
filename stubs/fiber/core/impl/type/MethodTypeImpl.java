/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl.type;

import fiber.core.api.type.MethodType;
import fiber.core.api.type.Type;

import java.util.ArrayList;
import java.util.List;

/** A signature: parameter names and types in order, and the return type (null for none). */
public class MethodTypeImpl implements MethodType
{
    private final List<String> names = new ArrayList<String>();
    private final List<Type> types = new ArrayList<Type>();
    private final Type returnType;

    public MethodTypeImpl(Type returnType)
    {
        this.returnType = returnType;
    }

    public void addParameter(String name, Type type)
    {
        names.add(name);
        types.add(type);
    }

    public List<String> getParameterNames() { return new ArrayList<String>(names); }
    public List<Type> getParameterTypes() { return new ArrayList<Type>(types); }
    public Type getReturnType() { return returnType; }
    public int getArity() { return names.size(); }
}
