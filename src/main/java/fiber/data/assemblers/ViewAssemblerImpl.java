/*
 * Serves a data-management destination whose items are instances of a model view, and runs the
 * view's filter queries through Hibernate. Fill, count and getItem each open a session from the
 * lazily looked-up HibernateManager. Each commits on success, rolls back and rethrows on a runtime
 * exception, and always closes the session. Fill arguments pass through extractQueryParams, which
 * resolves the filter name, its query text and a named or positional parameter set that
 * setQueryParameters then binds. Each loaded item is completed with its requested to-many source
 * associations, fetched from the matching root-entity item. Model and view must be set before
 * start.
 */
package fiber.data.assemblers;

import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Filter;
import fiber.core.api.entity.Property;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.type.MethodType;
import fiber.core.api.view.SourceProperty;
import fiber.core.api.view.View;
import fiber.data.services.ModelUtil;
import fiber.gen.filter.FilterService;
import fiber.gen.filter.FilterServiceFactory;
import fiber.gen.util.EntityHelper;
import fiber.gen.util.GenerationUtils;
import fiber.gen.util.PrimitiveIdInfoBean;

import flex.data.DataDestination;
import flex.data.DataService;
import flex.data.ItemIdentity;
import flex.data.PropertySpecifier;
import flex.data.assemblers.AbstractAssembler;
import flex.data.assemblers.HibernateAssembler;
import flex.data.assemblers.HibernateManager;
import flex.messaging.config.ConfigMap;
import flex.messaging.log.Log;
import flex.messaging.util.ClassUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.TypeHelper;
import org.hibernate.impl.TypeLocatorImpl;
import org.hibernate.type.ObjectType;
import org.hibernate.type.Type;
import org.hibernate.type.TypeResolver;

