/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl.model;

import fiber.core.api.BuildContext;
import fiber.core.api.service.Function;
import fiber.core.api.type.MethodType;
import fiber.core.impl.BuildContextImpl;

/** A function of a service: arguments and return type as written. */
public class FunctionImpl extends AnnotatedImpl implements Function
{
    private final ServiceImpl service;
    private final String name;
    private final String arguments;
    private final String returnType;

    public FunctionImpl(ServiceImpl service, String name, String arguments, String returnType)
    {
        this.service = service;
        this.name = name;
        this.arguments = arguments;
        this.returnType = returnType;
    }

    public String getName() { return name; }
    public String getArguments() { return arguments; }
    public String getReturnTypeExpression() { return returnType; }

    public MethodType getSignature()
    {
        return Signatures.read(service.getModel(), arguments, returnType, new BuildContextImpl(), where());
    }

    void bind(BuildContext context)
    {
        Signatures.read(service.getModel(), arguments, returnType, context, where());
    }

    private String where()
    {
        return "function '" + name + "' of service '" + service.getName() + "'";
    }
}
