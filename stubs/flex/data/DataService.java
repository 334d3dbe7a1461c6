/* Stand-in for the outside data-management server (flex.data): written for this project from its callers. */
package flex.data;

import flex.messaging.MessageBroker;
import flex.messaging.MessageException;
import flex.messaging.config.ConfigurationException;
import flex.messaging.messages.Message;
import flex.messaging.services.AbstractService;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The broker service that hosts the data-management destinations. Its host calls the
 * destinations' assemblers directly; it serves no messages.
 */
public class DataService extends AbstractService
{
    public DataService()
    {
        super();
    }

    /**
     * Creates a destination with the given id and adds it to this service.
     */
    @Override
    public DataDestination createDestination(String id)
    {
        if (id == null)
        {
            ConfigurationException e = new ConfigurationException();
            e.setMessage("A destination of the data service needs an id.");
            throw e;
        }
        MessageBroker broker = getMessageBroker();
        if (broker != null)
        {
            // Throws when another destination of the broker has this id.
            broker.isDestinationRegistered(id, getId(), true);
        }
        DataDestination destination = new DataDestination();
        destination.setId(id);
        destination.setManaged(isManaged());
        destination.setService(this);
        return destination;
    }

    @Override
    public Object serviceMessage(Message message)
    {
        throw new MessageException("The data service serves no messages here: its host calls the assemblers directly.");
    }

    @Override
    protected void setupServiceControl(MessageBroker broker)
    {
        // No management control.
    }

    /**
     * Reads a bean property through its getter. A null bean gives null.
     */
    public static Object getPropertyOnClientObject(Object bean, String property)
    {
        if (bean == null)
        {
            return null;
        }
        Method getter = findAccessor(bean.getClass(), property, true);
        if (getter == null)
        {
            throw new MessageException("Class " + bean.getClass().getName() + " has no readable property '" + property + "'.");
        }
        return invoke(getter, bean);
    }

    /**
     * Writes a bean property through its setter.
     */
    public static void setPropertyOnClientObject(Object bean, String property, Object value)
    {
        Method setter = findAccessor(bean.getClass(), property, false);
        if (setter == null)
        {
            throw new MessageException("Class " + bean.getClass().getName() + " has no writable property '" + property + "'.");
        }
        invoke(setter, bean, value);
    }

    private static Method findAccessor(Class<?> c, String property, boolean getter)
    {
        String suffix = Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (Method m : c.getMethods())
        {
            String name = m.getName();
            if (getter && m.getParameterCount() == 0
                && (name.equals("get" + suffix) || name.equals("is" + suffix) && m.getReturnType() == boolean.class))
            {
                return m;
            }
            if (!getter && m.getParameterCount() == 1 && name.equals("set" + suffix))
            {
                return m;
            }
        }
        // Names the plain rule misses, such as "URL".
        try
        {
            for (PropertyDescriptor d : Introspector.getBeanInfo(c).getPropertyDescriptors())
            {
                if (d.getName().equals(property))
                {
                    return getter ? d.getReadMethod() : d.getWriteMethod();
                }
            }
        }
        catch (IntrospectionException e)
        {
            // Treated as no such property.
        }
        return null;
    }

    private static Object invoke(Method method, Object bean, Object... args)
    {
        try
        {
            return method.invoke(bean, args);
        }
        catch (InvocationTargetException e)
        {
            if (e.getCause() instanceof RuntimeException)
            {
                throw (RuntimeException) e.getCause();
            }
            throw new MessageException("Calling " + method.getName() + " failed: " + e.getCause(), e.getCause());
        }
        catch (IllegalAccessException | IllegalArgumentException e)
        {
            throw new MessageException("Calling " + method.getName() + " on " + bean.getClass().getName() + " failed: " + e, e);
        }
    }
}
