package fiber.data.services;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.entity.Constraint;
import fiber.core.api.entity.CriteriaFilter;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.IdProperty;
import fiber.core.api.entity.Inline;
import fiber.core.api.entity.Method;
import fiber.core.api.entity.PassthroughFilter;
import fiber.core.api.entity.Variant;
import fiber.core.api.entity.VariantCase;
import fiber.core.api.entity.VariantDefault;
import fiber.core.api.entity.VersionProperty;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.api.style.LocalizeableStyleMessage;
import fiber.core.api.style.Mask;
import fiber.core.api.style.Style;
import fiber.core.api.style.Validation;
import fiber.core.impl.AbstractAnnotationValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Traverse the entire model and check all the relevant annotations for their
 * correctness.
 */
public class ServerSideAnnotationValidator extends AbstractAnnotationValidator
{
    public static final String ID = "SERVER_SIDE_ANNOTATION_VALIDATOR";

    public String getId() {
        return ID;
    }
    
    /**
     * Keep track of the calling and visited chain
     */
    public Collection<String> visitedChain =
        new ArrayList<String>();

    private boolean markVisited(String str)
    {
        // Every call appends and nothing here clears the list, so it keeps growing across visits.
        // This method always returns true, so every visit method that returns its result reports
        // success.
        visitedChain.add(str);
        return true;
    }

    /**
     * Setup any state.
     * @return Indication of success or failure.
     */
    public boolean preProcess(){
        return markVisited("pre");
    }

    /**
     * Cleanup state.
     * @return Indication of success or failure.
     */
    public boolean postProcess(){
        return markVisited("post");
    }

    /**
     * Called by the domain validator when a model is visited in the tree.
     * @param model The model visited in the tree.
     * @return Indication of success or failure.
     */
    public boolean visitModel(Model model)
    {
    	// Entities without the LCDS server type are dropped from the collection returned by
    	// getEntities before the visit is recorded.
    	removeNonLCDSEntities(model.getEntities());
        return markVisited("Entity " + model.getName());
    }
    
    // ---------- Begin Entity Validation Check Utility Methods ----------
    public static final String ANNOT_SERVER_PROPS = "ServerProperties";
    /**
     * These repeat the values in AnnotationsConstants, which this class does not implement. Both
     * sets must stay equal so that this check and the filter read the same annotation.
     */
    public static final String ANNOT_SERVER_TYPE = "ServerType";
    public static final String ANNOT_SERVER_LCDS = "LCDS";

    private boolean checkNonLCDS(Entity entity) {
    	/** Any LCDS annotated entity cannot have any association with an entity
    	 *  that is not annotated with LCDS
    	 */    	
    	Collection<Entity> associatedEntities = entity.getAssociatedEntities(true,false);
    	if ( associatedEntities.size() > 0 ) {
    		StringBuffer badEntityNames = new StringBuffer(); 
    		for (Entity e : associatedEntities) {
    			// The constant-first comparison also counts an associated entity with no server
    			// type annotation as non-LCDS.
    			if (!ANNOT_SERVER_LCDS.equals(e.getAnnotationItem(ANNOT_SERVER_PROPS, ANNOT_SERVER_TYPE))) {
    				// Entity that is not annotated with LCDS server type.
    				badEntityNames.append(e.getName()).append(' ');
    			} 
    		}
    		// Only whether any name was collected decides the result; the names themselves are not
    		// reported. An entity with no associations passes.
    		if ( badEntityNames.length() > 0 ) {
            	return false;
            }
    	}
		return true;
	}

	private boolean checkNonPersistent(Entity entity) {
		/**
		 * LCDS annotated entity cannot have any association with entity
		 * that is not persistent
		 */
        Collection<Entity> aggregatedEntities = entity.getAggregatedEntities(true);
        // Any aggregated entity at all fails the check; only an empty collection passes.
        if ( aggregatedEntities.size() > 0 ) {
        	return false;
        }
        return true;
	}

