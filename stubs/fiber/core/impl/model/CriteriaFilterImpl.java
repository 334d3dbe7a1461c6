/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl.model;

import fiber.core.api.BuildContext;
import fiber.core.api.entity.CriteriaFilter;
import fiber.core.api.term.Term;
import fiber.core.api.type.MethodType;
import fiber.core.impl.term.TermBinder;
import fiber.core.impl.type.CollectionTypeImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter: criteria and order as written. Names in the criteria that start nowhere in the type
 * are its parameters (in order of first use); the signature lists them and returns a collection of
 * the type.
 */
public class CriteriaFilterImpl extends ChildImpl implements CriteriaFilter
{
    private final String criteriaExpression;
    private final String orderExpression;
    private final boolean implicit;
    private Term criteriaTerm;
    private List<Term> orderTerms;
    private List<Boolean> orderDescending;
    private MethodType signature;

    public CriteriaFilterImpl(StructuredTypeImpl owner, String name, String criteriaExpression, String orderExpression,
                              boolean implicit)
    {
        super(owner, name, "filter");
        this.criteriaExpression = criteriaExpression;
        this.orderExpression = orderExpression;
        this.implicit = implicit;
    }

    /** Whether this is the getAll filter that the type has without declaring it. */
    public boolean isImplicit() { return implicit; }
    public boolean isCriteriaBased() { return true; }
    public String getCriteriaExpression() { return criteriaExpression; }
    public String getOrderExpression() { return orderExpression; }

    public Term getCriteriaTerm()
    {
        ensureBound();
        return criteriaTerm;
    }

    public List<Term> getOrderTerms()
    {
        ensureBound();
        return new ArrayList<Term>(orderTerms);
    }

    public List<Boolean> getOrderDescending()
    {
        ensureBound();
        return new ArrayList<Boolean>(orderDescending);
    }

    public MethodType getSignature()
    {
        ensureBound();
        return signature;
    }

    protected void doBind(BuildContext context)
    {
        TermBinder binder = new TermBinder(getOwner(), true, false, context, where());
        criteriaTerm = criteriaExpression == null ? null : binder.bindText(criteriaExpression);
        signature = binder.getSignature(new CollectionTypeImpl(getOwner()));
        orderTerms = new ArrayList<Term>();
        orderDescending = new ArrayList<Boolean>();
        if (orderExpression != null)
            new TermBinder(getOwner(), false, false, context, where()).bindOrder(orderExpression, orderTerms,
                                                                                 orderDescending);
    }
}
