/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl.model;

import fiber.core.api.BuildContext;
import fiber.core.api.term.Term;
import fiber.core.api.view.Source;
import fiber.core.api.view.SourceIdProperty;
import fiber.core.api.view.View;
import fiber.core.impl.BuildContextImpl;
import fiber.core.impl.term.TermBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A view: its sources, its properties (values read from the sources) and its order. */
public class ViewImpl extends StructuredTypeImpl implements View
{
    private final String orderExpression;
    private final List<Source> sources = new ArrayList<Source>();
    private List<Term> orderTerms;
    private List<Boolean> orderDescending;

    public ViewImpl(String name, String orderExpression)
    {
        super(name);
        this.orderExpression = orderExpression;
    }

    public boolean isEntity() { return false; }
    public boolean isView() { return true; }
    public boolean isPersistentEntity() { return false; }
    public boolean isNonPersistentEntity() { return false; }

    protected boolean hasImplicitGetAll()
    {
        return true;
    }

    public Collection<Source> getSources()
    {
        return new ArrayList<Source>(sources);
    }

    public Source getSource(String sourceName)
    {
        for (Source source : sources)
            if (source.getName().equals(sourceName))
                return source;
        return null;
    }

    public void addSource(Source source)
    {
        sources.add(source);
    }

    public Collection<SourceIdProperty> getIdProperties()
    {
        return childrenOf(SourceIdProperty.class);
    }

    public String getOrderExpression()
    {
        return orderExpression;
    }

    public List<Term> getOrderTerms()
    {
        if (orderTerms == null)
            bindOrder(new BuildContextImpl());
        return new ArrayList<Term>(orderTerms);
    }

    public List<Boolean> getOrderDescending()
    {
        if (orderTerms == null)
            bindOrder(new BuildContextImpl());
        return new ArrayList<Boolean>(orderDescending);
    }

    void bind(BuildContext context)
    {
        for (Source source : sources)
            if (source instanceof SourceImpl)
                ((SourceImpl) source).bind(context);
        if (sources.isEmpty())
            context.error("view '" + getName() + "' has no source");
        bindOrder(context);
        super.bind(context);
    }

    private void bindOrder(BuildContext context)
    {
        List<Term> terms = new ArrayList<Term>();
        List<Boolean> descending = new ArrayList<Boolean>();
        if (orderExpression != null)
            new TermBinder(this, false, false, context, "order of view '" + getName() + "'")
                .bindOrder(orderExpression, terms, descending);
        orderTerms = terms;
        orderDescending = descending;
    }
}