	private boolean checkNoOpaqueTypes(Entity entity) {
		Collection<DataProperty> dataProps = entity.getDataProperties();
		for (DataProperty prop : dataProps) {
			// Only the leaf type's expression is compared, exactly and case-sensitively, and the
			// first opaque property ends the scan.
			String s = prop.getType().getLeafType().getExpression();
			if ("opaque".equals(s)){
				return false;
			}
		}
		return true;
	}

	private void logError(String message) {
		BuildContext bc = getBuildContext();
		bc.error(message);
	}

	private void logInformation(String message) {
		BuildContext bc = getBuildContext();
		bc.info(message);
 	}
	// ---------- End Entity Validation Check Utility Methods ----------

    /**
     * Called by the domain validator when an entity is visited in the tree.
     * @param entity The entity visited in the tree.
     * @return Indication of success or failure.
     */
    public boolean visitEntity(Entity entity)
    {
        // The checks run in this order, and the first failure logs one error and returns, so later
        // checks are skipped for that entity. An entity that is neither persistent nor
        // non-persistent passes without any check.
        if (entity.isPersistentEntity()) {
        	if (!checkNonPersistent(entity)) {
        		String msg = "visit entity checkNonPersistent";
        		logError(msg);
        		return false;
        	}
        	if (!checkNonLCDS(entity)) {
        		String msg = "visit entity checkNonLCDS";
        		logError(msg);
        		return false;
        	}
        	if (!checkNoOpaqueTypes(entity)) {
        		String msg = "The entity '{" + entity.getName() + "}' has a property of type opaque, which is not supported";
        		logError(msg);
        		return false;
        	}
            
        } else if (entity.isNonPersistentEntity()) {
        	// A non-persistent entity fails only when it carries the LCDS server type; without
        	// that annotation it passes.
        	String serverType = entity.getAnnotationItem(ANNOT_SERVER_PROPS, ANNOT_SERVER_TYPE);
        	if (ANNOT_SERVER_LCDS.equals(serverType)) {
        		// non Persistent entity is annotated LCDS
        		String msg = "The entity '{" + entity.getName() + "}' can not be managed by Data Services as it is not a persistent entity";
        		logError(msg);
        		return false;
        	}
        }
        return true;
    }

    /**
     * Called by the domain validator when an inline is visited in the tree.
     * @param inline The inline visited in the tree.
     * @return Indication of success or failure.
     */
    public boolean visitInline(Inline inline) {
        return markVisited("Inline " + inline.getEntityName());
    }

    /**
     * Called by the domain validator when an id property is visited in the tree.
     * @param idProperty The id property visited in the tree.
     * @return Indication of success or failure.
     */
    public boolean visitIdProperty(IdProperty idProperty) {
        return markVisited("IdProperty " + idProperty.getName());
    }

    /**
     * Called by the domain validator when a version property is visited in the
     * tree.
     * @param versionProperty The version property visited in the tree.
     * @return Indication of success or failure.
     */
    public boolean visitVersionProperty(VersionProperty versionProperty) {
        return markVisited("VersionProperty " + versionProperty.getName());
    }

    /**
     * Called by the domain validator when a data property is visited in the
     * tree.
     * @param dataProperty The data property visited in the tree.
     * @return Indication of success or failure.
     */
    public boolean visitDataProperty(DataProperty dataProperty) {
        return markVisited("DataProperty " + dataProperty.getName());
    }

    /**
     * Called by the domain validator when a derived property is visited in the
     * tree.
     * @param derivedProperty The derived property visited in the tree.
     * @return Indication of success or failure.
     */
    public boolean visitDerivedProperty(DerivedProperty derivedProperty) {
        return markVisited("DerivedProperty " + derivedProperty.getName());
    }

    /**
     * Called by the domain validator when a constraint is visited in the tree.
     * @param constraint The constraint visited in the tree.
     * @return Indication of success or failure.
     */
    public boolean visitConstraint(Constraint constraint) {
        return markVisited("Constraint " + constraint.getName());
    }

    /**
     * Called by the domain validator when a method is visited in the tree.
     * @param method The method visited in the tree.
     * @return Indication of success or failure.
     */
    public boolean visitMethod(Method method) {
        return markVisited("Method " + method.getName());
    }

