/* Stand-in for the outside data-management server (flex.data): written for this project from its callers. */
package flex.data.assemblers;

import flex.messaging.MessageException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.cfg.Configuration;
import org.hibernate.engine.query.ParameterMetadata;
import org.hibernate.impl.AbstractQueryImpl;
import org.hibernate.type.Type;

/**
 * The base of the Hibernate assemblers. It keeps the registry of Hibernate managers: one per
 * configuration name, shared by the destinations that name it, and released (its session factory
 * closed) when the last of them stops, so that the next deployment builds a fresh one.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class HibernateAssembler extends AbstractAssembler
{
    private static final Map<String, HibernateManager> hibernateManagers = new HashMap<String, HibernateManager>();

    private String hibernateManagerName;
    private HibernateManager hibernateManager;

    /** A copy of the registry: configuration name to manager. */
    public static Map<String, HibernateManager> getHibernateManagerMap()
    {
        synchronized (hibernateManagers)
        {
            return new HashMap<String, HibernateManager>(hibernateManagers);
        }
    }

    public static HibernateManager getHibernateManager(String name)
    {
        synchronized (hibernateManagers)
        {
            return hibernateManagers.get(name);
        }
    }

    /** The manager this assembler uses; null once it is stopped. */
    public HibernateManager getHibernateManager()
    {
        return hibernateManager;
    }

    /** The configuration a new manager of this assembler's name is built from. */
    protected abstract Configuration createConfiguration();

    /**
     * Uses the manager registered under the name, registering a new one when there is none.
     */
    protected void useHibernateManager(String name)
    {
        releaseHibernateManager();
        hibernateManagerName = name;
        acquireHibernateManager();
    }

    @Override
    public void start()
    {
        acquireHibernateManager();
        super.start();
    }

    @Override
    public void stop()
    {
        releaseHibernateManager();
        super.stop();
    }

    private void acquireHibernateManager()
    {
        synchronized (hibernateManagers)
        {
            if (hibernateManager != null || hibernateManagerName == null)
            {
                return;
            }
            HibernateManager manager = hibernateManagers.get(hibernateManagerName);
            if (manager == null)
            {
                manager = new HibernateManager(createConfiguration());
                hibernateManagers.put(hibernateManagerName, manager);
            }
            manager.users++;
            hibernateManager = manager;
        }
    }

    private void releaseHibernateManager()
    {
        synchronized (hibernateManagers)
        {
            if (hibernateManager == null)
            {
                return;
            }
            if (--hibernateManager.users <= 0)
            {
                hibernateManagers.remove(hibernateManagerName, hibernateManager);
                hibernateManager.close();
            }
            hibernateManager = null;
        }
    }

    /**
     * Binds the arguments of a query. A single Map binds named parameters. Otherwise the values
     * (a single List or array, or the arguments themselves) bind the '?' parameters in order when
     * the query has any, else the named parameters in the order they first appear in the query.
     * A single null binds nothing. Values are converted to the type the query expects.
     */
    public void setQueryParameters(Query query, List params)
    {
        if (params == null || params.isEmpty() || params.size() == 1 && params.get(0) == null)
        {
            return;
        }
        ParameterMetadata metadata = query instanceof AbstractQueryImpl ? ((AbstractQueryImpl) query).getParameterMetadata() : null;
        Object first = params.get(0);
        if (params.size() == 1 && first instanceof Map)
        {
            for (Map.Entry entry : ((Map<?, ?>) first).entrySet())
            {
                bindNamed(query, metadata, (String) entry.getKey(), entry.getValue());
            }
            return;
        }
        List values = params;
        if (params.size() == 1 && first instanceof List)
        {
            values = (List) first;
        }
        else if (params.size() == 1 && first instanceof Object[])
        {
            values = Arrays.asList((Object[]) first);
        }
        if (metadata != null && metadata.getOrdinalParameterCount() > 0)
        {
            for (int i = 0; i < values.size(); i++)
            {
                Type expected = i < metadata.getOrdinalParameterCount() ? metadata.getOrdinalParameterExpectedType(i + 1) : null;
                Object value = values.get(i);
                if (value == null && expected != null)
                {
                    query.setParameter(i, null, expected);
                }
                else
                {
                    query.setParameter(i, convert(value, expected != null ? expected.getReturnedClass() : null));
                }
            }
            return;
        }
        List<String> names = getNamedParametersInOrder(query, metadata);
        if (values.size() != names.size())
        {
            throw new MessageException("The query " + query.getQueryString() + " has the parameters " + names + " but "
                                       + values.size() + " values were given: " + values);
        }
        for (int i = 0; i < names.size(); i++)
        {
            bindNamed(query, metadata, names.get(i), values.get(i));
        }
    }

    private static List<String> getNamedParametersInOrder(Query query, ParameterMetadata metadata)
    {
        List<String> names = new ArrayList<String>(Arrays.asList(query.getNamedParameters()));
        if (metadata != null)
        {
            names.sort(Comparator.comparingInt(name -> firstLocation(metadata, name)));
        }
        return names;
    }

    private static int firstLocation(ParameterMetadata metadata, String name)
    {
        int first = Integer.MAX_VALUE;
        for (int location : metadata.getNamedParameterDescriptor(name).getSourceLocations())
        {
            first = Math.min(first, location);
        }
        return first;
    }

    private static void bindNamed(Query query, ParameterMetadata metadata, String name, Object value)
    {
        Type expected = metadata != null ? metadata.getNamedParameterExpectedType(name) : null;
        Class<?> type = expected != null ? expected.getReturnedClass() : null;
        if (value instanceof Object[])
        {
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection)
        {
            List converted = new ArrayList();
            for (Object element : (Collection) value)
            {
                converted.add(convert(element, type));
            }
            query.setParameterList(name, converted);
        }
        else if (value == null && expected != null)
        {
            query.setParameter(name, null, expected);
        }
        else
        {
            query.setParameter(name, convert(value, type));
        }
    }

    /**
     * Converts a number or a text to the given simple type (numbers, boolean, character, text);
     * any other value is returned as it is.
     */
    protected static Object convert(Object value, Class<?> type)
    {
        if (value == null || type == null || type.isInstance(value))
        {
            return value;
        }
        if (!(value instanceof Number) && !(value instanceof String) && !(value instanceof Character))
        {
            return value;
        }
        String text = value.toString().trim();
        Number number = value instanceof Number ? (Number) value : null;
        try
        {
            if (type == Integer.class || type == int.class)
            {
                return number != null ? number.intValue() : Integer.valueOf(text);
            }
            if (type == Long.class || type == long.class)
            {
                return number != null ? number.longValue() : Long.valueOf(text);
            }
            if (type == Short.class || type == short.class)
            {
                return number != null ? number.shortValue() : Short.valueOf(text);
            }
            if (type == Byte.class || type == byte.class)
            {
                return number != null ? number.byteValue() : Byte.valueOf(text);
            }
            if (type == Double.class || type == double.class)
            {
                return number != null ? number.doubleValue() : Double.valueOf(text);
            }
            if (type == Float.class || type == float.class)
            {
                return number != null ? number.floatValue() : Float.valueOf(text);
            }
            if (type == BigDecimal.class)
            {
                return new BigDecimal(text);
            }
            if (type == BigInteger.class)
            {
                return new BigDecimal(text).toBigInteger();
            }
            if ((type == Boolean.class || type == boolean.class) && number == null)
            {
                return Boolean.valueOf(text);
            }
            if ((type == Character.class || type == char.class) && text.length() == 1)
            {
                return text.charAt(0);
            }
            if (type == String.class)
            {
                return value.toString();
            }
        }
        catch (NumberFormatException e)
        {
            // Left as it is; Hibernate reports the mismatch.
        }
        return value;
    }
}
