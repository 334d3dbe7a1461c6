/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl.term;

import fiber.core.api.term.ref.SourceReference;
import fiber.core.api.type.Type;
import fiber.core.api.view.Source;

/** A source of a view, by its name. */
public class SourceReferenceImpl extends TermImpl implements SourceReference
{
    private final Source source;

    public SourceReferenceImpl(Source source)
    {
        super(source.getName());
        this.source = source;
    }

    public String getName() { return source.getName(); }
    public SourceReference getResolved() { return this; }
    public Source getSource() { return source; }
    protected Type getOwnType() { return source.getType(); }
}
