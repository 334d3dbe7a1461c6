package fiber.data.assemblers;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.entity.CriteriaFilter;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Filter;
import fiber.core.api.term.Term;
import fiber.core.api.type.MethodType;
import fiber.core.impl.BuildContextImpl;
import fiber.core.util.AnnotationsUtil;
import fiber.data.FiberException;
import fiber.data.services.ModelValidationException;
import fiber.gen.filter.FilterService;
import fiber.gen.filter.FilterServiceFactory;
import fiber.runtime.entity.EntityUtility;
import fiber.runtime.entity.EntityUtilityFactory;
import fiber.runtime.entity.TermEvaluator;

import flex.data.PropertySpecifier;
import flex.data.UpdateCollectionChanges;
import flex.data.assemblers.AbstractAssembler;
import flex.data.assemblers.HibernateAssembler;
import flex.data.assemblers.HibernateManager;
import flex.data.config.AssociationSetting;
import flex.messaging.FlexContext;
import flex.messaging.config.ConfigMap;
import flex.messaging.log.Log;
import flex.messaging.log.Logger;
import flex.messaging.util.ClassUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.hibernate.LazyInitializationException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * A Delegation based Assembler for Fiber. By default the underlying delegate that it
 * uses is the HibernateAnnotationsAssembler.
 *
 * This class exposes the Assembler API to the DMS framework, validating items
 * against the model and translating model filters into hql queries for the delegate.
 *
 */
public class FiberAssembler extends AbstractAssembler implements DataModelAssembler, EntityAssembler
{    

    public static final String AdobePatentID_B932 = "AdobePatentID=\"B932\"";

    public static final String AdobePatentID_B1055 = "AdobePatentID=\"B1055\"";

    protected AbstractAssembler delegate;
    
	/**
	 * The service destination init property that specifies the initialization
	 * class for the delegate assembler.
	 */
	public static final String DELEGATE_ASSEMBLER_CLASS = "delegate-assembler-class";
	
	/**
	 * A default fill filter to use if none is specified.
	 */
	public static final String DEFAULT_FILL_FILTER = "getAll";
    
	/**
	 * The default delegate assembler is the HibernateAnnotationsAssembler.
	 */
	public static final String DEFAULT_DELEGATE_ASSEMBLER_CLASS =
        "flex.data.assemblers.HibernateAnnotationsAssembler";
	
	/**
	 * The fill query name under which hql queries are passed to the delegate.
	 */
	private static final String HQL_QUERY_NAME = "flex:hql";
	
    /**
     * The Entity that this assembler works with.
     */
    protected Entity entity;
    
    /**
     * The Model that the entity belongs to.
     */
    protected Model model;

    /**
     * Used to create entity utilities for use by this assembler.
     */
    protected EntityUtilityFactory entityUtilityFactory;
    
    /**
     * The currently active build context.
     */
    protected BuildContext buildContext;
        
    protected Logger log;
    
    protected FilterServiceFactory filterFactory;
    protected FilterService filterService;
    
    protected boolean casesensitive = true;
   
    // ----------------------------------------------------------
    //
    // Constructor
    //
    // ----------------------------------------------------------

    /**
     * Constructs a <tt>FiberAssembler</tt> instance.
     * <b>See:</b> {@link AbstractAssembler#AbstractAssembler()}
     */
    public FiberAssembler()
    {
    	super();
    }

    // ----------------------------------------------------------
    //
    // Overridden methods
    //
    // ----------------------------------------------------------

