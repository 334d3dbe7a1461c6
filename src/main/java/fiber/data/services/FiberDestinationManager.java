package fiber.data.services;

import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Property;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.Type;
import fiber.core.api.view.Source;
import fiber.core.api.view.View;
import fiber.core.util.AnnotationsUtil;
import fiber.core.util.ObjectUtils;
import fiber.data.assemblers.DataModelAssembler;
import fiber.data.assemblers.EntityAssembler;
import fiber.data.assemblers.EntityBeanGenerator;
import fiber.data.assemblers.HibernateConfigurator;
import fiber.data.assemblers.ModelAssembler;
import fiber.data.assemblers.ViewAssembler;
import fiber.data.assemblers.ViewAssemblerImpl;
import fiber.gen.filter.FilterQueryGenerator;
import fiber.gen.filter.FilterService;
import fiber.gen.filter.FilterServiceFactory;
import fiber.gen.java.JavaTypeHelper;
import fiber.gen.java.utils.JavaServiceGenerationUtils;
import fiber.gen.util.EntityHelper;
import fiber.gen.util.GenerationUtils;
import fiber.gen.util.PrimitiveIdInfoBean;
import fiber.tools.annotations.DataSourceAnnotationsUtil;

import flex.data.DataDestination;
import flex.data.DataService;
import flex.data.adapters.JavaAdapter;
import flex.data.adapters.ManagedRemotingDataAdapter;
import flex.messaging.Destination;
import flex.messaging.FlexContext;
import flex.messaging.MessageBroker;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.SecurityConstraint;
import flex.messaging.log.Log;
import flex.messaging.log.Logger;
import flex.messaging.services.RemotingService;
import flex.messaging.services.ServiceAdapter;
import flex.messaging.services.remoting.RemotingDestination;
import flex.messaging.services.remoting.adapters.RemotingMethod;
import flex.messaging.util.ClassUtil;
import flex.messaging.validators.ClassDeserializationValidator;
import flex.messaging.validators.DeserializationValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Creates, starts and removes the data management and remoting destinations of each model. It
 * tracks destination names per model name and keeps a registry of deployed data destinations,
 * which introspected entities and views resolve against.
 */
public class FiberDestinationManager
{
	// Constants
	public static final String INTERNAL_JAVA_ADAPTER = "__internal_java_adapter";
	/**
	 * Adapter id given to every remoting destination's Java adapter. Data destinations use
	 * INTERNAL_JAVA_ADAPTER unless managed remoting is selected.
	 */
	public static final String INTERNAL_REMOTING_JAVA_ADAPTER = "__internal_remoting_java_adapter";
	/**
	 * Assembler class names used as the destination "source" when no annotation names another.
	 */
	public static final String FIBER_ASSEMBLER = "fiber.data.assemblers.FiberAssembler";
	public static final String VIEW_ASSEMBLER = "fiber.data.assemblers.ViewAssemblerImpl";
	/**
     * Exception code is used when there is an introspected entity associated with 
     * current model being deployed and where the specified data destination for
     * current model does not exist in the system or not deployed.
     */
    private static final int INTROSPECTED_DATADESTINATION_NOT_DEPLOYED_ERROR = 50316 ;
    
    /**
     * Exception code is used when there is an introspected entity associated with 
     * current model being deployed and where the definition of the introspected 
     * entity from the specified data destination does not match the entity definition
     * attached in the current model.
     */
    private static final int INTROSPECTED_ENTITY_DEFINITION_NOT_MATCH = 50317 ;

	public static final String AdobePatentID_B1055 =
			  "AdobePatentID=\"B1055\"";

	/**
	 * Kept as a string because it goes straight into the paging configuration.
	 */
	public static final String DEFAULT_DESTINATION_PAGE_SIZE = "10";
	
	private Logger log = Log.getLogger("Model.Deployment");
	
	/** Stores set of destinitons for each model */
	private HashMap<String, Set<String>> modelDestinationsMap = new HashMap<String, Set<String>>();

	/** Stores set of remoting destinitons for each model */
	protected HashMap<String, Set<String>> modelRemotingDestinationsMap = new HashMap<String, Set<String>>();

	/** Stores deployed data destination info , key: data destination name, value: data destination info */
    protected HashMap<String, DataDestinationDeploymentInfo> dataDestinationRegistry = new HashMap<String, DataDestinationDeploymentInfo>();
	
	protected DataService dataService;

	protected RemotingService remotingService;

	protected EntityBeanGenerator entityBeanGenerator;
	
    /**
     * The services may be null; the start methods check for that before use.
     */
    public FiberDestinationManager(DataService service,
			RemotingService remotingService, EntityBeanGenerator generator)
	{
		dataService = service;
		this.remotingService = remotingService;
		entityBeanGenerator = generator;
		if (entityBeanGenerator != null )
        {
		    // The registry is handed over only when a generator is present. Item class lookup for
		    // custom view classes reads it back through the generator.
		    entityBeanGenerator.setDataDestinationRegistry(dataDestinationRegistry);
        }
	}

	public void createDataManagementDestinations(Model model, boolean start)
	{
        // Types removed by removeUndesiredEntities get no destination and no generated class. The
        // deserialization filter methods still list the class of every structured type.
        Collection<StructuredType> originalCollection = removeUndesiredEntities( model.getStructuredTypes() );
 
        // The working list is a separate copy, and introspected entities are split off it below.
        // Those entities get no destination of their own; they must already be deployed elsewhere.
        ArrayList<StructuredType> collection = new ArrayList<StructuredType>();
        collection.addAll( originalCollection );
        
        // check whether current model needs to use any introspected entity from
        // other data destination. If so, check whether specified data destination 
        // already exist in the system or not. 
        Collection<StructuredType> introspectedEntities = GenerationUtils.removeIntrospectedEntities( collection );
        // This check runs before class generation and before any destination exists, so a missing
        // or mismatched introspected destination fails the deployment with nothing to roll back.
        checkIntrospectedEntitiesForDeployment( model, introspectedEntities );
        
		// 1. Generate the entities/views if server gen is enabled
		generateJavaClassesIfNeeded(model, collection);

		// 2. For each structured type in the model, create destinations
		Set<String> destinationSet = new HashSet<String>(collection.size());
		// If a type fails, only destinations already created in this loop are removed here; the
		// failing one removes itself inside createDataManagementDestination. The model's
		// destination set is recorded only after every type succeeded.
		try
		{
            for (StructuredType type : collection)
            {
                DataDestination dataDestination = createDataManagementDestination(model, type);
                String destinationName = dataDestination.getId();
                destinationSet.add(destinationName) ;
                // update data destination registry
                updateDataDestinationRegistry( dataDestination, model, type );
            }
	    }
        catch (RuntimeException e)
        {
            log.debug ("FiberDestinationManager: Error caught while creating destinations for model " + model.getName() + ": " + e.toString()); 
            // if there are any already added destinations for the model, Remove them since the model failed to be deployed
            for ( String destinationName : destinationSet )
            {
                log.debug ( "FiberDestinationManager: Removing Data Management Destination: " + destinationName);
                dataService.removeDestination(destinationName);
                dataDestinationRegistry.remove( destinationName );
            }
            
            // remove generated entity/view java source file when model failed to deployed
            entityBeanGenerator.clearGeneration( model.getName() );
            
            // rethrow the exception for user to see which entity has problem
            throw e;
        }
	          
		// This replaces any earlier set stored under the same model name.
		// removeDataManagementDestinations removes only what this set lists.
		modelDestinationsMap.put(model.getName(), destinationSet);

		// Starting happens only after the set is recorded, and only if the data service itself is
		// already started.
		if (start)
            startDataManagementDestinations(destinationSet);
	}

