/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl.model;

import fiber.core.api.BuildContext;
import fiber.core.api.type.Type;
import fiber.core.api.view.Source;

/** A source of a view: a name bound to an entity of the model. A lone source is the root. */
public class SourceImpl implements Source
{
    private final ViewImpl view;
    private final String name;
    private final String typeExpression;
    private final boolean root;

    public SourceImpl(ViewImpl view, String name, String typeExpression, boolean root)
    {
        this.view = view;
        this.name = name;
        this.typeExpression = typeExpression;
        this.root = root;
    }

    public String getName() { return name; }

    /** The type as written. */
    public String getTypeExpression() { return typeExpression; }

    public Type getType()
    {
        return view.getModel() == null ? null : view.getModel().lookupType(typeExpression);
    }

    public boolean isRoot()
    {
        return root || view.getSources().size() == 1;
    }

    void bind(BuildContext context)
    {
        Type type = getType();
        if (type == null || !type.isEntity())
            context.error("source '" + name + "' of view '" + view.getName() + "': '" + typeExpression
                          + "' is no entity");
    }
}