    /**
     * Configures the assembler for use by the current managed DataService
     * via DataDestination.
     *
     * @param id The id of the default destination this DataService is managing.
     * @param properties Properties specific to this assembler.
     */
    public void initialize(String id, ConfigMap properties)
    {
        super.initialize(id, properties);
        
        log = Log.getLogger("Service.Data.Fiber");

    	// The delegate class name comes from the destination properties and defaults to
    	// HibernateAnnotationsAssembler. It is loaded through the message broker's class loader
    	// when a broker exists, otherwise through the thread's context class loader.
    	String typeName = properties.getPropertyAsString(
                DELEGATE_ASSEMBLER_CLASS, DEFAULT_DELEGATE_ASSEMBLER_CLASS);
        Class<?> delegateClass = ClassUtil.createClass(typeName, 
        		(FlexContext.getMessageBroker() == null) ? Thread.currentThread().getContextClassLoader() :
        			FlexContext.getMessageBroker().getClassLoader());
        delegate = (AbstractAssembler)ClassUtil.createDefaultInstance(
        		delegateClass, null);
        
        // The delegate is initialized with the same destination id and properties as this
        // assembler.
        delegate.initialize(id, properties);
        
        // Defaults to true. It only affects how LIKE terms are matched when refreshFill evaluates
        // criteria in memory. It does not affect the generated hql.
        casesensitive = properties.getPropertyAsBoolean("LikeOperatorCaseSensitive", casesensitive);
    } 
    
    public void setFilterService(FilterService filterService)
    {
    	this.filterService = filterService;
    }
    
    public FilterService getFilterService()
    {
    	return filterService;
    }

    /**
     * Creates an item.
     *
     * @param item The item to create.
     */
    public void createItem(Object item)
    {
        // Validation runs before delegation, so an invalid item throws ModelValidationException
        // and never reaches the delegate.
        validateCreateItem(item);
        delegate.createItem(item);
    }
    
    public void validateCreateItem(Object item)
    throws ModelValidationException
    {
    	// entityUtilityFactory is created only in start(), so validation requires a started
    	// assembler.
    	EntityUtility util = entityUtilityFactory.getEntityUtility(entity);
    	HashSet<String> violators = new HashSet<String>();
    	// Names of offending properties are collected into violators and reported in message
    	// 50500.
    	boolean valid = util.validateBeforeCreate(item, violators, false);
    	if (!valid)
    	{
    		ModelValidationException e = new ModelValidationException();
    		e.setMessage(50500,
    				new Object[]{entity.getName(), violators.toString()});
    		throw e;
    	}
    }

    /**
     * Updates an item with an optional list of changed properties.
     *
     * @param newVersion The new version of the item.
     * @param previousVersion The old version of the item.
     * @param updatedProperties An array of properties to be updated.
     */
    public void updateItem(Object newVersion, Object previousVersion, List updatedProperties)
    {
        validateUpdateItem(newVersion, previousVersion, updatedProperties);
    	delegate.updateItem(newVersion, previousVersion, updatedProperties);
    }

    public void validateUpdateItem(Object newVersion, Object previousVersion, List updatedProperties)
    throws ModelValidationException
    {
    	EntityUtility util = entityUtilityFactory.getEntityUtility(entity);
    	HashSet<String> violators = new HashSet<String>();
    	boolean valid;
    	// When updatedProperties is present, only the rules touching those properties are checked.
    	// When it is null, the whole item is validated.
    	if (updatedProperties != null)
    	{
    		valid = util.validateRelevantToProperties(newVersion, updatedProperties, violators, false);
    	}
    	else
    	{
    		valid = util.validate(newVersion, violators, false);
    	}
    	
    	if (!valid)
    	{
    		ModelValidationException e = new ModelValidationException();
    		e.setMessage(50501,
                    new Object[]{entity.getName(), violators.toString()});
    		throw e;
    	}
    }

    /**
     * Deletes an item.
     *
     * @param previousVersion The old version of the item.
     */
    public void deleteItem(Object previousVersion)
    {
        validateDeleteItem(previousVersion);
        delegate.deleteItem(previousVersion);
    }

    public void validateDeleteItem(Object previousVersion)
    throws ModelValidationException
    {
    	// There are no autogenerated checks that need to be made here.
        return;
    }