	public void createRemotingDestinations(Model model, boolean start)
	{
		Set<String> destinationSet = new HashSet<String>();

		try 
		{
            Collection<Service> services = model.getServices();
			for (Service service : services)
            {
				// Only services that need a runtime destination are deployed; the others add
				// nothing to the set.
				if (needToConfigRuntimeDestinationForService(model, service))
                {
					RemotingDestination remotingDestination =
			            createRemotingDestination(model, service);

                    destinationSet.add(remotingDestination.getId());
                }
            }        
        }
        catch (RuntimeException e)
        {
            log.debug ("FiberDestinationManager: Error caught while creating destinations for model " + model.getName() + ": " + e.toString()); 
            // if there are any already added destinations for the model, Remove them since the model failed to be deployed
            for ( String destinationName : destinationSet )
            {
                log.debug ( "FiberDestinationManager: Removing Remoting Destination: " + destinationName);
                remotingService.removeDestination(destinationName);
            }
            // Destinations created earlier in this call have been removed. The failing one removed
            // itself in createRemotingDestination.
            throw e;
        }
		// This is recorded only after every service succeeded, and it replaces any earlier set for
		// the same model name.
		modelRemotingDestinationsMap.put(model.getName(), destinationSet);

		if (start)
            startServiceDestinations(destinationSet);
	}


	/**
	 * This does nothing unless the broker's validator is a ClassDeserializationValidator. The
	 * allow list is the union of the generator's classes for the model and the entity class of
	 * every structured type. The set keeps each pattern from being added twice.
	 */
	public void putClassesIntoDeserializationFilter(Model model)
	{
		DeserializationValidator validator =
			    dataService.getMessageBroker().getDeserializationValidator();
	    if (validator instanceof ClassDeserializationValidator)
        {
		    Set<String> classList = new HashSet<String>();
		    
            classList.addAll(entityBeanGenerator.getAllGeneratedClasses(model.getName()));
		    
            // Add the class of every structured type in the model, generated or not
            for (StructuredType type : model.getStructuredTypes())
            {
                    classList.add(GenerationUtils.getEntityClassName(model, type));	
            }
            
            for (String className : classList)
            {
                      ((ClassDeserializationValidator)validator).addAllowClassPattern(className);
                      log.debug("FiberDestinationManager: Adding the following classpattern to the deserialization filter: " 
		    		+ className);
            }
        }
	}

    private void generateJavaClassesIfNeeded(Model model, Collection<StructuredType> collection)
    {
    	String serverGeneratedEntities = model.getAnnotationItem("DMS", "ServerGeneratedEntities");
    	// A missing annotation means generate. Any value that Boolean.parseBoolean does not read
    	// as true suppresses generation: "false" or "no" suppress, "TRUE" generates.
    	if (serverGeneratedEntities != null && !Boolean.parseBoolean(serverGeneratedEntities))
    	{
    		log.debug("FiberDestinationManager: Entity and view class generation suppressed, using custom classes for model " + model.getName());
    	}
    	else
    	{
            entityBeanGenerator.generate(model, collection );
    	}
    }
	
	/**
	 * Generated classes are cleared first, then each destination is removed from the data service
	 * and the registry. Last, the model is taken out of the referencing set of every destination
	 * it depended on, even when it had no destinations of its own.
	 */
	public void removeDataManagementDestinations(Model model)
	{
	    String modelName = model.getName() ;
	    
        // 1. remove the generated entity files
		entityBeanGenerator.clearGeneration( modelName );

		// clean up data destinations
		// get the data destinations for the model
		Set<String> destinationSet = modelDestinationsMap.remove(modelName);
		if (destinationSet != null)
    		for (String destinationName : destinationSet)
    		{
        		log.debug ( "FiberDestinationManager: Removing Data Management Destination: " + destinationName);
        		// Destroy the destination
        		dataService.removeDestination(destinationName);

        		// update data destination registry
                dataDestinationRegistry.remove( destinationName );
    		}
		
		// remove this model from the referencing model set of every
		// data destination it depends on
		ModelDependencyInfo modelDependencyInfo = analyzeModelDependency( model );
        Set<String> dependentDestinationNames = modelDependencyInfo.getDependentDestinationNames();
        for (String destinationName : dependentDestinationNames )
        {
            DataDestinationDeploymentInfo dataDestinationDeploymentInfo = getDataDestinationDeploymentInfoByName( destinationName );
            if (dataDestinationDeploymentInfo != null)
            {
                dataDestinationDeploymentInfo.removeModelFromReferencingModelSet( modelName );
            }
        }
	}

	public void removeRemotingDestinations(Model model)
	{
	    String modelName = model.getName() ;
	    
		// clean up remoting destinations
		// get the remoting destinations for the model
		Set<String> destinationSet = modelRemotingDestinationsMap.remove(modelName);
		if (destinationSet != null)
		{
    		for (String destinationName : destinationSet)
    		{
        		log.debug ( "FiberDestinationManager: Removing Remoting Destination: " + destinationName);
        		// Destroy the destination
        		remotingService.removeDestination(destinationName);
    		}
		}
	}
	
