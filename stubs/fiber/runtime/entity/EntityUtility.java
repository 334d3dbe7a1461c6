/* Stand-in for the outside runtime library (fiber.runtime): written for this project from its callers. */
package fiber.runtime.entity;

import fiber.core.api.BuildContext;
import fiber.core.api.entity.Constraint;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.term.Operation;
import fiber.core.api.term.Term;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.Reference;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Validates an item of an entity against the model: required properties (neither optional,
 * guarded, generated nor a version; generated ids are required for an update but not for a
 * create), string lengths, and the constraints (only a false result fails). The names of the
 * offending properties and constraints go into violators.
 */
public class EntityUtility
{
    private final Entity entity;
    private final BuildContext buildContext;

    EntityUtility(Entity entity, BuildContext buildContext)
    {
        this.entity = entity;
        this.buildContext = buildContext;
    }

    /** Validates an item to be created. With stopAtFirst the check ends at the first violation. */
    public boolean validateBeforeCreate(Object item, Set<String> violators, boolean stopAtFirst)
    {
        return validate(item, null, true, violators, stopAtFirst);
    }

    /** Validates an item to be updated. */
    public boolean validate(Object item, Set<String> violators, boolean stopAtFirst)
    {
        return validate(item, null, false, violators, stopAtFirst);
    }

    /** Validates an updated item with only the rules that touch the listed properties. */
    public boolean validateRelevantToProperties(Object item, List properties, Set<String> violators, boolean stopAtFirst)
    {
        Set<String> names = new HashSet<String>();
        for (Object property : properties)
        {
            if (property != null)
                names.add(property.toString());
        }
        return validate(item, names, false, violators, stopAtFirst);
    }

    private boolean validate(Object item, Set<String> relevant, boolean create, Set<String> violators, boolean stopAtFirst)
    {
        boolean valid = true;
        for (DataProperty property : entity.getDataProperties())
        {
            if (relevant != null && !relevant.contains(property.getName()))
                continue;
            if (!validateProperty(item, property, create))
            {
                valid = false;
                violators.add(property.getName());
                if (stopAtFirst)
                    return false;
            }
        }
        TermEvaluator evaluator = new TermEvaluator();
        for (Constraint constraint : entity.getConstraints())
        {
            Term criteria = constraint.getCriteriaTerm();
            if (criteria == null)
                continue;
            if (relevant != null)
            {
                Set<String> read = new HashSet<String>();
                collectPropertyNames(criteria, read);
                read.retainAll(relevant);
                if (read.isEmpty())
                    continue;
            }
            if (Boolean.FALSE.equals(evaluator.evaluate(item, criteria, null)))
            {
                valid = false;
                violators.add(constraint.getName());
                if (buildContext != null)
                    buildContext.info("Constraint " + constraint.getName() + " of " + entity.getName() + " fails");
                if (stopAtFirst)
                    return false;
            }
        }
        return valid;
    }

    private static boolean validateProperty(Object item, DataProperty property, boolean create)
    {
        Object value = TermEvaluator.readProperty(item, property.getName());
        if (value == null)
            return !isRequired(property, create);
        if (value instanceof String && property.getLength() > 0)
            return ((String) value).length() <= property.getLength();
        return true;
    }

    private static boolean isRequired(DataProperty property, boolean create)
    {
        if (property.isOptional() || property.hasGuard() || property.isVersion()
            || property.getType().isCollectionType())
            return false;
        return !property.isGenerated() || (!create && property.isId());
    }

    /** The names of the item's properties the term reads: the first name of each path. */
    private static void collectPropertyNames(Term term, Collection<String> names)
    {
        if (term instanceof Reference && ((Reference) term).getResolved() != null)
            term = ((Reference) term).getResolved();
        if (term instanceof Operation)
        {
            for (Term operand : ((Operation) term).getOperands())
                collectPropertyNames(operand, names);
        }
        else if (term instanceof PropertyReference)
        {
            Term base = ((PropertyReference) term).getBaseTerm();
            if (base != null)
                collectPropertyNames(base, names);
            else
                names.add(((PropertyReference) term).getPropertyName());
        }
    }
}