public class ViewAssemblerImpl extends AbstractAssembler
                               implements ViewAssembler
{
    protected Model model;

    protected View view;

    /**
     * Root entity of the view, derived from the view in start. The association fetch maps view
     * items back to items of this entity.
     */
    protected Entity singleRootEntity = null;
    
    /**
     * Maps each view identity property name to the root entity's identity property name. It is
     * built on first use from the view and keeps its value for the life of the instance; stop does
     * not clear it.
     */
    private Map<String, String> idMap = null;

    private String hibernateManagerName;
    
    /**
     * Resolved lazily from hibernateManagerName by getHibernateManager. Fill, count and getItem
     * read this field only after that call has set it.
     */
    protected HibernateManager hibernateManager;

    /**
     * Resolves Hibernate basic types by class name for list-valued query parameters; created in
     * start.
     */
    protected TypeHelper hibernateTypeHelper;

    protected FilterService filterService;

    protected DataDestination dataDestination;
    
    protected flex.messaging.log.Logger log;

    /**
     * Filter name used when a fill or count gets no arguments.
     */
    public static final String DEFAULT_FILL_FILTER = "getAll";

    public void setModel(Model model)
    {
        this.model = model;
    }

    public Model getModel()
    {
        return model;
    }

    public void setView(View view)
    {
        this.view = view;
    }

    public View getView()
    {
        return view;
    }

    public void setHibernateManagerName(String hibernateManagerName)
    {
        this.hibernateManagerName = hibernateManagerName;
    }
    
    public void setFilterService(FilterService service)
    {
        filterService = service;
    }

    public FilterService getFilterService()
    {
        return filterService;
    }

    /**
     * Returns at once when already started, so the derived state is not rebuilt. The root entity
     * and filter service come from view and model, so setModel and setView must be called first. A
     * service set through setFilterService is kept rather than replaced.
     */
    public void start()
    {
        if (isStarted())
        {
            return;
        }
        hibernateTypeHelper = new TypeLocatorImpl(new TypeResolver());
        singleRootEntity = ModelUtil.getSingleRootEntity(view);
        if (filterService == null)
        {
            filterService = new FilterServiceFactory().newFilterService(model, view);
        }
        super.start();
    }

    /**
     * Clears the filter service, model and view, so a later start needs them set again. The
     * manager, type helper and id map keep their values.
     */
    public void stop()
    {
        filterService = null;
        model = null;
        view = null;
        super.stop();
    }

    public void initialize(String id, ConfigMap properties)
    {
        super.initialize(id, properties);
        log = Log.getLogger("Service.Data.Fiber");
        // Destination named by this assembler's id. It builds the identities of view items and, in
        // getItem, supplies the item class.
        dataDestination = DataDestination.getDataDestination(destinationId);
    }

    private HibernateManager getHibernateManager()
    {
        if (hibernateManager == null)
            hibernateManager = HibernateAssembler.getHibernateManager(hibernateManagerName);
        return hibernateManager;
    }

    /**
     * Unpaged fill: -1 for both start index and count disables paging in the paged overload.
     */
    public Collection fill(List fillParameters, PropertySpecifier ps)
    {
    	return fill( fillParameters, ps, -1, -1);
    }

    /**
     * Runs the filter's query in its own session and returns every row, or numItems rows from
     * startIndex on. Requested to-many associations are fetched in the same session before the
     * commit, so their loads share the transaction. A filter without a query string ends in
     * UnsupportedOperationException.
     */
    public Collection fill( List fillParameters, PropertySpecifier ps, int startIndex, int numItems )
    {
        QueryParamsBean params = extractQueryParams(fillParameters, false);
        if (params.jpqlQuery != null)
        {
            Session session = getHibernateManager().getSession(false);
            if (Log.isDebug())
                log.debug("ViewAssembler: query '" + params.filterName + "' -> jpql=" + params.jpqlQuery);
            try
            {
                Query query = session.createQuery(params.jpqlQuery);
                setQueryParameters(query, params);
                // Only -1 means unpaged; any other start index also applies numItems as the
                // maximum row count.
                if ( startIndex != -1 )
                {
                	query.setFirstResult( startIndex );
                	query.setMaxResults( numItems );
                }
                Collection result = query.list();
                for (SourceProperty assoc : determineRequestedToManyAssociations(ps))
                {
                    fetchExistingSourceAssociationForCollection(result, assoc);
                }
                hibernateManager.commitSession(session, false);
                return result;
            }
            catch (RuntimeException e)
            {
                hibernateManager.rollbackSession(session, false);
                throw e;
            }
            finally
            {
                hibernateManager.closeSession(session, false);
            }
        }
        throw new UnsupportedOperationException(this.getClass().getName() +
                                                " cannot execute fill with arguments: " + fillParameters);
    }

    /**
     * Keeps the collection properties of the view that are source properties, whose leaf type is a
     * persistent entity, and that the specifier includes. The cast to SourceProperty relies on
     * isSource being true.
     */
    private Collection<SourceProperty> determineRequestedToManyAssociations(PropertySpecifier ps)
    {
        Collection<SourceProperty> associations = new ArrayList<SourceProperty>();
        for (Property prop : view.getCollectionProperties())
        {
            if (prop.isSource())
            {
                if (prop.getType().getLeafType().isPersistentEntity())
                {
                    if (ps.includeProperty(prop.getName()))
                    {
                        associations.add((SourceProperty) prop);
                    }
                }
            }
        }
        return associations;
    }
    
    protected void fetchExistingSourceAssociationForCollection(Collection parents, SourceProperty property)
    {
        for (Object item : parents)
        {
        	fetchExistingSourceAssociationForItem(item, property);
        }
    }
    
    /**
     * The item's view identity is translated to the root identity. The root item is then loaded
     * through the root entity's destination, with a specifier that includes just the association.
     * Its value is stored on the view item under the view property's name. When the view property
     * maps to no root association, the item is left unchanged.
     */
    protected void fetchExistingSourceAssociationForItem(Object item, SourceProperty property)
    {
    	PropertyReference propRef = ModelUtil.getExistingRootAssociation(singleRootEntity, property);
        if (propRef != null)
        {
            DataDestination rootEntityDestination = DataDestination.getDataDestination(GenerationUtils.getDataManagementDestinationName(model, singleRootEntity));
            PropertySpecifier ps =
            PropertySpecifier.getPropertySpecifier(rootEntityDestination,
                                                   Arrays.asList(propRef.getPropertyName()),
                                                   false);
            ItemIdentity viewId = ItemIdentity.getIdentityFor(item, dataDestination);
            Map rootIdMap = mapViewIdentityToRootId(viewId);
            Object rootItemWithAssoc = rootEntityDestination.getItemFromAdapter(rootIdMap, ps);
            Object propValue = DataService.getPropertyOnClientObject(rootItemWithAssoc, propRef.getPropertyName());
            DataService.setPropertyOnClientObject(item, property.getName(), propValue);
        }
    }

    /**
     * Rebuilds the identity under the root entity's names: with an id map {orderId → id}, a view
     * identity {orderId: 7} becomes {id: 7}.
     */
    private Map mapViewIdentityToRootId(ItemIdentity viewId)
    {
        Map<String, String> viewMap = getIdMap();
        Map<String, Object> rootMap = new HashMap<String, Object>();
        for (Map.Entry<String, String> viewMapEntry : viewMap.entrySet())
        {
            rootMap.put(viewMapEntry.getValue(), viewId.get(viewMapEntry.getKey()));
        }
        return rootMap;
    }

    private Map<String, String> getIdMap()
    {
        if (idMap == null)
        {
            idMap = ModelUtil.getIdMapForView(view);
        }
        return idMap;
    }

    /**
     * Paging is requested for every fill, whatever the arguments.
     */
    public boolean useFillPage(List fillParameters)
    {
        return true;
    }

    /**
     * Binds parameters as fill does, but runs the filter's count query. A failed count returns -1,
     * and so does a count above Integer.MAX_VALUE: 3000000000 yields -1 rather than an overflowed
     * int.
     */
    public int count(List countParameters)
    {
        QueryParamsBean params = extractQueryParams(countParameters, true);
        if (params.jpqlQuery != null)
        {
            Session session = getHibernateManager().getSession(false);
            if (Log.isDebug())
                log.debug("ViewAssembler: count query '" + params.filterName + "' -> jpql=" + params.jpqlQuery);
            try
            {
                Query query = session.createQuery(params.jpqlQuery);
                setQueryParameters(query, params);
                Long result = -1L;
                // A failing count query yields -1 instead of an exception.
                try
                {
                    result = (Long) query.uniqueResult();
                }
                catch (Exception e)
                {
                    if (Log.isWarn())
                        log.warn("ViewAssembler: count query '" + params.filterName +
                                 "' failed. Switching to dynamic-sizing. Original exception: " + e.getMessage());
                }
                hibernateManager.commitSession(session, false);
                return result > Integer.MAX_VALUE ? -1 : result.intValue();
            }
            catch (RuntimeException e)
            {
                hibernateManager.rollbackSession(session, false);
                throw e;
            }
            finally
            {
                hibernateManager.closeSession(session, false);
            }
        }
        throw new UnsupportedOperationException(this.getClass().getName() +
                                                " cannot execute fill with arguments: " + countParameters);
    }

    public int refreshFill(List fillParameters, Object item,
                           boolean isCreate, Object prevItem,
                           List changes, String destination)
    {
        return 1;
    }

    /**
     * Index 0 of the fill arguments is the filter name and the rest are its values. Index 1
     * decides the form: a Map must hold every declared parameter name, and an array or List is
     * checked against the arity. A single value for a filter with parameters is spread over the
     * parameter names, so ["byName", "Bob"] for a filter with parameter name gives {name: "Bob"}.
     * With fewer than two arguments an empty map is used, which passes only for a filter without
     * declared parameters.
     */
    public QueryParamsBean extractQueryParams( List fillArgs, boolean count )
    {
        QueryParamsBean paramsBean = new QueryParamsBean();
        paramsBean.filterName = getQueryName( fillArgs );
        paramsBean.jpqlQuery = count ? filterService.getCountQueryString( paramsBean.filterName ) :
        	filterService.getQueryString( paramsBean.filterName );
        Object nextParam;
        if (fillArgs != null && fillArgs.size() > 1)
            nextParam = fillArgs.get(1);
        else
            nextParam = new HashMap();

        // The named filter's signature supplies the parameter names and arity that every check
        // below uses.
        Filter filter = view.getFilter( paramsBean.filterName );
        MethodType method = filter.getSignature();
        if (nextParam instanceof Map)
        {
            validateMapParam(paramsBean.filterName, (Map) nextParam, method);
        }
        else if (nextParam instanceof Object[])
        {
            validateListParam(paramsBean.filterName, Arrays.asList((Object[]) nextParam), method);
        }
        else if (nextParam instanceof List)
        {
            validateListParam(paramsBean.filterName, (List) nextParam, method);
        }
        // A single plain value or none at all.
        else if (method.getArity() > 0)
        {
            // A null at index 1 for a filter with parameters is rejected; the message names the
            // filter and its parameter names.
            if (nextParam == null)
            {
            	FiberAssembler.BadFillArgumentsException e = new FiberAssembler.BadFillArgumentsException();
                e.setMessage(50506, new Object[]{paramsBean.filterName, method.getParameterNames().toString()});
                throw e;
            }
            nextParam = convertParamsToMap(paramsBean.filterName, fillArgs, method);
        }
        else if (nextParam != null)
        {
            // A value passed to a filter with no declared parameters is accepted only when the
            // query text has a positional marker.
            if (!paramsBean.jpqlQuery.contains("?"))
            {
            	FiberAssembler.BadFillArgumentsException e = new FiberAssembler.BadFillArgumentsException();
                e.setMessage(50505, new Object[]{view.getName()});
                throw e;
            }
            // The query expects positional parameters: collect the remaining fill arguments.
            ArrayList<Object> args = new ArrayList<Object>(fillArgs.size() - 1);
            for (int i = 1; i < fillArgs.size(); i++)
                args.add(fillArgs.get(i));
            nextParam = args;
        }

        // Convert the filter value into named or positional parameter set.
        if (nextParam instanceof Map)
            paramsBean.namedParams = (Map) nextParam;
        else if (nextParam instanceof List)
            paramsBean.positionalParams = (List) nextParam;
        // When index 1 was null and the filter has no parameters, both sets stay null and
        // setQueryParameters binds nothing.
        return paramsBean;
    }
    
    /**
     * Pairs the declared parameter names, in order, with fill arguments from index 1 on, since
     * index 0 is the filter name. Too few arguments throw: a filter with two parameters and
     * arguments ["f", "a"] fails when the second name finds index 2 equal to the size, and 1 given
     * is reported. Arguments beyond the arity are ignored.
     */
    protected Map<String, Object> convertParamsToMap(String namedQuery, List fillParameters, MethodType method)
    {
        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        int i = 1;
        for (String key : method.getParameterNames())
        {
            if (i == fillParameters.size())
            {
                FiberAssembler.BadFillArgumentsException e = new FiberAssembler.BadFillArgumentsException();
                e.setMessage(50503, new Object[] {i - 1, namedQuery, method.getArity()});
                throw e;
            }
            Object value = fillParameters.get(i);
            paramMap.put(key, value);
            i++;
        }
        return paramMap;
    }

    /**
     * A filter of arity 0 accepts a list of any length; otherwise the length must equal the arity.
     */
    protected void validateListParam(String namedQuery, List parameterList, MethodType method)
    {
        int size = parameterList.size();
        int numArgs = method.getArity();
        if (numArgs > 0 && numArgs != size)
        {
            FiberAssembler.BadFillArgumentsException e = new FiberAssembler.BadFillArgumentsException();
            e.setMessage(50503, new Object[] {size, namedQuery, numArgs});
            throw e;
        }
    }

    /**
     * Only the presence of each declared name is checked, so extra keys and null values pass.
     */
    protected void validateMapParam(String namedQuery, Map mapParam, MethodType method)
    {
        Collection<String> paramNames = method.getParameterNames();
        for (String name : paramNames)
        {
            if (!mapParam.containsKey(name))
            {
                FiberAssembler.BadFillArgumentsException e = new FiberAssembler.BadFillArgumentsException();
                e.setMessage(50502, new Object[] {name, namedQuery, paramNames.toString()});
                throw e;
            }
        }
    }

    /**
     * Named parameters are bound when a map is present, otherwise positional ones from index 0.
     * Integer, Long and Date values use the typed setters, with dates bound as timestamps. In the
     * named form, arrays and collections are bound as parameter lists typed by their first
     * element.
     */
    public void setQueryParameters(Query query, QueryParamsBean params)
    {
        if (params.isNamed())
        {
            for (Map.Entry<String, Object> entry : params.namedParams.entrySet())
            {
                String paramName = entry.getKey();
                Object paramValue = entry.getValue();
                if (paramValue instanceof Integer)
                {
                    query.setInteger(paramName, (Integer) paramValue);
                }
                else if (paramValue instanceof Long)
                {
                    query.setLong(paramName, (Long) paramValue);
                }
                else if (paramValue instanceof Object[])
                {
                    Object[] arrParam = (Object[]) paramValue;
                    query.setParameterList(paramName, arrParam, getHibernateType(arrParam));
                }
                else if (paramValue instanceof Collection)
                {
                    Collection collParam = (Collection) paramValue;
                    query.setParameterList(paramName, collParam, getHibernateType(collParam));
                }
                else if (paramValue instanceof Date)
                {
                    query.setTimestamp(paramName, (Date) paramValue);
                }
                else
                {
                    query.setParameter(paramName, paramValue);
                }
            }
        }
        else if (params.positionalParams != null)
        {
            for (int position = 0; position < params.positionalParams.size(); position++)
            {
                Object paramValue = params.positionalParams.get(position);
                if (paramValue instanceof Integer)
                {
                    query.setInteger(position, (Integer) paramValue);
                }
                else if (paramValue instanceof Long)
                {
                    query.setLong(position, (Long) paramValue);
                }
                else if (paramValue instanceof Date)
                {
                    query.setTimestamp(position, (Date) paramValue);
                }
                else
                {
                    query.setParameter(position, paramValue);
                }
            }
        }
    }

    /**
     * The element type comes from the first element only: ["a", "b"] resolves the basic type for
     * java.lang.String. An empty array or a null first element falls back to the object type.
     */
    protected org.hibernate.type.Type getHibernateType(Object[] arr)
    {
        if (arr == null || arr.length == 0)
            return Hibernate.OBJECT;
        Object val = arr[0];
        if (val == null)
            return ObjectType.INSTANCE;
        return hibernateTypeHelper.basic(val.getClass().getName());
    }

    /**
     * A null collection gets the object type; otherwise its elements are typed as an array.
     */
    protected org.hibernate.type.Type getHibernateType(Collection coll)
    {
        return coll == null ? ObjectType.INSTANCE : getHibernateType(coll.toArray());
    }

    public Object getItem(Map identity)
    {
    	return getItem(identity, null);
    }
		
    /**
     * Loads one view item by identity in its own session. Each flattened identity property name
     * serves as both a query parameter name and a key of the identity map. The first row is
     * returned, or null when none match. Associations are fetched only when a specifier is given
     * and an item was found.
     */
    public Object getItem(Map identity, PropertySpecifier ps)
    {
        Session session = getHibernateManager().getSession(false);
        try
        {
            Object item = null;
            Map<String, PrimitiveIdInfoBean> idPropsInfo =
            	EntityHelper.getPrimitiveIdentityPropertiesClosure(view, model, true);

            // Include mode 3 requests only the identity properties.
            if (ps == null || ps.getIncludeMode() != PropertySpecifier.INCLUDE_IDENTITY_ONLY)
            {
                String queryString = filterService.getItemQuery(true);
                if (queryString != null)
                {
                    Query query = session.createQuery(queryString);
                    for (String flattenedIdName : idPropsInfo.keySet())
                    {
                        query.setParameter(flattenedIdName, identity.get(flattenedIdName));
                    }
                    List result = query.list();
                    item = (result != null && result.size() > 0) ? result.get(0) : null;
                }
            }
            else	// no need to query DB as only identity props are requested
            {
                // Builds a default instance of the destination's item class and sets just the
                // identity properties from the given map.
                item = ClassUtil.createDefaultInstance(dataDestination.getItemClass(), 
                		                               dataDestination.getItemClass());
                for (String flattenedIdName : idPropsInfo.keySet())
                {
                    DataService.setPropertyOnClientObject(item, flattenedIdName, identity.get(flattenedIdName));
                }
            }
            
            if (item != null && ps != null)
            {
                for (SourceProperty assoc : determineRequestedToManyAssociations(ps))
                {
                    fetchExistingSourceAssociationForItem(item, assoc);
                }
            }    
            hibernateManager.commitSession(session, false);
            return item;
        }
        catch (RuntimeException e)
        {
            hibernateManager.rollbackSession(session, false);
            throw e;
        }
        finally
        {
            hibernateManager.closeSession(session, false);
        }
    }
    
    /**
     * An empty or null list selects the default filter. A first argument that is not a String is
     * rejected with the view's name.
     */
    protected String getQueryName( List fillParameters )
    {
        Object parameter = null;
        if (fillParameters == null || fillParameters.isEmpty())
            parameter = DEFAULT_FILL_FILTER;
        else
        {
            parameter =  fillParameters.get(0);
            if ( !( parameter instanceof String ) )
            {
                FiberAssembler.BadFillArgumentsException e = new FiberAssembler.BadFillArgumentsException();
                e.setMessage(50505, new Object[]{view.getName()});
                throw e;
            }
        }
        return (String)parameter;
    }

    /**
     * Result of extractQueryParams. At most one of the named or positional sets is filled, and
     * isNamed makes the named form win during binding.
     */
    private static class QueryParamsBean
    {
        private Map<String, Object> namedParams;
        private List<Object> positionalParams;
        private String filterName;
        private String jpqlQuery;

        boolean isNamed()
        {
            return namedParams != null;
        }
    }
}