	/**
	 * Builds the same class set as putClassesIntoDeserializationFilter, so each pattern added
	 * there is removed here.
	 */
	public void removeClassesFromDeserializationFilter (Model model)
	{
		DeserializationValidator validator =
   		    dataService.getMessageBroker().getDeserializationValidator();
   		if (validator instanceof ClassDeserializationValidator)
   		{
   			Set<String> classList = new HashSet<String>();
 		    
 		    classList.addAll(entityBeanGenerator.getAllGeneratedClasses(model.getName()));
 		    
 		    // Add the class of every structured type in the model, generated or not
 		    for (StructuredType type : model.getStructuredTypes())
 		    {
 		            classList.add(GenerationUtils.getEntityClassName(model, type));	
 		    }
 		    
 		    for (String className : classList)
 		    {
 		    		((ClassDeserializationValidator)validator).removeAllowClassPattern(className);
 		    		log.debug("FiberDestinationManager: Removing the following classpattern from the deserialization filter: " 
 		    				+ className);
 		    }
   		}
	}

	
    /**
     * Gets all the destinations that the manager has created for a model.
     * 
     * @param modelName The name of a model.
     * @return An instance of Collection that contains destination names.
     */
    public Collection<String> getDestinations(String modelName)
    {
        // Data destinations come first, then remoting ones. For an unknown model this returns an
        // empty list rather than null.
        ArrayList<String> destinations = new ArrayList<String>();

        //first add all the DMS destinations
        Collection<String> dataDestinations = modelDestinationsMap.get(modelName);
        if (dataDestinations != null)
        {
            destinations.addAll(dataDestinations);
        }
        //next all the remoting
        Collection<String> remotingDestinations = modelRemotingDestinationsMap.get(modelName);
        if (remotingDestinations != null)
        {
            destinations.addAll(remotingDestinations);
        }
        return destinations;
    }
	
	/**
	 * Returns the tracked set itself, or null for an unknown model. Changing it changes what
	 * removeDataManagementDestinations will remove.
	 */
	public Collection<String> getDataDestinations(String modelName)
	{
		return modelDestinationsMap.get(modelName);
	}
	
	/**
	 * Returns the tracked set itself, or null for an unknown model.
	 */
	public Collection<String> getRemotingDestinations(String modelName)
	{
		return modelRemotingDestinationsMap.get (modelName);
	}
	
    protected FilterService createFilterService(Model model, StructuredType type)
    {
        // The message broker's class loader is used when one is bound to the current FlexContext;
        // otherwise the thread context class loader is used.
        ClassLoader loader = FlexContext.getMessageBroker() == null ? Thread.currentThread().getContextClassLoader() : FlexContext.getMessageBroker().getClassLoader();
        FilterServiceFactory factory =  new FilterServiceFactory();
        return factory.newFilterService(model, type, loader);
    }

    /**
     * Order matters: the configuration is built, the destination is registered, the delegate is
     * configured into the configuration, and only then is the destination initialized. Item class,
     * adapter, security and assembler follow. Any runtime failure after registration removes the
     * destination again.
     */
    protected DataDestination createDataManagementDestination(Model model, StructuredType type)
    {
        // Gets destination id first
        String destinationName =  GenerationUtils.getDataManagementDestinationName(model, type);
        log.debug ( "FiberDestinationManager: Creating Data Management Destination: " + destinationName);
        
        // Sets up the destination configuration
        ConfigMap destinationConfiguration = setupDestinationConfiguration(destinationName, model, type);
        
        // Creates a new destination
        DataDestination destination = (DataDestination) dataService.createDestination(destinationName);

        try 
        {
            FilterService filterService = createFilterService(model, type);
            if (type.isEntity())
            {
                // Setup the destination configuration for Hibernate
                HibernateConfigurator delegateConfigurator = new HibernateConfigurator(entityBeanGenerator, filterService);
                // The delegate configurator is the only step between building and initializing the
                // configuration that can add the server "hibernate-entity" setting read by
                // configureItemClassOnDestination. setupDestinationConfiguration never writes it,
                // so this call must stay before initialize.
                delegateConfigurator.configureDelegate( model, (Entity)type, destinationConfiguration);
            }

            // Get a new instance of the managed destination
            destination.initialize(destinationName, destinationConfiguration);

            // Gets entity/view class
            if (type.isView())
            {
                configureItemClassOnViewDestination(destination, model, (View)type);
            }
            else
            {
                // When the server settings carry no "hibernate-entity", the item class is set to
                // null.
                configureItemClassOnDestination(destination, destinationConfiguration);
            }
            FilterQueryGenerator generator = filterService.getQueryGenerator();
            // The query generator takes the item class name, so this must follow the item class
            // setup above; otherwise the generator gets the name from before it was set.
            generator.setFullyQualifiedClassName(destination.getItemClassName());
            // Configure adapter
            configureAdapterOnDestination(destination, destinationConfiguration, model, type);

            // Configures security constraint
            configureSecurityConstraintOnDestination(destination, type);
            
            // Configures assembler
            Object assembler = destination.getFactoryInstance().lookup();
            configureAssemblerInstance(model, type, filterService, assembler);
    	}
        catch (RuntimeException re)
        {
            // Remove the created destination and re throw
            dataService.removeDestination( destinationName );
            throw re;
        }
        return destination;
    }

    /**
     * A ModelAssembler gets the model, the filter service and the matching entity or view. A
     * DataModelAssembler gets the model and, for entities only, the entity. The ViewAssemblerImpl
     * check is separate and applies after either branch.
     */
    private void configureAssemblerInstance(Model model, StructuredType type, FilterService filterService, Object assembler)
    {
        if( assembler instanceof ModelAssembler )
        {
            ModelAssembler modelAssembler = (ModelAssembler)assembler;
            modelAssembler.setModel(model);
            modelAssembler.setFilterService(filterService);
            if (assembler instanceof EntityAssembler && type.isEntity())
            {
                ((EntityAssembler)assembler).setEntity((Entity)type);
            }
            else if (assembler instanceof ViewAssembler && type.isView())
            {
                ((ViewAssembler)assembler).setView((View)type);
            }
        }
        else if ( assembler instanceof DataModelAssembler )
        {
            DataModelAssembler dataModelAssembler = (DataModelAssembler)assembler;
            dataModelAssembler.setModel(model);
            if (type.isEntity())
            {
                dataModelAssembler.setEntity((Entity)type);
            }
        }

        if( assembler instanceof ViewAssemblerImpl )
        {
            ViewAssemblerImpl viewAssembler = (ViewAssemblerImpl)assembler;
            // find the hibernate manager to be used to resolve introspected entity
            // (if we have introspected entity defined in the 'entity expression') 
            String managerName = resolveHibernateManagerForView( model, (View)type );
            // Throwing here makes createDataManagementDestination remove the destination it just
            // created.
            if (managerName == null)
            {
                // throw exception since we can not find valid hibernate manager for current view
                throw new RuntimeException( "There is no hibernate manager associated with the view: " + type.getExpression()
                    + " in the model: " + model.getName() );
            }
            viewAssembler.setHibernateManagerName( managerName );
        }

    }

