/* Stand-in for the outside data-management server (flex.data): written for this project from its callers. */
package flex.data.assemblers;

import flex.data.DataService;
import flex.data.ItemIdentity;
import flex.data.PropertySpecifier;
import flex.messaging.MessageException;
import flex.messaging.config.ConfigMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.IdClass;

import org.hibernate.EntityMode;
import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.cfg.Configuration;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.type.CompositeType;
import org.hibernate.type.Type;

/**
 * Serves a destination's items through Hibernate with annotated classes. It reads the
 * destination's "server" settings: the annotated classes, the item class (hibernate-entity), the
 * Hibernate properties with the configuration name (internal-hibernate-config), an optional
 * Hibernate configuration file and the fill configuration. Fills and counts are hql queries given
 * as ["flex:hql", query, arguments]. The associations of every item it returns are loaded (one
 * level) before its session closes.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class HibernateAnnotationsAssembler extends HibernateAssembler
{
    private static final String HQL_FILL = "flex:hql";
    private static final String CONFIG_NAME = "internal-hibernate-config-name";

    private final List<String> annotatedClassNames = new ArrayList<String>();
    private final Map<String, String> hibernateProperties = new HashMap<String, String>();
    private String hibernateConfigFile;
    private Class<?> itemClass;
    private boolean allowHqlQueries;
    private boolean useQueryCache;
    /** Query text to whether its pages come from the database. */
    private final Map<String, Boolean> pageQueries = new HashMap<String, Boolean>();

    public HibernateAnnotationsAssembler()
    {
        super();
    }

    @Override
    public void initialize(String id, ConfigMap properties)
    {
        super.initialize(id, properties);
        ConfigMap server = properties != null ? properties.getPropertyAsMap("server", null) : null;
        if (server == null)
        {
            throw new MessageException("Destination " + id + " has no server settings for Hibernate.");
        }
        for (Object name : server.getPropertyAsList("annotated-class", Collections.emptyList()))
        {
            annotatedClassNames.add(name.toString().trim());
        }
        String entity = server.getPropertyAsString("hibernate-entity", null);
        itemClass = entity != null ? loadClass(entity.trim()) : destination != null ? destination.getItemClass() : null;
        if (itemClass == null)
        {
            throw new MessageException("Destination " + id + " names no hibernate-entity.");
        }
        String configName = id;
        ConfigMap hibernateConfig = server.getPropertyAsMap("internal-hibernate-config", null);
        if (hibernateConfig != null)
        {
            for (Object key : hibernateConfig.propertyNames())
            {
                String value = hibernateConfig.getPropertyAsString((String) key, null);
                if (CONFIG_NAME.equals(key))
                {
                    configName = value;
                }
                else if (value != null)
                {
                    hibernateProperties.put((String) key, value);
                }
            }
        }
        hibernateConfigFile = server.getPropertyAsString("hibernate-config-file", null);
        ConfigMap fillConfig = server.getPropertyAsMap("fill-configuration", null);
        if (fillConfig != null)
        {
            allowHqlQueries = fillConfig.getPropertyAsBoolean("allow-hql-queries", false);
            useQueryCache = fillConfig.getPropertyAsBoolean("use-query-cache", false);
            for (Object entry : fillConfig.getPropertyAsList("page-queries-from-database", Collections.emptyList()))
            {
                if (entry instanceof ConfigMap)
                {
                    ConfigMap pageQuery = (ConfigMap) entry;
                    pageQueries.put(pageQuery.getPropertyAsString("query", null),
                                    pageQuery.getPropertyAsBoolean("enabled", true));
                }
            }
        }
        useHibernateManager(configName);
    }

    /**
     * The Hibernate properties, the configuration file if any, and the annotated classes; the
     * mappings are bound here so that a mapping error shows when the destination is made.
     */
    @Override
    protected Configuration createConfiguration()
    {
        try
        {
            Configuration configuration = new Configuration();
            if (hibernateConfigFile != null)
            {
                configuration.configure(hibernateConfigFile);
            }
            for (Map.Entry<String, String> property : hibernateProperties.entrySet())
            {
                configuration.setProperty(property.getKey(), property.getValue());
            }
            for (String name : annotatedClassNames)
            {
                configuration.addAnnotatedClass(loadClass(name));
            }
            configuration.buildMappings();
            return configuration;
        }
        catch (RuntimeException e)
        {
            throw new MessageException("Hibernate cannot be configured for destination " + destinationId + ": "
                                       + e.getMessage(), e);
        }
    }

    public Collection fill(List fillParameters, PropertySpecifier ps, int startIndex, int numItems)
    {
        return (Collection) inSession(session ->
        {
            Query query = createQuery(session, fillParameters);
            if (startIndex >= 0 && numItems > 0)
            {
                query.setFirstResult(startIndex);
                query.setMaxResults(numItems);
            }
            return initializeAssociations(session, query.list());
        });
    }

    public Object findItem(List fillParameters, PropertySpecifier ps)
    {
        Collection items = fill(fillParameters, ps, 0, 1);
        return items.isEmpty() ? null : items.iterator().next();
    }

    public int count(List countParameters)
    {
        Object result = inSession(session -> createQuery(session, countParameters).uniqueResult());
        return result != null ? ((Number) result).intValue() : 0;
    }

    public Object getItem(Map identity)
    {
        return getItems(Collections.singletonList(identity)).get(0);
    }

    public List getItems(List identityList)
    {
        return (List) inSession(session ->
        {
            List items = new ArrayList();
            for (Object identity : identityList)
            {
                items.add(session.get(itemClass, toId(session, (Map) identity)));
            }
            return initializeAssociations(session, items);
        });
    }

    /** Saves the item; a generated id is set on it. */
    public void createItem(Object item)
    {
        inSession(session -> session.save(item));
    }

    /** Merges the new version; its version property then holds the stored version. */
    public void updateItem(Object newVersion, Object previousVersion, List changes)
    {
        inSession(session ->
        {
            Object merged = session.merge(newVersion);
            session.flush();
            ClassMetadata metadata = getMetadata(session, merged);
            if (metadata != null && metadata.isVersioned())
            {
                metadata.setPropertyValue(newVersion, metadata.getPropertyNames()[metadata.getVersionProperty()],
                                          metadata.getVersion(merged, EntityMode.POJO), EntityMode.POJO);
            }
            return merged;
        });
    }

    /** Loads the item by its identity and deletes it. */
    public void deleteItem(Object previousVersion)
    {
        inSession(session ->
        {
            ItemIdentity identity = ItemIdentity.getIdentityFor(previousVersion, destination);
            Object item = session.get(itemClass, toId(session, identity));
            if (item == null)
            {
                throw new MessageException("Destination " + destinationId + " has no item " + identity + " to delete.");
            }
            session.delete(item);
            return item;
        });
    }

    /** Whether the fill's query is listed among the page queries from the database, and enabled. */
    public boolean useFillPage(List fillParameters)
    {
        Boolean enabled = fillParameters != null && fillParameters.size() > 1 ? pageQueries.get(fillParameters.get(1)) : null;
        return enabled != null ? enabled : super.useFillPage(fillParameters);
    }

    public Collection getPagedCollectionProperty(Map parentIdentity, String propertyName, int startIndex,
                                                 int numItems, PropertySpecifier ps)
    {
        return (Collection) inSession(session ->
        {
            Object collection = getCollection(session, parentIdentity, propertyName);
            if (collection == null)
            {
                return new ArrayList();
            }
            Query query = session.createFilter(collection, "");
            if (startIndex >= 0 && numItems > 0)
            {
                query.setFirstResult(startIndex);
                query.setMaxResults(numItems);
            }
            return initializeAssociations(session, query.list());
        });
    }

    public int getPagedCollectionSize(Map parentIdentity, String propertyName)
    {
        Object size = inSession(session ->
        {
            Object collection = getCollection(session, parentIdentity, propertyName);
            return collection != null ? session.createFilter(collection, "select count(*)").uniqueResult() : 0;
        });
        return ((Number) size).intValue();
    }

    /** Work done in one session and transaction. */
    private interface Work
    {
        Object run(Session session);
    }

    /**
     * Runs the work in a new session: commits when it succeeds, rolls back and rethrows when it
     * fails, and always closes the session.
     */
    private Object inSession(Work work)
    {
        HibernateManager manager = getHibernateManager();
        if (manager == null)
        {
            throw new MessageException("The assembler of destination " + destinationId + " is stopped.");
        }
        Session session = manager.getSession(false);
        try
        {
            Object result = work.run(session);
            manager.commitSession(session, false);
            return result;
        }
        catch (RuntimeException e)
        {
            try
            {
                manager.rollbackSession(session, false);
            }
            catch (RuntimeException rollbackFailure)
            {
                e.addSuppressed(rollbackFailure);
            }
            throw e;
        }
        finally
        {
            manager.closeSession(session, false);
        }
    }

    private Object getCollection(Session session, Map parentIdentity, String propertyName)
    {
        Object parent = session.get(itemClass, toId(session, parentIdentity));
        if (parent == null)
        {
            throw new MessageException("Destination " + destinationId + " has no item " + parentIdentity + ".");
        }
        return getMetadata(session, parent).getPropertyValue(parent, propertyName, EntityMode.POJO);
    }

    private Query createQuery(Session session, List parameters)
    {
        if (parameters == null || parameters.size() < 2 || !HQL_FILL.equals(parameters.get(0))
            || !(parameters.get(1) instanceof String))
        {
            throw new MessageException("Destination " + destinationId + " takes fills as [" + HQL_FILL
                                       + ", query, arguments], not " + parameters + ".");
        }
        if (!allowHqlQueries)
        {
            throw new MessageException("Destination " + destinationId + " does not allow hql queries.");
        }
        Query query = session.createQuery((String) parameters.get(1));
        if (useQueryCache)
        {
            query.setCacheable(true);
        }
        setQueryParameters(query, parameters.subList(2, parameters.size()));
        return query;
    }

    /**
     * The Hibernate id of an identity: the value of the one identity property converted to the
     * id's type, or an instance of the id class (the item class when it has none) holding the
     * values of several.
     */
    private Serializable toId(Session session, Map identity)
    {
        List<String> names = destination != null ? destination.getIdentityPropertyNames() : Collections.<String>emptyList();
        if (names.isEmpty())
        {
            throw new MessageException("Destination " + destinationId + " declares no identity properties.");
        }
        ClassMetadata metadata = session.getSessionFactory().getClassMetadata(itemClass);
        Type idType = metadata.getIdentifierType();
        if (names.size() == 1)
        {
            Object value = identity.get(names.get(0));
            if (value == null)
            {
                throw new MessageException("The identity " + identity + " has no value for " + names.get(0) + ".");
            }
            return (Serializable) convert(value, idType.getReturnedClass());
        }
        Map<String, Class<?>> types = new HashMap<String, Class<?>>();
        if (idType instanceof CompositeType)
        {
            CompositeType composite = (CompositeType) idType;
            for (int i = 0; i < composite.getPropertyNames().length; i++)
            {
                types.put(composite.getPropertyNames()[i], composite.getSubtypes()[i].getReturnedClass());
            }
        }
        IdClass idClass = itemClass.getAnnotation(IdClass.class);
        Object id;
        try
        {
            id = (idClass != null ? idClass.value() : itemClass).getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new MessageException("The id class of destination " + destinationId + " cannot be made: " + e, e);
        }
        for (String name : names)
        {
            DataService.setPropertyOnClientObject(id, name, convert(identity.get(name), types.get(name)));
        }
        return (Serializable) id;
    }

    /** Loads the to-one and to-many associations of each mapped item, one level deep. */
    private static List initializeAssociations(Session session, List items)
    {
        for (Object item : items)
        {
            ClassMetadata metadata = getMetadata(session, item);
            if (metadata == null)
            {
                continue;
            }
            Object target = item instanceof HibernateProxy
                ? ((HibernateProxy) item).getHibernateLazyInitializer().getImplementation() : item;
            Type[] types = metadata.getPropertyTypes();
            for (int i = 0; i < types.length; i++)
            {
                if (types[i].isAssociationType())
                {
                    Hibernate.initialize(metadata.getPropertyValue(target, metadata.getPropertyNames()[i], EntityMode.POJO));
                }
            }
        }
        return items;
    }

    private static ClassMetadata getMetadata(Session session, Object item)
    {
        return item != null ? session.getSessionFactory().getClassMetadata(Hibernate.getClass(item)) : null;
    }

    private Class<?> loadClass(String name)
    {
        try
        {
            return Class.forName(name, true, Thread.currentThread().getContextClassLoader());
        }
        catch (ClassNotFoundException e)
        {
            throw new MessageException("Class " + name + " of destination " + destinationId + " cannot be loaded.", e);
        }
    }
}
