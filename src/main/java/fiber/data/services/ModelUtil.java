package fiber.data.services;

import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.core.api.term.Term;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.Reference;
import fiber.core.api.term.ref.SourceReference;
import fiber.core.api.type.StructuredType;
import fiber.core.api.view.Source;
import fiber.core.api.view.SourceIdProperty;
import fiber.core.api.view.SourceProperty;
import fiber.core.api.view.View;
import fiber.core.util.StringUtils;
import fiber.gen.util.GenerationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModelUtil
{

    /**
     * Given a collection of structured types obtained from a model, removes (in place) every type that is not
     * deployed to a standard LCDS destination: non-persistent entities, types whose ServerType is not LCDS,
     * types flagged with CustomDestinationFlag and types using a custom deployment handler.
     *
     * @param structuredTypes (Collection<StructuredType>)
     * @return the same collection, filtered
     */
    public static Collection<StructuredType> removeNonLCDSEntities(Collection<StructuredType> structuredTypes)
    {
        // Removes from the caller's collection through the iterator, so the collection must
        // support Iterator.remove.
        Iterator<StructuredType> entityIterator = structuredTypes.iterator();
        while (entityIterator.hasNext())
        {
            StructuredType type = entityIterator.next();
            if (type.isNonPersistentEntity())
            {
                entityIterator.remove();
            }
            else
            {
                String serverType = type.getAnnotationItem("ServerProperties", "ServerType");
                // A missing ServerType yields null, which fails this check and removes the type.
                if (!"LCDS".equals(serverType))
                {
                    // Must have LCDS as the ServerType in the annotation
                    entityIterator.remove();
                }
                else
                {
                    String customDest = type.getAnnotationItem("ServerProperties", "CustomDestinationFlag");
                    // parseBoolean is true only for "true" in any case, so a null or other value
                    // keeps the type.
                    if (Boolean.parseBoolean(customDest))
                    {
                        // Must not have the annotation of "CustomDestinationFlag" set to true
                        entityIterator.remove();
                    }
                    else if (isCustomDeploymentHandler(type))
                    {
                        // Another type of custom deployment
                        entityIterator.remove();
                    }
                }
            }
        }
        return structuredTypes;
    }

    private static boolean isCustomDeploymentHandler(StructuredType entity)
    {
        String deploymentHandler = entity.getAnnotationItem("ServerProperties", "DeploymentHandler");
        // A handler that is absent, empty or "default" in any case counts as the standard handler.
        if (StringUtils.isEmpty(deploymentHandler) || deploymentHandler.equalsIgnoreCase("default"))
        {
            // Should not be custom deployment handler
            return false;
        }

        return true;
    }
    
    /**
     * Given a collection of structured types, filter out all views in the collection.
     *
     * @param structuredTypes (Collection<StructuredType>)
     * @return Collection<Entity> containing only the entities
     */
    public static Collection<Entity> filterOutViews(Collection<StructuredType> structuredTypes)
    {
        Collection<Entity> justEntities = new ArrayList<Entity>();
        for (StructuredType type : structuredTypes)
        {
            if (type.isEntity())
            {
                justEntities.add((Entity) type);
            }
        }
        return justEntities;
    }
    
    /**
     * When an entity is introspected, checks whether its registered data destination specifies an item class
     * and returns that class name. Otherwise the generated entity class name is returned.
     *
     * @param dataDestinationRegistry (HashMap<String, DataDestinationDeploymentInfo>)
     */
    public static String getEntityClassName(Model model, StructuredType type, HashMap<String, DataDestinationDeploymentInfo> dataDestinationRegistry) {
    	// Falls back to the generated class name when the entity is not introspected, its
    	// destination is not registered, or the destination has no item class.
    	if (GenerationUtils.isIntrospectedEntity(type)) {
    		String introspectedDestinationName = GenerationUtils.getIntrospectedDestinationName(type);
    		DataDestinationDeploymentInfo dataDestinationDeploymentInfo = dataDestinationRegistry.get(introspectedDestinationName);
    		if (dataDestinationDeploymentInfo != null) {
    			Class itemClass = dataDestinationDeploymentInfo.getDataDestination().getItemClass();
    			// check to see if the destination specifies an existing custom class
    			if (itemClass != null) {
    				return itemClass.getName();
    			}
    		}
    	}
    	
		return GenerationUtils.getEntityClassName(model, type);    	
    }
    
    /**
     * Returns null, not an empty list, when the model has no introspected LCDS entities.
     */
    public static List<String> getIntrospectedEntityClassNames(Model model, HashMap<String, DataDestinationDeploymentInfo> dataDestinationRegistry) {
    	List<String> classNames = null;

    	Collection<StructuredType> originalCollection = ModelUtil.removeNonLCDSEntities(model.getStructuredTypes());
    	
    	// check to see if we have introspected entities
    	ArrayList<StructuredType> collection = new ArrayList<StructuredType>();
    	// The types are copied so that whatever removeIntrospectedEntities does to its argument
    	// leaves originalCollection unchanged.
    	collection.addAll(originalCollection);
		Collection<StructuredType> introspectedEntities = GenerationUtils.removeIntrospectedEntities(collection);
		if (introspectedEntities != null && introspectedEntities.size() > 0) {
    		classNames = new ArrayList<String>();
    		for (StructuredType introspectedEntity : introspectedEntities) {
    			classNames.add(getEntityClassName(model, introspectedEntity, dataDestinationRegistry));
    		}
    	}
    	return classNames;
    }
        
    /**
     * Given a model containing one or more entities, compute a structure containing model level dependency information for
     * deployment of entities across different data destinations with zero or more dependencies.
     *
     * @param model (Model)
     * @return ModelDependencyInfo
     */
    public static ModelDependencyInfo analyzeModelDependency(Model model)
    {
        // only entities deployed to standard LCDS destinations are considered
		Collection<StructuredType> structuredTypes = ModelUtil.removeNonLCDSEntities(model.getStructuredTypes());

		ModelDependencyInfo modelDependencyInfo = new ModelDependencyInfo(model.getName());
		for (StructuredType entity : structuredTypes)
		{
	        // An introspected entity depends on an existing destination, while any other entity
	        // owns the destination generated for it.
	        if (GenerationUtils.isIntrospectedEntity(entity)) {
	            modelDependencyInfo.addDependentDestinationName(GenerationUtils.getIntrospectedDestinationName(entity));
	        } else {
	            modelDependencyInfo.addOwningDestinationName(GenerationUtils.getDataManagementDestinationName(model, entity));
	        }
		}
		return modelDependencyInfo;
    }
    
    /**
     * Orders models so each comes after every model named by its dependency info. Scheduled models
     * are removed from modelSet, so the caller's set ends up holding only those never scheduled,
     * such as models in a dependency cycle or depending on an absent model. These are left out of
     * the returned list.
     */
    public static List<Model> scheduleModelDeploymentByDependency(Set<Model> modelSet) {
   	
    	// Dependency info is computed once per model before scheduling, keyed by model name, so
    	// two models with the same name share one entry.
    	final HashMap<String, ModelDependencyInfo> modelDependencyMap = new HashMap<String, ModelDependencyInfo>();
		for (Model model : modelSet) {
			ModelDependencyInfo modelDependencyInfo = ModelUtil.analyzeModelDependency(model);
			modelDependencyMap.put(model.getName(), modelDependencyInfo);
		}
		
    	List<Model> modelSchedulingSequence = new ArrayList<Model>();
		Set<String> scheduledModelNames = new HashSet<String>();
		boolean tryAnotherPass = true;
		// Each pass schedules every model whose dependencies are already scheduled. The loop stops
		// after a pass that schedules nothing, so it always ends.
		while (tryAnotherPass && modelSet.size() > 0) {
			tryAnotherPass = false;
			Iterator<Model> iterator = modelSet.iterator();
			while (iterator.hasNext()) {
				Model model = iterator.next();
	        	ModelDependencyInfo modelDependencyInfo = modelDependencyMap.get(model.getName());
	        	// we need to make sure until all data services it depends on have been scheduled before
	        	// it can be scheduled for deployment
	        	boolean canScheduleThisOne = true;
	        	for (String dependentModelName : modelDependencyInfo.getDependentModelNames()) {
	            	if (scheduledModelNames.contains(dependentModelName) == false) {
	            		canScheduleThisOne = false;
	            		break;
	            	}
	        	}
	        	if (canScheduleThisOne) {
	        		tryAnotherPass = true;
	        		iterator.remove();
	        		modelSchedulingSequence.add(model);
	        		scheduledModelNames.add(model.getName());
	        	}
			}
		}
		
		return modelSchedulingSequence;
    }

    /**
     * Maps each id property name of the view to the property name of the entity it refers to.
     * Returns null if an id property is not backed by a property reference.
     *
     * @param view (View)
     * @return Map<String, String>
     */
    public static Map<String, String> getIdMapForView(View view) {
    	// A view with no id properties gives an empty map, not null.
    	Map<String, String> idMap = new HashMap<String, String>();
    	for (SourceIdProperty viewId : view.getIdProperties()) {
    		// Any failure in this chain, such as a cast error, discards the whole map rather than
    		// returning a partial one.
    		try {
				String entityId = ((PropertyReference) ((Reference) viewId.getSourceTerm()).getResolved()).getPropertyName();
				idMap.put(viewId.getName(), entityId);
			} catch (Exception e) {
				// not a propertyReference somehow, done.
				return null;
			}
    	}
    	return idMap;
    }

    /**
     * Given a view in the model, return its single persistent root entity.
     * Returns null if the view has no such root or more than one.
     *
     * @param view (View)
     * @return Entity
     */
    public static Entity getSingleRootEntity(View view) {
        Entity singleRootEntity = null;

        // find the root entity

        for (Source src : view.getSources()) {
            // Sources that are not roots, or whose type is not a persistent entity, are ignored.
            // This leaves null when no source qualifies.
            if (src.isRoot() && src.getType().isPersistentEntity()) {
                if (singleRootEntity != null) {
                    // multiple roots - return null
                    return null;
                }
                singleRootEntity = (Entity) src.getType();
            }
        }

        return singleRootEntity;
    }

    /**
     * Returns the resolved property reference only when its base is a source whose type equals
     * rootEntity. A null rootEntity, or any other term shape, gives null.
     */
    public static PropertyReference getExistingRootAssociation(Entity rootEntity, SourceProperty property) {
        if (rootEntity == null) {
            return null;
        }

        Term srcTerm = property.getSourceTerm();
        if (srcTerm instanceof Reference) {
            Reference srcRef = ((Reference) srcTerm).getResolved();
            if (srcRef instanceof PropertyReference) {
                PropertyReference propRef = (PropertyReference) srcRef;

                Term base = propRef.getBaseTerm();
                if (base instanceof SourceReference) {
                    if (((SourceReference) base).getSource().getType().equals(rootEntity)) {
                        return propRef;
                    }
                }
            }
        }
        return null;
    }

}
