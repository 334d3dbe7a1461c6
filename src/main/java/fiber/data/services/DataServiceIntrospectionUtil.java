/*
 * Copies an introspected entity or view, and the structured types it reaches, from a source model
 * into a destination model. The public entry point starts a recursive walk from the type itself,
 * its associated entities and, for a view, its persistent-entity sources. The walk adds a rebuilt
 * copy of each type not already present and collects the style names its properties use. Each copy
 * keeps the original's children and annotations, and gets server annotations pointing at the
 * source model's destination. The collected styles are copied last.
 */
package fiber.data.services;

import fiber.core.api.DefinitionFactory;
import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Filter;
import fiber.core.api.entity.Method;
import fiber.core.api.entity.Property;
import fiber.core.api.style.Style;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.StructuredTypeChild;
import fiber.core.api.type.Type;
import fiber.core.api.view.Source;
import fiber.core.api.view.View;
import fiber.core.impl.DefinitionFactoryImpl;
import fiber.core.impl.LocationImpl;
import fiber.gen.util.GenerationUtils;
import fiber.tools.annotations.DataSourceAnnotationsUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataServiceIntrospectionUtil
{
    /**
     * Add the info of the introspected type to the given destination model.
     *
     * @param destinationModel The model where the type info will be added.
     * @param originalModel    The original source model of the introspected type.
     * @param type             The original definition of the introspected type.
     */
    public static void addIntrospectedTypeToModel(
        Model destinationModel,
        Model originalModel,
        StructuredType type)
    {
        // This set is shared by every addStructuredType call, so each style is gathered once and
        // added after all the types.
        Set<String> styleNames = new HashSet<String>();
        addStructuredType(originalModel, type, destinationModel, styleNames);

        // A null result is tolerated; each associated entity goes through the same walk.
        Collection<Entity> types = type.getAssociatedEntities(true, true);
        if (types != null)
        {
            for (Entity entity : types)
            {
                addStructuredType(originalModel, entity, destinationModel, styleNames);
            }
        }

        // Check if there are any local entities in the destination from where we introspected.
        if (type.isView())
        {
            // A view's persistent-entity sources are added as well; sources of any other type are
            // left out.
            for (Source source : ((View) type).getSources())
            {
                if (source.getType().isPersistentEntity())
                {
                    addStructuredType(
                        originalModel, (Entity) source.getType(), destinationModel, styleNames);
                }
            }
        }

        // A collected name with no matching style in the source model is skipped.
        for (String styleName : styleNames)
        {
            Style style = originalModel.getStyle(styleName);
            if (style != null)
            {
                destinationModel.addStyle(style);
            }
        }
    }

    private static void addStructuredType(
        Model originalModel,
        StructuredType type,
        Model model,
        Set<String> styleNames)
    {
        // Checking by name ends the recursion: a type already in the destination, including one
        // added earlier in this walk, is neither copied nor walked again.
        if (model.getStructuredType(type.getName()) == null)
        {
            // The copy is added before its dependencies are walked, so a type that refers back to
            // one in progress finds it present at the check above.
            model.addStructuredType(getTypeByIntrospection(originalModel, type));
            for (Property property : type.getProperties())
            {
                Style style = property.getStyle();
                if (style != null)
                {
                    String styleName = style.getName();
                    // Blank or whitespace-only style names are not collected.
                    if (styleName != null && !styleName.trim().equals(""))
                        styleNames.add(style.getName());
                }
            }
            // A filter can also add a dependency
            for (Filter filter : type.getFilters())
            {
                // Only filter parameters whose type is an entity are followed.
                for (Type paramType : filter.getSignature().getParameterTypes())
                {
                    if (paramType.isEntity())
                        addStructuredType(originalModel, (Entity) paramType, model, styleNames);
                }
            }
            // Methods can add dependencies from parameters and the return type
            for (Method method : type.getMethods())
            {
                Type returnType = method.getSignature().getReturnType();
                // A null or non-structured return type is ignored.
                if (returnType != null && returnType.isStructuredType())
                    addStructuredType(
                        originalModel, (StructuredType) returnType, model, styleNames);
                for (Type paramType : method.getSignature().getParameterTypes())
                {
                    // Unlike filter parameters, method parameters of any structured type are
                    // followed, views included.
                    if (paramType.isStructuredType())
                    {
                        addStructuredType(
                            originalModel, (StructuredType) paramType, model, styleNames);
                    }
                }
            }
        }
    }

    private static StructuredType getTypeByIntrospection(
        Model originalModel, StructuredType originalType)
    {
        DefinitionFactory definitionFactory = new DefinitionFactoryImpl();
        StructuredType clone;
        if (originalType.isEntity())
        {
            // An entity keeps its name and persistent flag; any other type is treated as a view
            // and keeps its order expression.
            clone = definitionFactory.newEntity(new LocationImpl(""), originalType.getName(), originalType.isPersistentEntity());
        }
        else
        {
            clone = definitionFactory.newView(new LocationImpl(""), originalType.getName(), ((View) originalType).getOrderExpression());
        }


        // A null child list leaves the copy without children.
        List<StructuredTypeChild> childList = originalType.getTypeChildren();
        if (childList != null)
        {
            for (StructuredTypeChild typeChild : childList)
            {
                clone.addChild(typeChild);
            }
        }

        Map<String, Map<String, String>> annotationGroups = originalType.getAnnotationGroups();
        if (annotationGroups != null)
        {
            Set<Map.Entry<String, Map<String, String>>> annotationGroupsEntrySet = annotationGroups.entrySet();
            for (Map.Entry<String, Map<String, String>> annotationGroupsEntry : annotationGroupsEntrySet)
            {
                for (Map.Entry<String, String> entry : annotationGroupsEntry.getValue().entrySet())
                {
                    // Every annotation item is copied group by group, so the server annotations
                    // set below overwrite what was copied.
                    clone.setAnnotationItem(annotationGroupsEntry.getKey(), entry.getKey(), entry.getValue());
                }
            }
        }

        // A non-empty server type on the original becomes LCDS; an absent or empty one stays as
        // copied.
        String originalServerType = originalType.getAnnotationItem("ServerProperties", "ServerType");
        if (originalServerType != null && !originalServerType.equals(""))
        {
            clone.setAnnotationItem("ServerProperties", "ServerType", "LCDS");
        }

        DataSourceAnnotationsUtil.addDataSourceAnnotationToType(originalModel, originalType, clone);

        // Set destination and remote class - Destination is the same for all types, but remote class is not.
        String destinationName = originalModel.getName() + "." + originalType.getName();
        // Example: model Sales and type Order give destination Sales.Order, which is also the
        // default remote class.
        String remoteClassName = destinationName;

        // By default the remote class is the destination name; it changes only when
        // server generated entities are explicitly disabled.

        String useServerGeneratedEntities = originalType.getAnnotationItem("DMS", "ServerGeneratedEntities");
        // if no server generation found at the type level, check model
        if( useServerGeneratedEntities==null )
            useServerGeneratedEntities = originalModel.getAnnotationItem("DMS", "ServerGeneratedEntities");
        
        // The type's DMS ServerGeneratedEntities flag takes precedence over the model's. Any value
        // other than "true" (for example "false") switches the remote class to the entity class
        // name; if neither level sets the flag, the default is kept.
        if (useServerGeneratedEntities != null && !Boolean.parseBoolean(useServerGeneratedEntities))
        {
            // use imported entities
            remoteClassName = GenerationUtils.getEntityClassName(originalModel, originalType);
        }

        clone.setAnnotationItem("ServerProperties", "Destination", destinationName);
        clone.setAnnotationItem("ServerProperties", "RemoteClass", remoteClassName);
        // The VisualModeler group is dropped from the copy only.
        clone.removeAnnotationGroup("VisualModeler");

        return clone;
    }

}