    private void configureItemClassOnDestination(DataDestination destination, ConfigMap destinationConfiguration)
    {
        ConfigMap serverSettings = destinationConfiguration.getPropertyAsMap("server", null);
        if (serverSettings != null)
        {
            String hibernateEntity = serverSettings.getPropertyAsString("hibernate-entity", null);
            destination.setItemClass(hibernateEntity);
        }
    }
    
    private void configureItemClassOnViewDestination(DataDestination destination, Model model, View view)
    {
        String itemClassName = null;
    	
        // Custom classes are used when server generation is switched off
        String serverGeneratedEntities = model.getAnnotationItem("DMS", "ServerGeneratedEntities");

        // Same rule as generateJavaClassesIfNeeded: only an annotation present and not parsing as
        // true selects custom classes.
        if (serverGeneratedEntities != null && !Boolean.parseBoolean(serverGeneratedEntities)  )
        {
            itemClassName = ModelUtil.getEntityClassName(model, view, entityBeanGenerator.getDataDestinationRegistry());
        }
        else
        {
            itemClassName = entityBeanGenerator.getQualifiedName(model, view);
        }
        
        // now set the item class
        destination.setItemClass(itemClassName);
    }
    
    private void configureAdapterOnDestination(DataDestination destination, ConfigMap destinationConfiguration, Model model, StructuredType type)
    {
        // A missing annotation parses as false, so the plain JavaAdapter is used.
        boolean useManagedRemoteService = Boolean.parseBoolean(AnnotationsUtil.getAnnotationFromDefinitionOrModel(model, type, "DMS", "ManagedRemotingService"));
        String adapterId = useManagedRemoteService ? "__internal_ManagedRemoting_JavaAdapter" :  INTERNAL_JAVA_ADAPTER;
        // Every destination gets its own adapter instance, while all adapters of one kind share an
        // id.
        ServiceAdapter adapter = useManagedRemoteService ? new ManagedRemotingDataAdapter() :  new JavaAdapter();
        adapter.setId(adapterId);
        adapter.setDestination(destination);
        adapter.initialize(adapterId, destinationConfiguration);
    }
    
    private void configureSecurityConstraintOnDestination(DataDestination destination, StructuredType type)
    {
        // Only the type's own annotation is read here; the model is not consulted.
        String constraint = AnnotationsUtil.getAnnotation(type, "DMS", "security-constraint-ref");
        if (constraint != null)
        {
            destination.setSecurityConstraint(constraint);
        }
    }
    
    /**
     * The destination is registered before its configuration is built. A class that cannot be
     * loaded therefore fails inside the try block and the destination is removed again.
     */
    protected RemotingDestination createRemotingDestination(Model model, Service service)
	{
    	// First let's create the destination
    	String destinationName = JavaServiceGenerationUtils.getServiceDestinationId(model, service);
    	RemotingDestination destination = (RemotingDestination)remotingService.createDestination(destinationName);
    	
    	try
    	{
	    	ConfigMap destinationConfiguration = getDestinationConfiguration(model, service);
	    	destination.initialize(destinationName, destinationConfiguration);    	
	    	
	    	// Let's set the security constraint if there is one
	    	String securityConstraintRef = getSecurityConstraintRefForService(service);
   		    // An empty reference counts as none here. For data destinations an empty annotation
   		    // value would still be set.
   		    if (securityConstraintRef != null && !securityConstraintRef.equals(""))
   		    {
   			    destination.setSecurityConstraint(securityConstraintRef);
   		    }	
   		    
   		    // Adds channels to the new created destination
   		    addChannelsToDestination(destination, service);
   		    
   		    // Now let's create the adapter
   		    flex.messaging.services.remoting.adapters.JavaAdapter adapter = new flex.messaging.services.remoting.adapters.JavaAdapter();
   		    adapter.setId(INTERNAL_REMOTING_JAVA_ADAPTER);
   		    adapter.setDestination(destination);
   		    adapter.initialize(INTERNAL_REMOTING_JAVA_ADAPTER, destinationConfiguration);
   		    
   		    // Let's setup the adapters included methods
   		    setupAdapterIncludeMethods(adapter, service);
   		    
   		    return destination;	    
    	}
    	catch (RuntimeException re)
    	{
    		// Remove the recently created destination and re throw the exception    		
    		remotingService.removeDestination(destinationName);
    		throw re;
    	}
   }

	private ConfigMap getDestinationConfiguration(Model model, Service service)
	{
		ConfigMap destinationConfiguration = new ConfigMap();
		String remoteClassName = resolveRemoteClassName( model, service );
		destinationConfiguration.addProperty( "source", remoteClassName );
		destinationConfiguration.addProperty( "scope", getScopeForService( service ) );
		return destinationConfiguration;
	}

	private void addChannelsToDestination(Destination destination, Service service)
	{
		String channelNames = AnnotationsUtil.getAnnotation(service, "DestinationInfo", "channels");
		if (channelNames != null)
		{
			// Channel names are split on commas and trimmed, so "my-amf, my-polling" adds two
			// channels.
			String[] channelName = channelNames.split(",");
			for (String name : channelName)
				destination.addChannel(name.trim());
		}
	}

	/**
	 * Every function not named in "exclude-methods" is included. Names are compared exactly after
	 * trimming, so matching is case-sensitive.
	 */
	private void setupAdapterIncludeMethods(flex.messaging.services.remoting.adapters.JavaAdapter adapter, Service service)
	{		
		// Let's see if there are any excluded methods
		Set<String> excludedMethods = getExcludedMethods(service);
		
		// Now for all the methods left
		Collection<Function> functions = service.getFunctions();
		for(Function function : functions)
		{
			// Let's add each of the non excluded methods as an included method in the adapter
			String name = function.getName();
			if (!excludedMethods.contains(name))
			{
				RemotingMethod method = new RemotingMethod();
				method.setName(name);
				
				// Let's set the security constraint if there is one
				String securityConstrainRef = AnnotationsUtil.getAnnotation(function, "DestinationInfo", "security-constraint-ref");
				if (securityConstrainRef != null)
				{
					// A method-level constraint is looked up by its id in the message broker.
					SecurityConstraint securityConstraint = remotingService.getMessageBroker().getSecurityConstraint(securityConstrainRef);
					method.setSecurityConstraint(securityConstraint);
				}
				adapter.addIncludeMethod(method);				
			}
		}
	}

