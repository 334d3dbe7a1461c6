/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl.model;

import fiber.core.api.BuildContext;
import fiber.core.api.entity.Method;
import fiber.core.api.type.MethodType;
import fiber.core.impl.BuildContextImpl;

/** A method of an entity: arguments and return type as written. */
public class MethodImpl extends ChildImpl implements Method
{
    private final String arguments;
    private final String returnType;

    public MethodImpl(StructuredTypeImpl owner, String name, String arguments, String returnType)
    {
        super(owner, name, "method");
        this.arguments = arguments;
        this.returnType = returnType;
    }

    public String getArguments() { return arguments; }
    public String getReturnTypeExpression() { return returnType; }

    public MethodType getSignature()
    {
        return Signatures.read(getOwner().getModel(), arguments, returnType, new BuildContextImpl(), where());
    }

    protected void doBind(BuildContext context)
    {
        Signatures.read(getOwner().getModel(), arguments, returnType, context, where());
    }
}