    /**
     * Executes a fill method with the specified parameters and returns
     * a subset of the properties on the items returned.
     * <p>
     * If the fill method paramaters are empty the "getAll" filter is used
     * to fetch the result. If a single parameter is present it should be
     * a Map of parameter names to values. If multiple paramaters are needed
     * then the arguments should be wrapped in a List object.
     * <p>
     * This function is delegating to the delegate assembler.
     *
     * @param fillParameters Filter name and arguments.
     * @param ps The PropertySpecifier to apply to the items returned.
     * @param startIndex The index of the first item to include.
     * @param numItems The maximum number of items to include.
     * @return A Collection of items.
     */
    public Collection fill(List fillParameters, PropertySpecifier ps,
        int startIndex, int numItems)
    {
    	// Every fill is rewritten into the three-element form flex:hql, query string, arguments
    	// before the delegate sees it.
    	return delegate.fill(updateFillParameters(fillParameters, false), 
        		ps, startIndex, numItems);
    }

    /**
     * Fill all non-paged collections
     */
    public Collection fill(List fillParameters, PropertySpecifier ps)
    {
        return delegate.fill(updateFillParameters(fillParameters, false), ps);
    }

    /**
     * Returns the first item in the fill from the specified fill arguments applying the optional PropertySpecifier (ps).
     */
    public Object findItem(List parameters, PropertySpecifier ps)
    {
        return delegate.findItem(updateFillParameters(parameters, false), ps);
    }

    /**
     * Retrieves an item with the given identity.
     *
     * @param identity The identity of the item to retrieve.
     * @return The item with the given identity.
     */
    public Object getItem(Map identity)
    {
    	return delegate.getItem(identity);
    }

    /**
     * Retrieves an item with the given identity and applies the optional
     * property specifier before returning the item.
     */
    public Object getItem(Map identity, PropertySpecifier ps)
    {
    	return delegate.getItem(identity, ps);
    }

    /**
     * Retrieves a list of items with the given identity list.
     *
     * @param identityList The identities of the items to retrieve.
     * @return The items with the given identity property values.
     */
    public List getItems(List identityList)
    {
    	return delegate.getItems(identityList);
    }

    /**
     * Returns the size of the fill for the specified fill parameters.
     *
     * @param countParameters Filter name and arguments.
     * @return The size of the result set, or -1 if dynamic sizing is enabled.
     */
    public int count(List countParameters)
    {
    	// When dynamic-sizing is "true" in any letter case, -1 is returned without running the
    	// count query.
    	String dynamicSizing = AnnotationsUtil.getAnnotation(entity, "DMS",
    			"dynamic-sizing");
    	if (dynamicSizing != null && "true".equalsIgnoreCase(dynamicSizing))
    		return -1;
        return delegate.count(updateFillParameters(countParameters, true));
    }

    /**
     * Returns true if the database should be contacted to fill in 
     * the contents of a page if the page is not in the fill cache.
     *
     * @param fillParameters Assembler specific fill parameters used to call fill().
     * @return true if the page should be filled from the database, false otherwise.
     */
    public boolean useFillPage(List fillParameters)
    {
    	String namedQuery;
        // An empty or null parameter list means the getAll filter. The first parameter is cast to
        // String without the check that getQueryName makes.
        if (fillParameters != null && !fillParameters.isEmpty())
            namedQuery = (String)fillParameters.get(0);
        else
            namedQuery = DEFAULT_FILL_FILTER;
        
        Filter filter = entity.getFilter(namedQuery);

        String pageQueriesFromDatabase = AnnotationsUtil.getAnnotation(filter, 
        	"DMS", "page-queries-from-database");
        
        // With no annotation, pages are filled from the database by default.
        if (pageQueriesFromDatabase == null)
        	return true;
        
    	return "true".equalsIgnoreCase(pageQueriesFromDatabase);
    }
    