    /**
     * Called by the domain validator when a criteria filter is called in the
     * tree.
     * @param criteriaFilter The criteria filter visited in the tree.
     * @return Indication of success or failure.
     */
    public boolean visitCriteriaFilter(CriteriaFilter criteriaFilter) {
        return markVisited("CriteriaFilter " + criteriaFilter.getName());
    }

    /**
     * Called by the domain validator when a passthrough filter is visited in the
     * tree.
     * @param passthroughFilter The passthrough filter visited in the tree.
     * @return Indication of success or failure.
     */
    public boolean visitPassthroughFilter(PassthroughFilter passthroughFilter) {
        return markVisited("PassthroughFilter " + passthroughFilter.getName());
    }

    /**
     * Called by the domain validator when a variant is visited in the tree.
     * @param variant The variant visited in the tree.
     * @return Indication of success or failure.
     */
    public boolean visitVariant(Variant variant) {
        return markVisited("Variant " + variant.getSelectorExpression());
    }

    /**
     * Called by the domain validator when a variant case is visited in the tree.
     * @param variantCase The variant case visited in the tree.
     * @return Indication of success or failure.
     */
    public boolean visitVariantCase(VariantCase variantCase) {
        return markVisited("VariantCase " + variantCase.getName());
    }

    /**
     * Called by the domain validator when a variant default is visited in the tree.
     * @param variantDefault The variant default visited in the tree.
     * @return Indication of success or failure.
     */
    public boolean visitVariantDefault(VariantDefault variantDefault) {
        // No name is appended, so every variant default records the same entry.
        return markVisited("VariantDefault");
    }

    /**
     * Called by the domain validator when a service is visited in the tree.
     * @param service The service visited in the tree.
     * @return Indication of success or failure.
     */
    public boolean visitService(Service service) {
        return markVisited("Service " + service.getName());
    }

    /**
     * Called by the domain validator when a function is visited in the tree.
     * @param function The function visited in the tree.
     * @return Indication of success or failure.
     */
    public boolean visitFunction(Function function) {
        return markVisited("Function " + function.getName());
    }

    /** Called by the domain validator when a style is visited in the tree.
     * @param style The style visited in the tree.
     * @return Indication of success or failure.
     */
	public boolean visitStyle(Style style) {
		// A style without a name is recorded as "(inline)".
		return markVisited("Style " + (style.getName() != null ? style.getName() : "(inline)"));
	}
	
	/** Called by the domain validator when a message is visited in the tree.
	 * @param message The message to be called in the tree.
	 * @return Indication of success or failure.
	 */
	public boolean visitLocalizeableStyleMessage(LocalizeableStyleMessage message) {
		return markVisited("Message " + message.getName());
	}

	/** Called by the domain validator when a validation is visited in the tree.
	 * @param validation The validation to be called in the tree.
	 * @return Indication of success or failure.
	 */
	public boolean visitValidation(Validation validation) {
		return markVisited("Validation " + validation.getName());
	}

	/** Called by the domain validator when a mask is visited in the tree.
	 * @param mask The mask visited in the tree.
	 * @return Indication of success or failure.
	 */
	public boolean visitMask(Mask mask) {
		return markVisited("Mask " + mask.getMaskType());
	}
	
	/** 
	 * This method removes all the entities in the collection that are not annotated 
	 * to be backed by LCDS
	 */
    public void removeNonLCDSEntities(Collection<Entity> c) {

		// Removal goes through the iterator because removing from the collection directly inside
		// this loop would break the iteration. The collection passed in is changed in place, so
		// the caller sees only the entities that remain.
		Iterator<Entity> entityIterator = c.iterator();
		while (entityIterator.hasNext()) {
			Entity entity = entityIterator.next();
			
			String serverType = entity.getAnnotationItem(
					ANNOT_SERVER_PROPS,
					ANNOT_SERVER_TYPE);
			// The constant-first equals treats a missing annotation (null) as non-LCDS, so
			// unannotated entities are removed too. One information line is logged for each
			// removed entity.
			if (!ANNOT_SERVER_LCDS.equals(serverType)) {
				entityIterator.remove();
				logInformation("Remove any entity in the collection that is not annotated to be backed by LCDS.");
			}
		}
	}

}
