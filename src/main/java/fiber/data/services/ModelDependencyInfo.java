/*
 * Records, for one model, the destinations it owns, the destinations it depends on, and the models
 * those dependencies belong to. The dependent-model set is filled only as a side effect of adding
 * a dependent destination.
 */
package fiber.data.services;

import java.util.HashSet;
import java.util.Set;

/**
 * A simple class for holding the dependency information about a model.
 */
public class ModelDependencyInfo
{
    private String modelName;
    private Set<String> owningDestinationNames;
    private Set<String> dependentDestinationNames;
    private Set<String> dependentModelNames;

    public ModelDependencyInfo(String modelName)
    {
        this.modelName = modelName;
        owningDestinationNames = new HashSet<String>();
        dependentDestinationNames = new HashSet<String>();
        dependentModelNames = new HashSet<String>();
    }

    /**
     * Returns the name of the model to which this dependency information
     * object belongs.
     */
    public String getModelName()
    {
        return modelName;
    }

    /**
     * The getters return the live sets, so callers can change them directly.
     */
    public Set<String> getOwningDestinationNames()
    {
        return owningDestinationNames;
    }

    public void addOwningDestinationName(String name)
    {
        this.owningDestinationNames.add(name);
    }

    public Set<String> getDependentDestinationNames()
    {
        return dependentDestinationNames;
    }

    public void addDependentDestinationName(String name)
    {
        this.dependentDestinationNames.add(name);
        // The model name is the text before the first dot: Sales.Order adds Sales, while a name
        // with no dot adds only the destination.
        int dotNdx = name.indexOf('.');
        if (dotNdx != -1)
        {
            this.dependentModelNames.add(name.substring(0, dotNdx));
        }
    }

    public Set<String> getDependentModelNames()
    {
        return dependentModelNames;
    }
}