    /**
     * Refreshes the fill if the fill results change based on changes to the entity.
     * 
     * @return 0 if no refresh is required, 1 if the whole fill needs to be refreshed,
     * 2 if the item needs to be added to the fill and 3 if the item must be removed
     * from the current fill
     */
    public int refreshFill(List fillParameters, Object item, boolean isCreate, Object prevItem,
    	List updatedProperties)
    {
    	try
    	{
	    	// Throws BadFillArgumentsException when the first fill parameter is not a String.
	    	String filterName = getQueryName(fillParameters);
	    	
	    	Filter filter = entity.getFilter(filterName);
			// Only criteria-based filters can be evaluated in memory. Anything else is left to the
			// delegate's refresh logic.
			if (filter == null || !filter.isCriteriaBased())
			{
				return delegate.refreshFill(fillParameters, item, isCreate, 
						prevItem, updatedProperties);
			}
			
			// If it is not a create event, then check if anything that may affect
			// the fill was modified. If not return immediatelly with no need to refresh.
			if (!isCreate && !filterService.dependsOnProperties(filterName, updatedProperties))
				return 0;
			
			CriteriaFilter cf = (CriteriaFilter)filter;
			// A fill counts as ordered as soon as it has one order term. Ordered fills need a full
			// refresh whenever position may change.
			boolean orderedFill = (cf.getOrderTerms() != null && cf.getOrderTerms().size() > 0); 		
			
			// Defaults: the changed item is assumed to match unless the criteria evaluates to
			// Boolean false. The previous version is assumed not to match. A null or non-Boolean
			// result keeps the default.
			boolean changedItemInFill = true;
			boolean prevItemInFill = false; 

			Term criteria = cf.getCriteriaTerm();
		
			if (criteria == null)
			{
				changedItemInFill = true; // There is no criteria, so all entities are always going to be in the filter.
				if (!isCreate) // If it is a create, the prevItemInFill flag is already false.
					prevItemInFill = true; // There is no criteria, so all entities are always going to be in the filter.
			}
			else
			{
				// The filter arguments from the fill parameters are bound by name, so the criteria
				// sees the same values the query used.
				Map<String,Object> paramMap = getFilterParameterMap(fillParameters, filter);
				TermEvaluator tev = new TermEvaluator();
				tev.setCaseSensitive(this.casesensitive);
				Object result = tev.evaluate(item, criteria, paramMap);
				if (result != null && (result instanceof Boolean))
					changedItemInFill = ((Boolean) result).booleanValue();
				
				if (!isCreate && prevItem != null) // If it is a create, the prevItemInFill flag is already false.
				{
					Object prevResult = tev.evaluate(prevItem, criteria, paramMap);
					if (prevResult != null && (prevResult instanceof Boolean))
						prevItemInFill = ((Boolean) prevResult).booleanValue();
				}
			} 
			
			// Worked outcomes. An ordered fill where the item matched before and after, and no
			// order property changed, gives 0. An unordered fill where the item newly matches
			// gives 2. An item that no longer matches gives 3.
			if (changedItemInFill)
			{
				if (orderedFill)
				{
					// If it was not in prior to the update, refresh the whole fill.
					if (!prevItemInFill)
						return 1;
					
					// If the order of the fill may be affected. Check if the ordering properties were modified.
					if (filterService.orderDependsOnProperties(filterName, updatedProperties))
						return 1;
					
					return 0;
				}
				
				// Unordered fills.
				if (prevItemInFill)
					return 0;
				
				// Not in filter.
				return 2;
			}
			else // If (!changedItemInFill) 
			{
				// 3 is returned whenever the changed item fails the criteria, even on a create or
				// when the previous version did not match either.
				return 3; 
			}
    	} 
    	catch (LazyInitializationException ex)
    	{
    		// If a lazily loaded property cannot be read during evaluation, the only safe answer
    		// is to refresh the whole fill.
    		return 1;
    	}

    }

