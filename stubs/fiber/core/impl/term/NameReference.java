/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl.term;

import fiber.core.api.term.ref.Reference;
import fiber.core.api.type.Type;

/** A name (possibly dotted) as read, before binding; binding records the reference it stands for. */
public class NameReference extends TermImpl implements Reference
{
    private Reference resolved;

    public NameReference(String name)
    {
        super(name);
    }

    public String getName()
    {
        return getExpression();
    }

    public Reference getResolved()
    {
        return resolved != null ? resolved : this;
    }

    void setResolved(Reference resolved)
    {
        this.resolved = resolved;
    }

    protected Type getOwnType()
    {
        return resolved != null ? resolved.getType() : null;
    }
}
