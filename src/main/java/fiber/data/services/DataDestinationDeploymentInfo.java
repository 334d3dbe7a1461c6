package fiber.data.services;

import fiber.core.api.Model;
import fiber.core.api.type.StructuredType;

import flex.data.DataDestination;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds one destination with its owner model, its type, and the names of the models that reference
 * it.
 */
public class DataDestinationDeploymentInfo
{
    private String dataDestinationName;
    private DataDestination dataDestination;
    private Model ownerModel;
    private StructuredType type;
    private Set<String> referencingModelNames;

    /**
     * Constructs a <code>DataDestinationDeploymentInfo</code> object for
     * holding all the information about the data destination created for
     * the given structured type, which can either be an entity or a DMS view.
     * It is also assumed that the given type has its own detsination, namely
     * the type does not inherit/reference any destination from any other type.
     *
     * @param dataDestinationName the name of the data destination, in the
     *                            format of {modelName}.{entity or view name}.
     * @param ownerModel            the model declaring the entity or view for which
     *                            the data destination was created.
     * @param type                the structured type (entity or view) for which
     *                            the data destination is created.
     */
    public DataDestinationDeploymentInfo(String dataDestinationName, Model ownerModel,
                                         StructuredType type)
    {
        // A set, so adding a model name twice records it once and removing an absent name does
        // nothing.
        this.referencingModelNames = new HashSet<String>();

        this.dataDestinationName = dataDestinationName;
        this.ownerModel = ownerModel;
        this.type = type;
    }

    public String getDataDestinationName()
    {
        return dataDestinationName;
    }

    public DataDestination getDataDestination()
    {
        return dataDestination;
    }

    public void setDataDestination(DataDestination dataDestination)
    {
        // The constructor does not set the destination, so the getter returns null until this is
        // called.
        this.dataDestination = dataDestination;
    }

    public Model getOwnerModel()
    {
        return ownerModel;
    }

    public StructuredType getStructuredType()
    {
        return type;
    }

    public Set<String> getReferencingModelNames()
    {
        // The live set is returned, so changes made by a caller change this object.
        return referencingModelNames;
    }

    public void addModelToReferencingModelSet(String modelName)
    {
        this.referencingModelNames.add(modelName);
    }

    public void removeModelFromReferencingModelSet(String modelName)
    {
        this.referencingModelNames.remove(modelName);
    }
}
