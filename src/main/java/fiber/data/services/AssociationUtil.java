package fiber.data.services;

import fiber.core.api.Model;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Property;
import fiber.core.api.type.StructuredType;
import fiber.core.api.view.SourceProperty;
import fiber.core.api.view.View;
import fiber.core.util.AnnotationsUtil;
import fiber.gen.util.EntityHelper;
import fiber.gen.util.GenerationUtils;
import fiber.tools.annotations.ServerAnnotationValidator;

import flex.messaging.config.ConfigMap;
import flex.messaging.log.Log;

import java.util.Collection;

/**
 * Builds the association and view-dependency entries of a destination's metadata map from an
 * entity or view of a model.
 */
public class AssociationUtil
{
    /**
     * Parse the given entity in preparation for generating the data
     * persistence section of the services-config.xml file.
     * The given metadata map will be updated with the association
     * information in the form that can be added by the caller
     * as a data persistence XML item which follows the data element. For example:
     * <pre>
     * &lt;data&gt;
     *     &lt;metadata&gt;
     *         &lt;one-to-one property="manager" destination="Sample.Department" lazy="true" /&gt;
     *         &lt;one-to-many property="employees" destination="Sample.Employee" lazy="true" /&gt;
     *     &lt;/metadata&gt;
     * &lt;/data&gt;
     * </pre>
     * This method populates the given metadata map with the association
     * entries above.
     *
     * @param destinationId The fully-qualifired name of the destination, for debugging purposes.
     * @param model         The model containing the entity
     * @param entity        The entity being processed
     * @param metadata      The element that will provide the "metadata" element just under data.
     */
    public static void addAssociations(
            String destinationId,
            Model model,
            StructuredType entity,
            ConfigMap metadata)
    {
        // Only destinationId may be null, since it is used only in the debug log line.
        if (model == null || entity == null || metadata == null)
        {
            throw new IllegalArgumentException(
                    "Invalid method call: model, entity, and metadata must not be null.");
        }

        for (Property property : entity.getAssociationProperties())
        {
            // Skip properties with non-data types. That is, skip non-entity property values.
            if (!property.getType().getLeafType().isPersistentEntity())
                continue;
            // Only data and source properties carry a cardinality, and the casts below rely on
            // this check passing first.
            if (!property.isData() && !property.isSource())
                continue;

            String propertyName = property.getName();
            // Add one-to-one and one-to-many configuration elements, if appropriate, to the
            // metadata element
            String destinationName = getAssociationDestinationName(model, property);

            // The buffer only mirrors the map for the debug log; callers see only what goes into
            // the metadata map.
            StringBuffer association = new StringBuffer();
            ConfigMap associationMap = new ConfigMap();

            // The cardinality text becomes the metadata key, for example "one-to-many", and isData
            // picks the cast that matches the property's kind.
            String cardinality = property.isData() ? ((DataProperty) property)
                    .getAssociationCardinality().toString() : ((SourceProperty) property)
                    .getAssociationCardinality().toString();
            // <one-to-one property="XXX" destination="fmese.Y" />
            // <one-to-many property="XXX" destination="fmese.Y" />
            // <many-to-one property="XXX" destination="fmese.Y" />
            // <many-to-many property="XXX" destination="fmese.Y" />
            association.append('<').append(cardinality);
            // The map is attached before it is filled, so the metadata holds the same object the
            // following lines populate; several associations with one cardinality add several
            // entries under that key.
            metadata.addProperty(cardinality, associationMap);
            association.append(" property=\"").
                                append(propertyName).append("\" destination=\"").
                                append(destinationName).append('"');
            associationMap.addProperty("property", propertyName);
            associationMap.addProperty("destination", destinationName);


            // Mark the association as read-only if it is mapped by another property
            if (property.isData() && ((DataProperty) property).getMappedByProperty() != null)
            {
                // Only a data property with a mapped-by property is read-only; source properties
                // never get this attribute.
                association.append(" read-only=\"true\"");
                associationMap.addProperty("read-only", "true");
            }

            String lazy = AnnotationsUtil.getAnnotation(property, "DMS", "lazy");
            // Lazy is the one attribute written even without an annotation; load-on-demand,
            // page-size and paged-updates are left out when absent.
            if (lazy == null)
            {
                // Lazy is true by default
                association.append(" lazy=\"true\"");
                associationMap.addProperty("lazy", "true");
            }
            else
            {
                association.append(" lazy=\"").append(lazy).append('"');
                associationMap.addProperty("lazy", lazy);
            }

            String loadOnDemand =
                    AnnotationsUtil.getAnnotation(property, "DMS", "load-on-demand");
            if (loadOnDemand != null)
            {
                association.append(" load-on-demand=\"")
                        .append(loadOnDemand)
                        .append('"');
                associationMap.addProperty("load-on-demand", loadOnDemand);
            }

            String pageSize = AnnotationsUtil.getAnnotation(property, "DMS", "page-size");
            if (pageSize != null)
            {
                association.append(" page-size=\"").append(pageSize).append('"');
                associationMap.addProperty("page-size", pageSize);
            }

            String pagedUpdates =
                    AnnotationsUtil.getAnnotation(property, "DMS", "paged-updates");
            if (pagedUpdates != null)
            {
                association.append(" paged-updates=\"").append(pagedUpdates).append('"');
                associationMap.addProperty("paged-updates", pagedUpdates);
            }
            association.append(" />");

            if (Log.isDebug())
            {
                Log.getLogger("Model.Configuration").debug("Adding association to destination, " + destinationId + ": "
                        + association.toString());
            }
        }

        // Only entities get dependency entries; a view passed in gets associations but no
        // dependencies.
        if (entity.isEntity()) {
            addViewDependencies(model, (Entity)entity, metadata);
        }   
    }

    /**
     * Write a metadata "dependency" property for any views that depend on this entity.
     * Views depend on this entity if they do not have complete write-back.
     */
    private static void addViewDependencies(Model model, Entity entity, ConfigMap metadata)
    {
        // List the server-managed views that depend on this type in the metadata.

        ServerAnnotationValidator serverAnnotationValidator = (ServerAnnotationValidator) model.getAnnotationValidator("SERVER_SIDE_ANNOTATION_VALIDATOR");
        Collection<View> dependentViews = EntityHelper.getDependentViews(model, entity);
        for (View view : dependentViews)
        {
            // A view is listed only when the server validator exists and reports it as managed, so
            // without that validator no dependency entries are written.
            if (serverAnnotationValidator != null && serverAnnotationValidator.isLCDSManaged(view))
            {
                String destinationName = GenerationUtils.getDataManagementDestinationName(model, view);

                // Each dependent view adds another entry under the same "dependency" key.
                metadata.addProperty("dependency", destinationName);
            }
        }
    }

    /**
     * Get the destination name associated with the type of the given property.
     *
     * @param model    The model
     * @param property The property that is of a model entity type
     */
    private static String getAssociationDestinationName(Model model, Property property)
    {
        // The cast holds because addAssociations admits only properties whose leaf type is a
        // persistent entity.
        Entity entity = (Entity) property.getType().getLeafType();
        return GenerationUtils.getDataManagementDestinationName(model, entity);
    }

}