	private Set<String> getExcludedMethods(Service service)
	{
		HashSet<String> excludedMethodSet = new HashSet<String>();
		String excludeMethodNames = AnnotationsUtil.getAnnotation(service, "DestinationInfo", "exclude-methods");
		if (excludeMethodNames != null)
		{
			// "save, delete" yields {"save", "delete"}. With no annotation the set is empty and
			// every function is included.
			String[] methodNames = excludeMethodNames.split(",");
			for (String name : methodNames)
			{
				excludedMethodSet.add(name.trim());
			}
		}
		return excludedMethodSet;
	}

    /**
     * The first registered destination whose data source and table name match wins. Registry
     * iteration order is unspecified, so with several matches the result is arbitrary. tableName
     * must not be null.
     */
    protected DataDestinationDeploymentInfo queryDataDestinationByDataSourceAndTableName (String dataSourceName, String tableName)
    {
        for (Map.Entry<String, DataDestinationDeploymentInfo> entry : dataDestinationRegistry.entrySet() )
        {
            DataDestinationDeploymentInfo dataDestinationDeploymentInfo = entry.getValue();
            Model model = dataDestinationDeploymentInfo.getOwnerModel();
            StructuredType type = dataDestinationDeploymentInfo.getStructuredType();
            String currentDataSourceName = DataSourceAnnotationsUtil.getDataSourceIdentifier(model,type);
            if (ObjectUtils.equals(currentDataSourceName, dataSourceName))
            {
                String currentTableName = DataSourceAnnotationsUtil.getDatabaseTableName(type);
                if ( doesDatabaseTableNameMatch ( tableName, currentTableName ))
                {
                    return dataDestinationDeploymentInfo;
                }
            }
        }
        return null;
    }

    //
    // Any schema prefix ("schema.table") is stripped from both names, and only the
    // table names are compared, ignoring case
    //
    private boolean doesDatabaseTableNameMatch( String tableName, String otherTableName )
    {
        // Only the text up to the first dot is stripped: "dbo.Orders" matches "orders", and
        // "a.b.c" becomes "b.c".
        int index = tableName.indexOf('.');
        if (index != -1)
        {
            tableName = tableName.substring( index + 1 );
        }
        index = otherTableName.indexOf('.');
        if (index != -1)
        {
            otherTableName = otherTableName.substring( index + 1 );
        }
        return tableName.equalsIgnoreCase( otherTableName );
    }
    
    private ConfigMap setupDestinationConfiguration(String destinationName, Model model, StructuredType type)
    {
        ConfigMap destinationConfiguration = new ConfigMap();
        
        // Do we have a factory id?
        String factoryID = getFactoryID(model, type);
        if (factoryID != null)
        {
            destinationConfiguration.addProperty("factory", factoryID);
        }
        
        // Setting the source
        String assemblerClass = type.isEntity() ? getAssemblerClassForEntity(model, (Entity)type) :  getAssemblerClassForView(model, (View)type);
        // A type that is not an entity is treated as a view.
        destinationConfiguration.addProperty("source", assemblerClass);

        // Setting the scope. We always set it to the default scope "application".
        destinationConfiguration.addProperty("scope", "application");

        // Do we have metadata to support delegate assembler class?
        if (type.isEntity())
        {
            String delegateAssemblerClass = getDelegateAssemblerClass(model, (Entity)type);
            // Entities always get a delegate class, with HibernateAnnotationsAssembler as the
            // default.
            destinationConfiguration.addProperty("delegate-assembler-class", delegateAssemblerClass);
        }

        // Configure our network settings (paging,reconnect,cluster)
        ConfigMap networkSettings = configureNetworkSettings(type);
        destinationConfiguration.addProperty("network", networkSettings);

        // Configure our server settings (security constraints, update conflict settings)
        ConfigMap serverSettings = configureServerSettings(type);
        destinationConfiguration.addProperty("server", serverSettings);

        // Add the destination metadata
        ConfigMap metadata = configureDestinationMetadata(model, type, destinationConfiguration);

        // Add the associations
        AssociationUtil.addAssociations(destinationName, model, type, metadata);
        
        // Each of these settings is copied verbatim, and only when the type itself carries the
        // annotation.
        addConfigurationForAnnotation( "dynamic-sizing", type, destinationConfiguration );
        
        // LikeOperatorCaseSensitive: when true, queries built for "LIKE" filters
        // on collection properties are case sensitive
        addConfigurationForAnnotation( "LikeOperatorCaseSensitive", type, destinationConfiguration );   
        addConfigurationForAnnotation( "use-transactions", type, destinationConfiguration );  
        addConfigurationForAnnotation( "auto-sync-enabled", type, destinationConfiguration ); 
        addConfigurationForAnnotation( "cache-items", type, destinationConfiguration ); 
        
        return destinationConfiguration;
        
    }
    
    private void addConfigurationForAnnotation(String entry, StructuredType type, ConfigMap destinationConfiguration)
    {
        String value = AnnotationsUtil.getAnnotation(type, "DMS", entry);
        if (value != null)
        {
            destinationConfiguration.addProperty(entry, value);
        }
    }

    protected String getFactoryID(Model model, StructuredType type)
    {
        return AnnotationsUtil.getAnnotationFromDefinitionOrModel(model, type, "DMS", "FactoryID");
    }

	protected String getAssemblerClassForEntity( Model model, Entity entity )
	{
        String assemblerClass = AnnotationsUtil.getAnnotationFromDefinitionOrModel(model, entity, "DMS", "AssemblerClass");
		// The entity or model annotation wins; otherwise the built-in Fiber assembler is used.
		return assemblerClass != null ? assemblerClass : FIBER_ASSEMBLER;
	}

	protected String getAssemblerClassForView( Model model, View view )
	{
		// Is there an assembler class for this view
		String assemblerClass = AnnotationsUtil.getAnnotation(view, "DMS", "AssemblerClass");

		// If not, then check if there's a global default
		if (assemblerClass == null)
			assemblerClass = AnnotationsUtil.getAnnotation(model, "DMS", "ViewAssemblerClass");

		// The view's own annotation wins over the model-wide default, which wins over the built-in
		// view assembler.
		return assemblerClass != null ? assemblerClass : VIEW_ASSEMBLER;
	}