    /**
     * Adds an item with the given identity to the fill at the given position.
     * @param fillParameters The fill parameters identifying the fill.
     * @param index The position in the fill.
     * @param identity The identity of the item.
     */
    public void addItemToFill(List fillParameters, int index, Map identity)
    {
    	delegate.addItemToFill(fillParameters, index, identity);
    }


    /**
     * Removes an item with the given identity from the fill at the given position.
     * @param fillParameters The fill parameters identifying the fill.
     * @param index The position in the fill.
     * @param identity The identity of the item.
     */
    public void removeItemFromFill(List fillParameters, int index, Map identity)
    {
    	delegate.removeItemFromFill(fillParameters, index, identity);
    }

    /**
     * 
     * @param fillParameters Fill parameters.
     * @return True if the fill should be marked to be automatically refreshed 
     * as soon as data push happens even if no one has subscribed to it. This is
     * very useful to auto refresh fill collections when they have new instances
     * that match the filter criteria.
     */
    public boolean autoRefreshFill(List fillParameters)
    {
    	String namedQuery;
        // Same filter lookup and default rule as useFillPage.
        if (fillParameters != null && !fillParameters.isEmpty())
            namedQuery = (String)fillParameters.get(0);
        else
            namedQuery = DEFAULT_FILL_FILTER;
        
        Filter filter = entity.getFilter(namedQuery);
        
        String autoRefreshFill = AnnotationsUtil.getAnnotation(filter, 
    	    	"DMS", "auto-refresh-fill");
        
        // A missing auto-refresh-fill annotation means auto refresh is on.
        if (autoRefreshFill == null)
        	return true;
        
    	return "true".equalsIgnoreCase(autoRefreshFill);
    }
    
    
    /**
     * Updates the contents of the collection valued property of an item.
     *
     * @param identity The identity of the item.
     * @param propertyName The collection property name.
     * @param changes The changes to the contents of the collection.
     */
    @SuppressWarnings("unchecked")
    public void updateCollectionProperty(Map identity, String propertyName,
            UpdateCollectionChanges changes)
    {
    	// Note that deletes in the delegate's and Fiber's number sequences may not be in sync.
    	// So, the delegate is not the one that knows how to handle paged collections of 
    	// this item.
        if (!(delegate instanceof HibernateAssembler))
        {
        	delegate.updateCollectionProperty(identity, propertyName, changes);
        }
        
        // For read-only associations the change stops here. Otherwise the base class records it.
        AssociationSetting assoc = destination.getAssociation(propertyName);
        if (assoc.getReadOnly())
        	return;
        	
    	super.updateCollectionProperty(identity, propertyName, changes);
    }

    /**
     * Retrieves a subset of items for a collection valued property of an item.
     *
     * @param parentIdentity The identity of the parent item.
     * @param propertyName The collection property name.
     * @param startIndex The index of the first item to include.
     * @param numItems The maximum number of items to include.
     * @param ps The PropertySpecifier to apply to the returned items.
     * @return A Collection of items.
     */
    public Collection getPagedCollectionProperty(Map parentIdentity,
            String propertyName, int startIndex, int numItems, PropertySpecifier ps)
    {
    	return delegate.getPagedCollectionProperty(parentIdentity, propertyName,
    			startIndex, numItems, ps);
    }

    /**
     * Returns the size of a collection-valued property of an item.
     *
     * @param parentIdentity The identity of the parent item.
     * @param propertyName The collection property name.
     * @return The size of the collection.
     */
    public int getPagedCollectionSize(Map parentIdentity, String propertyName)
    {
    	return delegate.getPagedCollectionSize(parentIdentity, propertyName);
    }
    
    /**
     * Returns true if started, false if stopped.
     *
     * @return True if started.
     */
    public boolean isStarted()
    {
        // Reports started only when both this assembler and its delegate are started.
        return super.isStarted() &&
         delegate.isStarted();
    }

