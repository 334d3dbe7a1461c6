/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl.model;

import fiber.core.api.BuildContext;
import fiber.core.api.entity.Constraint;
import fiber.core.api.term.Term;
import fiber.core.impl.term.TermBinder;

/** A rule over the properties of an entity. */
public class ConstraintImpl extends ChildImpl implements Constraint
{
    private final String criteriaExpression;
    private Term criteriaTerm;

    public ConstraintImpl(StructuredTypeImpl owner, String name, String criteriaExpression)
    {
        super(owner, name, "constraint");
        this.criteriaExpression = criteriaExpression;
    }

    public String getCriteriaExpression() { return criteriaExpression; }

    public Term getCriteriaTerm()
    {
        ensureBound();
        return criteriaTerm;
    }

    protected void doBind(BuildContext context)
    {
        criteriaTerm = new TermBinder(getOwner(), false, false, context, where()).bindText(criteriaExpression);
    }
}