    protected String getDelegateAssemblerClass( Model model, Entity entity )
    {
        String delegateClass = AnnotationsUtil.getAnnotationFromDefinitionOrModel(model, entity, "DMS", "delegate-assembler-class");
        return delegateClass != null ? delegateClass : "flex.data.assemblers.HibernateAnnotationsAssembler";
    }

    /**
     * The metadata map is attached to the configuration before it is filled. Each identity
     * property is added under the same "identity" key, one entry per property.
     */
    private ConfigMap configureDestinationMetadata(Model model, StructuredType type, ConfigMap destinationConfiguration)
    {
        // Create a metadata configmap and add it to destination configuration
        ConfigMap metadata = new ConfigMap();
        destinationConfiguration.addProperty("metadata", metadata);
        
        JavaTypeHelper typeHelper = new JavaTypeHelper(model);
        
        // identity entries for the id properties that are not entities
        for (Property idProp : type.getTypeIdProperties())
        {
            // Id properties typed as entities get no direct entry here; the closure below adds the
            // primitive identity entries.
            if (!idProp.getType().isEntity())
            {
                ConfigMap identity = new ConfigMap();
                metadata.addProperty("identity", identity);
                identity.addProperty("property", idProp.getName());
                identity.addProperty("type", typeHelper.format(idProp.getType()));                
            }
        }
        
        Map<String, PrimitiveIdInfoBean> idPropsInfo = EntityHelper.getPrimitiveIdentityPropertiesClosure(type, model, false);
        for (Map.Entry<String, PrimitiveIdInfoBean> idPropEntry : idPropsInfo.entrySet())
        {
            ConfigMap identity = new ConfigMap();
            metadata.addProperty("identity", identity);
            identity.addProperty("property", idPropEntry.getKey());
            identity.addProperty("type", typeHelper.format(idPropEntry.getValue().getIdProperty().getType()));
        }
        
        return metadata;
    }

	private ConfigMap configureNetworkSettings(StructuredType type)
	{
		// Creates the network setting configmap
		ConfigMap networkSettings = new ConfigMap();

		// Configure paging
		String pagingEnabled = AnnotationsUtil.getAnnotation(type, "DMS", "paging-enabled");
		// The paging block exists only when "paging-enabled" is annotated. The page size is added
		// only when that value parses as true. For example, "true" with no "page-size" gives
		// page-size "10", while "false" gives enabled "false" and no page size.
		if (pagingEnabled != null)
		{
			ConfigMap paging = new ConfigMap();
			networkSettings.addProperty("paging", paging);
			paging.addProperty("enabled", pagingEnabled);
			boolean pagingValue = Boolean.valueOf(pagingEnabled);
			if (pagingValue)
			{
				String pageSize = AnnotationsUtil.getAnnotation(type, "DMS", "page-size");
				if(pageSize == null)
					pageSize = DEFAULT_DESTINATION_PAGE_SIZE;
				paging.addProperty("page-size", pageSize);
			}
		}

		// Configure reconnect
		String reconnectFetch = AnnotationsUtil.getAnnotation(type, "DMS", "reconnect-fetch");
		if (reconnectFetch != null)
		{
			ConfigMap reconnect = new ConfigMap();
			networkSettings.addProperty("reconnect", reconnect);
			reconnect.addProperty("fetch", reconnectFetch);
		}

		// Configure cluster
		String clusterRef = AnnotationsUtil.getAnnotation(type, "DMS", "cluster-ref");
		if (clusterRef != null)
		{
			ConfigMap cluster = new ConfigMap();
			networkSettings.addProperty("cluster", cluster);
			cluster.addProperty("ref", clusterRef);
			// "shared-backend" is read only when a cluster reference is present.
			String sharedBackend = AnnotationsUtil.getAnnotation(type, "DMS", "shared-backend");
			if (sharedBackend != null)
				cluster.addProperty("shared-backend", sharedBackend);
		}

		return networkSettings;
	}

	private ConfigMap configureServerSettings(StructuredType type)
	{
    	ConfigMap serverSettings = new ConfigMap();

    	// Setup security constraints on server
    	setSecurityConstraint(type, serverSettings, "read-security-constraint-ref", "read-security-constraint");
    	setSecurityConstraint(type, serverSettings, "update-security-constraint-ref", "update-security-constraint");
    	setSecurityConstraint(type, serverSettings, "delete-security-constraint-ref", "delete-security-constraint");
    	setSecurityConstraint(type, serverSettings, "create-security-constraint-ref", "create-security-constraint");
    	setSecurityConstraint(type, serverSettings, "count-security-constraint-ref", "count-security-constraint");

       	// Update conflict mode
    	String updateConflictMode = AnnotationsUtil.getAnnotation(type, "DMS", "update-conflict-mode");
    	if (updateConflictMode != null)
    		serverSettings.addProperty("update-conflict-mode", updateConflictMode);

    	// Delete conflict mode
    	String deleteConflictMode = AnnotationsUtil.getAnnotation(type, "DMS", "delete-conflict-mode");
    	if (deleteConflictMode != null)
    		serverSettings.addProperty("delete-conflict-mode", deleteConflictMode);
    	
    	// cluster-message-routing
    	String clusterMessageRouting = AnnotationsUtil.getAnnotation(type, "DMS", "cluster-message-routing");
    	if (clusterMessageRouting != null)
        	serverSettings.addProperty("cluster-message-routing", clusterMessageRouting);
    	
       	return serverSettings;
	}

	private void setSecurityConstraint(StructuredType type, ConfigMap serverSettings, String annotationItem, String configString)
	{
		// Set the security constraint for the given operation; a view without one
		// takes it from its first persistent entity source
		String securityConstraintRef = AnnotationsUtil.getAnnotation(type, "DMS", annotationItem);
		// A view without its own constraint takes the first source whose leaf type is a persistent
		// entity. The search stops there even if that entity has no constraint for this operation.
		if (type.isView() && (securityConstraintRef == null))
		{
			for (Source source : ((View)type).getSources())
			{
				// Is it an entity ?
			   if (source.getType().getLeafType().isPersistentEntity())
			   {
				   // Then we need to get the security constraint from it
				   securityConstraintRef = AnnotationsUtil.getAnnotation((Entity)source.getType().getLeafType(), "DMS", annotationItem);
				   break;
			   }				
			}
		}

	  	// No server entry is written when neither the type nor the fallback source defines a
	  	// constraint.
	  	if (securityConstraintRef != null)
	  	{
	       	ConfigMap securityConstraint = new ConfigMap();
	       	serverSettings.addProperty(configString, securityConstraint);
	       	securityConstraint.addProperty("ref", securityConstraintRef);
	  	}    		
	}
	