    /**
     * Starts the service by preparing it for use.
     */
    public void start()
    {
        // start() is idempotent. setEntity and setModel must have been called first, because the
        // entity name and model are used below.
        if (isStarted())
           return;

        log.info("Starting FiberAssembler for entity " + entity.getName());
        // The delegate starts before the filter service exists. Anything the delegate calls back
        // into must not need filterService during its own start.
        delegate.start();
        
        // Each start gets a fresh build context and utility factory, because stop() discards them.
        buildContext = new BuildContextImpl();
        entityUtilityFactory = new EntityUtilityFactory(model, buildContext);
        
        filterFactory = new FilterServiceFactory();
        
        // A filter service injected through setFilterService is kept. One is generated from the
        // model only when none was set.
        if (filterService == null)
        	filterService = filterFactory.newFilterService(model, entity);

        // The base class is started last, so isStarted() turns true only once everything above is
        // in place.
        super.start();
    }

    /**
     * Stops the service.
     */
    public void stop()
    {
        if (delegate != null)
        {
        	delegate.stop();
        }

        if (entityUtilityFactory != null)
        {
            entityUtilityFactory.destroy();
        }
        
        // stop() also clears the model, entity and any injected filter service. They must be set
        // again before a restart.
        buildContext = null;
        entityUtilityFactory = null;
        filterFactory = null;
        filterService = null;
        
        model = null;
        entity = null;
        
        super.stop();
    }

    public void setEntity(Entity e)
    {
    	this.entity = e;
    }
    
    public Entity getEntity() { return this.entity; }

    public void setModel(Model m)
    {
    	this.model = m;
    }
    
    public Model getModel() { return this.model; }
        
    protected String getQueryName(List fillParameters)
    {
    	String queryName;
    	
    	// A null or empty parameter list selects getAll. Otherwise the first element must be the
    	// filter name as a String.
    	if (fillParameters != null && !fillParameters.isEmpty())
        {
        	if (!(fillParameters.get(0) instanceof String))
        	{
        		BadFillArgumentsException e = new BadFillArgumentsException();
                e.setMessage(50505,
                		new Object[]{entity.getName()});
                throw e;
            }
            queryName = (String)fillParameters.get(0);
        }
        else
        {
            queryName = DEFAULT_FILL_FILTER;
        }
    	return queryName;
    }
    
    protected Query getQueryForFillParameters(List fillParameters,
    	String additionalConstraint, Session session)
    {
        String namedQuery = getQueryName(fillParameters);
        
    	String hql = filterService.getQueryString(namedQuery);
        if (additionalConstraint != null)
        {
            // The getAll query gets the constraint appended with WHERE and other filters with
            // "and". This relies on getAll having no WHERE clause and every other filter query
            // having one.
            if (DEFAULT_FILL_FILTER.equals(namedQuery))
            {
                hql += " WHERE " + additionalConstraint;
            }
            else if (hql != null)
            {
                hql += " and " + additionalConstraint;
            }
        }
        
        Query query = session.createQuery(hql);
        
        // Arguments after the filter name are bound positionally by
        // HibernateAssembler.setQueryParameters. That requires a Hibernate delegate, otherwise a
        // RuntimeException is thrown.
        if (fillParameters != null && fillParameters.size() > 1)
        {
        	if (!(delegate instanceof HibernateAssembler))
        	{
        		throw new RuntimeException("Fiber needs a HibernateAssembler."); 
        	}
        
        	HibernateAssembler hibernateAssembler = (HibernateAssembler)delegate;

        	hibernateAssembler.setQueryParameters(query, 
                    fillParameters.subList(1, fillParameters.size()));
        }
        
        return query;
    }
    
