/* Stand-in for the outside data-management server (flex.data): written for this project from its callers. */
package flex.data;

import flex.data.assemblers.Assembler;
import flex.data.config.AssociationSetting;
import flex.messaging.FactoryDestination;
import flex.messaging.FactoryInstance;
import flex.messaging.FlexConfigurable;
import flex.messaging.MessageException;
import flex.messaging.config.ConfigMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A data-management destination. Its factory settings (factory, source, scope) come from its
 * configuration; it keeps its one assembler itself, made from the source class on the first
 * lookup. The metadata of the configuration gives the identity properties and the associations.
 */
public class DataDestination extends FactoryDestination
{
    private static final long serialVersionUID = 1L;

    private static final String[] CARDINALITIES = {"one-to-one", "many-to-one", "one-to-many", "many-to-many"};

    /** The initialized destinations, by id. */
    private static final Map<String, DataDestination> destinations = new ConcurrentHashMap<String, DataDestination>();

    private ConfigMap configuration = new ConfigMap();
    private final List<String> identityPropertyNames = new ArrayList<String>();
    private final Map<String, AssociationSetting> associations = new HashMap<String, AssociationSetting>();
    private String itemClassName;
    private Class<?> itemClass;
    private AssemblerInstance assemblerInstance;

    public DataDestination()
    {
        super();
    }

    /**
     * The initialized destination with this id, or null.
     */
    public static DataDestination getDataDestination(String id)
    {
        return id != null ? destinations.get(id) : null;
    }

    @Override
    public void initialize(String id, ConfigMap properties)
    {
        super.initialize(id, properties);
        if (properties != null)
        {
            configuration = properties;
        }
        identityPropertyNames.clear();
        associations.clear();
        ConfigMap metadata = configuration.getPropertyAsMap("metadata", null);
        if (metadata != null)
        {
            for (Object identity : metadata.getPropertyAsList("identity", Collections.emptyList()))
            {
                String name = identity instanceof ConfigMap ? ((ConfigMap) identity).getPropertyAsString("property", null)
                                                            : String.valueOf(identity);
                if (name != null)
                {
                    identityPropertyNames.add(name);
                }
            }
            for (String cardinality : CARDINALITIES)
            {
                for (Object entry : metadata.getPropertyAsList(cardinality, Collections.emptyList()))
                {
                    if (entry instanceof ConfigMap)
                    {
                        AssociationSetting association = new AssociationSetting((ConfigMap) entry);
                        associations.put(association.getPropertyName(), association);
                    }
                }
            }
        }
        destinations.put(getId(), this);
    }

    /**
     * Answers the destination's own factory instance: it makes the assembler once and then always
     * gives that same one.
     */
    @Override
    public FactoryInstance getFactoryInstance()
    {
        synchronized (this)
        {
            if (assemblerInstance == null)
            {
                assemblerInstance = new AssemblerInstance();
            }
            return assemblerInstance;
        }
    }

    public void setItemClass(String className)
    {
        itemClassName = className;
        itemClass = null;
    }

    /**
     * The item class, loaded through the thread's context class loader; null when no name is set.
     */
    public Class<?> getItemClass()
    {
        if (itemClass == null && itemClassName != null)
        {
            try
            {
                itemClass = Class.forName(itemClassName, true, Thread.currentThread().getContextClassLoader());
            }
            catch (ClassNotFoundException e)
            {
                throw new MessageException("Item class " + itemClassName + " of destination " + getId() + " cannot be loaded.", e);
            }
        }
        return itemClass;
    }

    public String getItemClassName()
    {
        return itemClassName;
    }

    /** The identity property names from the metadata, in their order. */
    public List<String> getIdentityPropertyNames()
    {
        return identityPropertyNames;
    }

    /** The association of a property, or null when the property is none. */
    public AssociationSetting getAssociation(String property)
    {
        return associations.get(property);
    }

    /**
     * Gets an item through this destination's assembler.
     */
    @SuppressWarnings("rawtypes")
    public Object getItemFromAdapter(Map identity, PropertySpecifier ps)
    {
        return getAssembler().getItem(identity, ps);
    }

    /**
     * Starts the adapter, then the assembler.
     */
    @Override
    public void start()
    {
        destinations.put(getId(), this);
        super.start();
        if (isStarted())
        {
            Assembler assembler = getAssembler();
            if (!assembler.isStarted())
            {
                assembler.start();
            }
        }
    }

    /**
     * Stops the adapter and the assembler, started or not, and forgets the destination.
     */
    @Override
    public void stop()
    {
        try
        {
            super.stop();
            Object assembler = assemblerInstance != null ? assemblerInstance.instance : null;
            if (assembler instanceof Assembler)
            {
                ((Assembler) assembler).stop();
            }
        }
        finally
        {
            destinations.remove(getId(), this);
        }
    }

    /**
     * A destination that nobody gives channels gets an empty list: messages never reach it.
     */
    @Override
    protected void validate()
    {
        if (!isValid() && getChannels() == null
            && (getService().getDefaultChannels() == null || getService().getDefaultChannels().isEmpty()))
        {
            setChannels(new ArrayList<String>());
        }
        super.validate();
    }

    private Assembler getAssembler()
    {
        Object assembler = getFactoryInstance().lookup();
        if (!(assembler instanceof Assembler))
        {
            throw new MessageException("The source " + getSource() + " of destination " + getId() + " is no assembler.");
        }
        return (Assembler) assembler;
    }

    /**
     * Makes the source class once through the thread's context class loader and initializes it
     * with the destination's id and configuration.
     */
    private class AssemblerInstance extends FactoryInstance
    {
        private Object instance;

        AssemblerInstance()
        {
            super(null, DataDestination.this.getId(), configuration);
            setSource(DataDestination.this.getSource());
            setScope(DataDestination.this.getScope());
        }

        @Override
        public Class<?> getInstanceClass()
        {
            return instance != null ? instance.getClass() : null;
        }

        @Override
        public synchronized Object lookup()
        {
            if (instance == null)
            {
                Object created;
                try
                {
                    Class<?> c = Class.forName(getSource(), true, Thread.currentThread().getContextClassLoader());
                    created = c.getDeclaredConstructor().newInstance();
                }
                catch (ReflectiveOperationException | LinkageError e)
                {
                    throw new MessageException("The source " + getSource() + " of destination " + getId()
                                               + " cannot be created: " + e, e);
                }
                if (created instanceof FlexConfigurable)
                {
                    ((FlexConfigurable) created).initialize(getId(), configuration);
                }
                instance = created;
            }
            return instance;
        }
    }
}
