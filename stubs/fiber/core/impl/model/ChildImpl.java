/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl.model;

import fiber.core.api.BuildContext;
import fiber.core.api.type.StructuredTypeChild;
import fiber.core.api.type.Type;
import fiber.core.impl.BuildContextImpl;

/**
 * A child of an entity or view. Expressions are bound by Model.resolve (errors reported); a getter
 * that needs them before binds them quietly.
 */
public abstract class ChildImpl extends AnnotatedImpl implements StructuredTypeChild
{
    private final StructuredTypeImpl owner;
    private final String name;
    private final String kind;
    private boolean bound;

    protected ChildImpl(StructuredTypeImpl owner, String name, String kind)
    {
        this.owner = owner;
        this.name = name;
        this.kind = kind;
    }

    public String getName() { return name; }
    public StructuredTypeImpl getOwner() { return owner; }

    /** The type written as in the model file, looked up in the owner's model; null if unknown. */
    protected Type lookupType(String expression)
    {
        return owner.getModel() == null ? null : owner.getModel().lookupType(expression);
    }

    /** Binds names and expressions; errors go to the context. */
    void bind(BuildContext context)
    {
        bound = true;
        doBind(context);
    }

    protected void ensureBound()
    {
        if (!bound)
            bind(new BuildContextImpl());
    }

    protected abstract void doBind(BuildContext context);

    /** For messages: "filter 'byName' of 'Employee'". */
    protected String where()
    {
        return kind + " '" + name + "' of '" + owner.getName() + "'";
    }

    public String toString()
    {
        return owner.getName() + "." + name;
    }
}