	/**
	 * Each entity must be registered by this manager, and its non-derived properties must match
	 * the deployed definition. A passing entity adds the model to that destination's referencing
	 * set before the next entity is checked, so a later failure leaves those earlier additions in
	 * place.
	 */
	private void checkIntrospectedEntitiesForDeployment (Model model, Collection<StructuredType> introspectedEntities)
    {
        for (StructuredType introspectedEntity : introspectedEntities)
        {
            // check whether the data destination already deployed in the system for current introspected entity
            String dataDestinationName = GenerationUtils.getIntrospectedDestinationName( introspectedEntity );
            DataDestinationDeploymentInfo deployedDataDestinationInfo =getDataDestinationDeploymentInfoByName( dataDestinationName );
            if ( deployedDataDestinationInfo == null )
            {
                log.debug ("FiberDestinationManager: Error while creating destinations for model " + model.getName() + ": introspected data destination : "
                    + dataDestinationName + " is not deployed in the system yet"); 
                
                // create a fiber exception to be thrown out and carry the dataDestination name & model name
                FiberDeployException fiberDeployException = new FiberDeployException();
                fiberDeployException.setMessage( INTROSPECTED_DATADESTINATION_NOT_DEPLOYED_ERROR, new Object[] { model.getName(), dataDestinationName }  );
                throw fiberDeployException;
            }   
           
            // check whether the entity definition in the current model matches the introspected entity in the specified data destination
            String mismatchDetailMessage = doesIntrospectedEntityDefinitionMatch (introspectedEntity, deployedDataDestinationInfo.getDataDestination() );
            if (mismatchDetailMessage != null)
            {
                log.debug ("FiberDestinationManager: Error while validating introspected entity definition for model " + model.getName() + ": "
                    + "defintion of the introspected entity : " + introspectedEntity.getName() 
                    + " does not match with entity definition in data destination: " + dataDestinationName
                    + ". The definition difference is: " + mismatchDetailMessage); 
                
                FiberDeployException fiberDeployException = new FiberDeployException();
                fiberDeployException.setMessage( INTROSPECTED_ENTITY_DEFINITION_NOT_MATCH, new Object[] { model.getName(), 
                    introspectedEntity.getName(), dataDestinationName, mismatchDetailMessage }  );
                throw fiberDeployException;
            }           
            
            // add current model to the referencing model set for the data destination
            deployedDataDestinationInfo.addModelToReferencingModelSet( model.getName() );
        } 
    }
	
    /**
     * Returns null when the definitions match, otherwise a newline-separated description. The size
     * check also reports properties that exist only in the deployed entity. For example, current
     * {id, name} against deployed {id, title} has equal sizes and gives one line, for "name".
     */
    private String doesIntrospectedEntityDefinitionMatch(StructuredType currentType, DataDestination deployedDataDestination)
    {
        // get deployed data destination entity definition
        DataModelAssembler assembler = (DataModelAssembler)deployedDataDestination.getFactoryInstance().lookup();
        // The deployed destination's assembler is cast to DataModelAssembler, so the introspected
        // destination must have been created with one.
        Entity deployedEntity = assembler.getEntity();
        
        // check whether the definition match, only check all data fields since all data fields needs to match
        Collection<Property> currentDataProperties = currentType.getNonDerivedProperties();
        Collection<Property> existingDataProperties = deployedEntity.getNonDerivedProperties();
        StringBuffer detailMessage = null;
        if ( currentDataProperties.size() != existingDataProperties.size() )
        {
            detailMessage = new StringBuffer() ;
            detailMessage.append( "Entity definition does not match, " 
                + "current entity data property size is " + currentDataProperties.size() 
                + " while existing entity data property size is " 
                + existingDataProperties.size() );
        }
        for (Property currentDataProperty : currentDataProperties)
        {
            if( !containsDataProperty( existingDataProperties, currentDataProperty ))
            {
                if ( detailMessage == null)
                {
                    detailMessage = new StringBuffer() ;
                }
                else
                {
                    detailMessage.append( '\n' );
                }
                detailMessage.append("Entity definition does not match, DataProperty: " 
                    + currentDataProperty.getName()
                    + " does not exist in deployed entity definition, or the DataProperty definition does not match") ;
            }
        }
            
        if ( detailMessage != null)
        {
            // not match error message
            return detailMessage.toString() ;
        }
        else
        {
            return null ;
        }
    }
    