    /**
     * A session obtained here has to be handed back through releaseHibernateSession, which closes
     * it through the same HibernateManager.
     */
    protected Session getHibernateSession()
    {
    	if (!(delegate instanceof HibernateAssembler))
    	{
    		throw new RuntimeException("Fiber needs a HibernateAssembler."); 
    	}
        HibernateAssembler hibernateAssembler = (HibernateAssembler)delegate;

        // Get a Session from the HibernateManager.
        HibernateManager hibernateManager = hibernateAssembler.getHibernateManager();
        return hibernateManager.getSession(false);
    }
    
    protected void releaseHibernateSession(Session session)
    {
    	if (!(delegate instanceof HibernateAssembler))
    	{
    		throw new RuntimeException("Fiber needs a HibernateAssembler."); 
    	}
        HibernateAssembler hibernateAssembler = (HibernateAssembler)delegate;

        // Close the Session through the HibernateManager.
        HibernateManager hibernateManager = hibernateAssembler.getHibernateManager();
        hibernateManager.closeSession(session, false);
    }
    
    /**
     * Builds the name-to-value map that refreshFill evaluates the criteria against. Example:
     * filter signature (name, age) with fill parameters byName, [Bob, 30] gives {name=Bob,
     * age=30}.
     */
    protected Map<String,Object> getFilterParameterMap(List fillParameters, 
    		Filter filter)
    {
    	Map<String,Object> paramMap = new HashMap<String,Object>();
    	
    	// fillParameters must not be null here. A list holding only the filter name yields an
    	// empty map.
    	if (fillParameters.size() < 2)
    		return paramMap;
    	
    	Object param = fillParameters.get(1);

        if (param instanceof Map)
            return (Map)param; // We are done. We just return the map.

        if (param instanceof Object[])
            param = Arrays.asList((Object[])param);

        if (param instanceof List)
        {
        	List paramList = (List)param;
        	MethodType method = filter.getSignature();
        	int i = 0;
        	Collection<String> names = method.getParameterNames();
        	// The list must hold at least as many values as the signature has names. Extra values
        	// are ignored.
        	for (String name : names)
        	{
        		paramMap.put(name, paramList.get(i++));
        	}
        	return paramMap;
        }

        // A single scalar argument is mapped positionally from index 1 onward by
        // convertParamsToMap. A null argument yields an empty map.
        if (param != null)
        {
            MethodType method = filter.getSignature();
            return convertParamsToMap("refreshFill", fillParameters, method);
        }
        return paramMap;
    }

    // ----------------------------------------------------------
    //
    // Protected Methods
    //
    // ----------------------------------------------------------
    
