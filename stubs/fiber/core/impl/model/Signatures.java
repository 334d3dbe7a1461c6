/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl.model;

import fiber.core.api.BuildContext;
import fiber.core.api.type.Type;
import fiber.core.impl.type.MethodTypeImpl;

/** Reads a signature written as arguments "a:integer, b:Employee[]" and a return type. */
class Signatures
{
    static MethodTypeImpl read(ModelImpl model, String arguments, String returnType, BuildContext context,
                               String where)
    {
        MethodTypeImpl signature = new MethodTypeImpl(returnType == null ? null : type(model, returnType, context, where));
        if (arguments == null || arguments.trim().length() == 0)
            return signature;
        for (String argument : arguments.split(","))
        {
            int colon = argument.indexOf(':');
            if (colon < 0)
            {
                context.error(where + ": argument '" + argument.trim() + "' has no type (name:type)");
                continue;
            }
            signature.addParameter(argument.substring(0, colon).trim(),
                                   type(model, argument.substring(colon + 1), context, where));
        }
        return signature;
    }

    private static Type type(ModelImpl model, String expression, BuildContext context, String where)
    {
        Type type = model == null ? null : model.lookupType(expression);
        if (type == null)
            context.error(where + ": unknown type '" + expression.trim() + "'");
        return type;
    }
}
