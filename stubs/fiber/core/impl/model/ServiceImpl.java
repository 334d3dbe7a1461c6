/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl.model;

import fiber.core.api.BuildContext;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A service of a model with its functions. */
public class ServiceImpl extends AnnotatedImpl implements Service
{
    private final ModelImpl model;
    private final String name;
    private final List<Function> functions = new ArrayList<Function>();

    public ServiceImpl(ModelImpl model, String name)
    {
        this.model = model;
        this.name = name;
    }

    public String getName() { return name; }
    ModelImpl getModel() { return model; }

    public Collection<Function> getFunctions()
    {
        return new ArrayList<Function>(functions);
    }

    public void addFunction(Function function)
    {
        functions.add(function);
    }

    void bind(BuildContext context)
    {
        for (Function function : functions)
            if (function instanceof FunctionImpl)
                ((FunctionImpl) function).bind(context);
    }
}
