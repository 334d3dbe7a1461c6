/* Stand-in for the outside code generator (fiber.gen): written for this project from its callers. */
package fiber.gen.filter;

import fiber.core.api.entity.CriteriaFilter;
import fiber.core.api.entity.Filter;
import fiber.core.api.term.Operation;
import fiber.core.api.term.Term;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.type.StructuredType;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The HQL of the filters of one entity or view, and what each filter depends on. */
public class FilterService
{
    private final StructuredType type;
    private final FilterQueryGenerator queryGenerator;

    FilterService(FilterQueryGenerator queryGenerator, StructuredType type)
    {
        this.queryGenerator = queryGenerator;
        this.type = type;
    }

    public FilterQueryGenerator getQueryGenerator()
    {
        return queryGenerator;
    }

    /** The query of the named filter; null for an unknown or not criteria-based one. */
    public String getQueryString(String filterName)
    {
        CriteriaFilter filter = getCriteriaFilter(filterName);
        return filter == null ? null : queryGenerator.generate(filter, false);
    }

    /** The count query of the named filter; null for an unknown or not criteria-based one. */
    public String getCountQueryString(String filterName)
    {
        CriteriaFilter filter = getCriteriaFilter(filterName);
        return filter == null ? null : queryGenerator.generate(filter, true);
    }

    /** The query of all items; withIdCondition restricts it to the ids, one named parameter each. */
    public String getItemQuery(boolean withIdCondition)
    {
        return queryGenerator.generateItemQuery(withIdCondition);
    }

    /** Whether a listed property (any, for a null list) occurs in the filter's criteria. */
    public boolean dependsOnProperties(String filterName, List properties)
    {
        return dependsOn(filterName, properties, false);
    }

    /** Whether a listed property (any, for a null list) occurs in the filter's order. */
    public boolean orderDependsOnProperties(String filterName, List properties)
    {
        return dependsOn(filterName, properties, true);
    }

    private boolean dependsOn(String filterName, List properties, boolean order)
    {
        if (properties == null)
            return true;
        CriteriaFilter filter = getCriteriaFilter(filterName);
        if (filter == null)
            return getFilter(filterName) != null;
        Set<String> names = new HashSet<String>();
        if (!order)
            collectPropertyNames(filter.getCriteriaTerm(), names);
        else if (filter.getOrderTerms() != null)
        {
            for (Term term : filter.getOrderTerms())
                collectPropertyNames(term, names);
        }
        return containsAny(names, properties);
    }

    private Filter getFilter(String filterName)
    {
        return filterName == null ? null : type.getFilter(filterName);
    }

    private CriteriaFilter getCriteriaFilter(String filterName)
    {
        Filter filter = getFilter(filterName);
        return filter instanceof CriteriaFilter && filter.isCriteriaBased() ? (CriteriaFilter) filter : null;
    }

    private static boolean containsAny(Set<String> names, Collection<?> properties)
    {
        for (Object property : properties)
        {
            if (property != null && names.contains(property.toString()))
                return true;
        }
        return false;
    }

    /** The names of the item's properties that the term reads: the first name of each path. */
    private static void collectPropertyNames(Term term, Set<String> names)
    {
        term = FilterQueryGenerator.resolve(term);
        if (term instanceof Operation)
        {
            for (Term operand : ((Operation) term).getOperands())
                collectPropertyNames(operand, names);
        }
        else if (term instanceof PropertyReference)
        {
            PropertyReference reference = (PropertyReference) term;
            Term base = FilterQueryGenerator.resolve(reference.getBaseTerm());
            if (base instanceof PropertyReference)
                collectPropertyNames(base, names);
            else
                names.add(reference.getPropertyName());
        }
    }
}