    private boolean containsDataProperty( Collection<Property> dataProperties, Property dataProperty )
    {
        for ( Property existingDataProperty : dataProperties )
        {
            if ( existingDataProperty.equalsModuloTermsAndStyles( dataProperty ) )
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * An entry with the same destination name is replaced. The owner model and type are kept for
     * table lookups and view manager resolution.
     */
    private void updateDataDestinationRegistry (DataDestination dataDestination, Model model, StructuredType type)
    {
        String destinationName = dataDestination.getId();
        DataDestinationDeploymentInfo dataDestinationDeploymentInfo = new DataDestinationDeploymentInfo (destinationName, model, type );
        dataDestinationDeploymentInfo.setDataDestination( dataDestination );
        dataDestinationRegistry.put( destinationName, dataDestinationDeploymentInfo );
    }
    
	protected boolean needToConfigRuntimeDestinationForService(Model model, Service service)
    {
        String doDeployService =
                AnnotationsUtil.getAnnotationFromDefinitionOrModel(model, service, "DestinationInfo", "create-destination");
        // Boolean.parseBoolean returns false for null, so only an explicit "true" on the service
        // or the model creates a destination. Managed remoting services never get a remoting
        // destination here.
        return Boolean.parseBoolean(doDeployService) && !GenerationUtils.isManagedRemotingService(service);
    }

	/**
	 * With no service package the model name is used. For example, model "crm" with service
	 * "OrderService" gives "crm.OrderService". The class must load through the message broker's
	 * class loader, or deployment of the remoting destination fails.
	 */
	protected String resolveRemoteClassName(Model model, Service service)
    {
        // the remoting class is resolved from the service package and the service name
        String servicePackage = GenerationUtils.getServicePackage(model, service);
        if (servicePackage == null)
        {
            // fall back to the model name as package name
            servicePackage = model.getName();
        }
        String className = servicePackage + "." + service.getName();
        boolean isValid = true;
        try
        {
            MessageBroker messageBroker = remotingService.getMessageBroker();
            ClassUtil.createClass(className, messageBroker.getClassLoader());
        }
        catch (RuntimeException re)
        {
            isValid = false;
        }
        if (!isValid)
            throw new RuntimeException("Can not create class: \"" + className + "\". " +
                                       "Please check the service code generation workflow and make sure that the class is compiled and deployed on the server.");
        return className;
    }

	/**
	 * Matching is case-insensitive. A null or unrecognized scope falls back to "application".
	 */
	protected String getScopeForService(Service service)
    {
        String scope = service.getAnnotationItem("DestinationInfo", "scope");
        if ("session".equalsIgnoreCase(scope))
            return "session";
        if ("request".equalsIgnoreCase(scope))
            return "request";
        return "application";
    }

    protected String getSecurityConstraintRefForService( Service service )
    {
        return service.getAnnotationItem("DestinationInfo", "security-constraint-ref");
    }
    
    //
    // Resolves the hibernate manager of a view from the entities among its sources.
    // An introspected entity takes the manager of the deployed data destination it
    // comes from; any other entity takes the manager of the current model. The
    // last entity of each kind in the source list decides, and a manager from the
    // current model wins over an introspected one.
    //
    // Returns null if no valid hibernate manager can be found for the view.
    //
    private String resolveHibernateManagerForView ( Model model, View view )
    {
        String introspectedHibernateManagerName = null;
        String currentModelHibernateManagerName = null;
        
        for ( Source source : view.getSources() )
        {
            Type type = source.getType().getLeafType();        
            if ( type.isEntity() )
            {
                Entity entity = (Entity) type;
                
                if ( GenerationUtils.isIntrospectedEntity( entity ) )
                {
                    // is an introspected entity, we can get the hibernate manager 
                    // from the deployed data destination
                    String dataDestinationName = GenerationUtils.getIntrospectedDestinationName(entity);
                    DataDestinationDeploymentInfo deployedDataDestinationInfo =
                            getDataDestinationDeploymentInfoByName( dataDestinationName );
                    // The registry lookup is used without a null check. This relies on
                    // checkIntrospectedEntitiesForDeployment having already confirmed every
                    // introspected destination is registered, which
                    // createDataManagementDestinations does before creating any destination.
                    DataDestination deployedDataDestination = deployedDataDestinationInfo.getDataDestination(); 
                    
                    DataModelAssembler assembler = (DataModelAssembler)deployedDataDestination.getFactoryInstance().lookup();
                    Entity deployedEntity = assembler.getEntity();
                    Model originalModel = assembler.getModel(); 
                    introspectedHibernateManagerName =
                            getHibernateManagerName( originalModel, deployedEntity );                
                }
                else
                {
                    // current model contains this entity definition, so can use it to resolve view hibernate manager name
                    currentModelHibernateManagerName =
                            getHibernateManagerName(model, entity);
                }
            }
        }
        
        // An empty manager name counts as none, so a source whose data source identifier is empty
        // never decides the result.
        if ( currentModelHibernateManagerName != null && !currentModelHibernateManagerName.equals( "" ) )
        {
            return currentModelHibernateManagerName;
        }
        else if( introspectedHibernateManagerName != null && !introspectedHibernateManagerName.equals( "" ))
        {
            return introspectedHibernateManagerName;
        }
        else
        {
            return null;
        }               
    }
    
    private String getHibernateManagerName(Model model, Entity entity)
    {
        String  dataSourceName = DataSourceAnnotationsUtil.getDataSourceIdentifier(model, entity );
        if( dataSourceName != null && !dataSourceName.equals( "" ) )
        {
            // For example, model "crm" with data source "mainDS" gives "crm.mainDS". A null or
            // empty data source gives null.
            return model.getName() + "." + dataSourceName;
        }
        return null;
    }
	
	/**
	 * When the service is missing or not yet started, nothing is started and no error is raised.
	 * The first failure stops the loop: destinations before it stay started and later ones are not
	 * started.
	 */
	protected void startDataManagementDestinations(Set<String> destinations)
    {
        // Destinations are only started here if the data service has already been started
		if (dataService != null && dataService.isStarted())
        {
		    for (String name : destinations)
            {
                try
                {
                    log.debug ( "FiberDestinationManager: Starting Data Management Destination: " + name);
	                dataService.getDestination(name).start();
                }
                catch (RuntimeException rte)
                {
                	log.debug ( "FiberDestinationManager: Error starting Data Management Destination: " + rte.toString());
                    throw rte;
                }
                catch (Throwable t)
                {
                	log.debug ( "FiberDestinationManager: Error starting Data Management Destination: " + t.toString());
                    // The wrapper takes the original throwable's message and the throwable
                    // itself as its cause.
                    throw new RuntimeException(t.getMessage(), t);
                }
	                        
            }
            
        }
    }

	protected void startServiceDestinations(Set<String> destinations)
	{
		if (remotingService != null && remotingService.isStarted())
	    {
            for (String name : destinations)
            {
                try
                {
                    log.debug ( "FiberDestinationManager: Starting Remoting Destination: " + name);
                    remotingService.getDestination(name).start();
                }
                catch (RuntimeException rte)
                {
                	log.debug ( "FiberDestinationManager: Error starting Remoting Destination: " + rte.toString());
                    throw rte;
                }
                catch (Throwable t)
                {
                	log.debug ( "FiberDestinationManager: Error starting Data Management Destination: " + t.toString());
                    // Same wrapping as for data destinations: the original throwable's message,
                    // and the throwable as the cause.
                    throw new RuntimeException(t.getMessage(), t);
                }
            }
        }
	}
	
	// Following are the methods for accessing class members
	
	// get the deployed data destination info by data destination name
    public DataDestinationDeploymentInfo getDataDestinationDeploymentInfoByName( String dataDestinationName )
    {
        // Returns null when no destination of that name was deployed by this manager.
        return dataDestinationRegistry.get( dataDestinationName );
    }
	
    // removes all non LCDS entities -- RPC entities, to allow only LCDS entities getting deployed 
    protected Collection<StructuredType> removeUndesiredEntities (Collection<StructuredType> collection)
    {
        return ModelUtil.removeNonLCDSEntities( collection );
    }
    
    // gets the model entity dependency information, used to remove the current
    // model from the model set which referenced a data destination
    protected ModelDependencyInfo analyzeModelDependency( Model model )
    {
        return ModelUtil.analyzeModelDependency( model );
    }
}