    /**
     * Converts the fill arguments into the parameters used by the delegate
     * assembler: the hql query name, the (count) query string of the filter
     * and the validated filter arguments.
     * 
     * @param fillParameters The fill arguments given to the generated fill
     * proxy methods used to invoke the fiber generated queries.
     * @param isCount True to use the count query of the filter.
     * @return Parameters to be used by the delegate assembler.
     */
    protected List updateFillParameters(List fillParameters, boolean isCount)
    {
        // The result always has three elements: flex:hql, the (count) query string, and the
        // validated arguments. Example: byAge, 30 with signature (age) becomes flex:hql, the byAge
        // hql, {age=30}.
        String namedQuery = getQueryName(fillParameters);
        String query;
        if (isCount)
        	query = filterService.getCountQueryString(namedQuery);
        else
        	query = filterService.getQueryString(namedQuery);
        
        if (Log.isDebug())
            log.debug("FiberAssembler: query '" + namedQuery + "' -> hql=" + query);

        Object nextParam;
        
        // With no arguments an empty map is used, so a filter that declares parameters fails
        // validateMapParam with message 50502.
        if (fillParameters != null && fillParameters.size() > 1)
        	nextParam = fillParameters.get(1);
        else
        	nextParam = new HashMap();
        	
        Filter filter = entity.getFilter(namedQuery);
        MethodType method = filter.getSignature();
        // nextParam is a Map.
        if (nextParam instanceof Map)
        {
            validateMapParam(namedQuery, (Map)nextParam, method);
        }
        // nextParam is an array.
        else if (nextParam instanceof Object[])
        {
            validateListParam(namedQuery, Arrays.asList((Object[])nextParam),
            		method);
        }
        // nextParam is a List.
        else if (nextParam instanceof List)
        {
            validateListParam(namedQuery, (List)nextParam, method);
        }
        // a single param.
        else if (method.getArity() > 0)
        {
            if (nextParam == null)
            {
    			BadFillArgumentsException e = new BadFillArgumentsException();
    			e.setMessage(50506,
    					new Object[]{namedQuery, method.getParameterNames().toString()});
                throw e;
            }
            else
            {
                nextParam = convertParamsToMap(namedQuery, fillParameters,
                		method);
            }
        }
        // No parameters.
        else if (nextParam != null)
        {
            // verify that there's '?' in the query
            if (!query.contains("?"))
            {
        		BadFillArgumentsException e = new BadFillArgumentsException();
        		e.setMessage(50505,
        				new Object[]{entity.getName()});
                throw e;
            }
            
            // nextParam is a regular param or unsupported thing (Byte, etc.)
            // in this case we can create a list.
            // skip first argument (namedQuery).
            ArrayList<Object> args = new ArrayList<Object>(fillParameters.size() - 1);
            for (int i=1; i < fillParameters.size(); i++)
            	args.add(fillParameters.get(i));
            
            nextParam = args;
        }

        List<Object> updatedParameters = new ArrayList<Object>(3);
        updatedParameters.add(HQL_QUERY_NAME);
        updatedParameters.add(query);
        updatedParameters.add(nextParam);

        return updatedParameters;
    }
    
    /**
     * Parameter names are matched to fill parameters starting at index 1. Example: signature (a,
     * b) with fill parameters f, 1 reaches b when i equals the size, 2, and reports 1 supplied of
     * 2 expected.
     */
    protected Map<String,Object> convertParamsToMap(String namedQuery, 
    	List fillParameters, MethodType method)
    {
    	HashMap<String,Object> paramMap = new HashMap<String,Object>();
        
    	int i = 1;
    	for (String key : method.getParameterNames())
        {
            if (i == fillParameters.size())
            {
                BadFillArgumentsException e = new BadFillArgumentsException();
                e.setMessage(50503, 
                		new Object[]{Integer.valueOf(i - 1), namedQuery, Integer.valueOf(method.getArity())});
                throw e;
            }
            
            Object value = fillParameters.get(i);
            paramMap.put(key, value);
            i++;
        }
    	return paramMap;
    }
    
    protected void validateListParam(String namedQuery, List parameterList,
    		MethodType method)
    {        
    	int size = parameterList.size();
    	int numArgs = method.getArity();
        
        // A filter without declared parameters accepts a list of any size. Otherwise the size must
        // match the arity exactly.
        if (numArgs > 0 && numArgs != size)
        {
            BadFillArgumentsException e = new BadFillArgumentsException();
            e.setMessage(50503, 
            		new Object[]{Integer.valueOf(size), namedQuery, Integer.valueOf(numArgs)});
            throw e;
        }
    }
    
    protected void validateMapParam(String namedQuery, Map mapParam,
    		MethodType method)
    {
    	Collection<String> paramNames = method.getParameterNames();
        for (String name : paramNames)
        {
        	// Every declared name must be a key. Extra keys are allowed, and a key mapped to null
        	// counts as present.
        	if (!mapParam.containsKey(name))
            {
                BadFillArgumentsException e = new BadFillArgumentsException();
                e.setMessage(50502, 
                		new Object[]{name, namedQuery, paramNames.toString()});
                throw e;
            }
        }
    }
    
    public static class BadFillArgumentsException extends FiberException
    {
        static final long serialVersionUID = 1;
    }
}
