/*
 * Turns FML model documents into running data and remoting destinations, and keeps a registry of
 * the deployed models. At startup, initialize does four things in turn: it checks that the message
 * broker has a data service and a remoting service, registers the deployment listeners, builds the
 * model store and the bean class pool, and then redeploys the models the store lists, in
 * dependency order. deploy, deployFromPersistence and startup share one path. loadModel parses and
 * resolves the FML, and deploy_internal drives the listeners through their before, deploy and
 * after phases, applies the chosen Hibernate schema change and records the model in
 * deployedModels. Listener rollbacks undo destinations when a later step fails, and the operations
 * that look up or change deployed models after startup are synchronized on the service instance.
 */
package fiber.data.services;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.Model;
import fiber.core.api.ModelLoader;
import fiber.core.api.type.StructuredType;
import fiber.core.impl.BuildContextImpl;
import fiber.core.impl.FmlModelPersistenceFactory;
import fiber.core.impl.LocationImpl;
import fiber.core.util.StringUtils;
import fiber.data.FiberException;
import fiber.data.assemblers.EntityBeanGenerator;
import fiber.gen.util.GenerationUtils;
import fiber.tools.annotations.DataSourceAnnotationsUtil;
import fiber.tools.annotations.ManagedRemotingValidator;
import fiber.tools.annotations.ServerAnnotationValidator;
import fiber.tools.annotations.ViewValidator;

import flex.data.DataService;
import flex.data.assemblers.HibernateAssembler;
import flex.data.assemblers.HibernateManager;
import flex.messaging.FlexContext;
import flex.messaging.config.ConfigMap;
import flex.messaging.log.Log;
import flex.messaging.log.Logger;
import flex.messaging.services.AbstractBootstrapService;
import flex.messaging.services.RemotingService;
import flex.messaging.services.Service;
import flex.messaging.util.ClassUtil;

import java.io.BufferedReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

import org.hibernate.HibernateException;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Settings;
import org.hibernate.dialect.Dialect;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;

/**
 * The Model Deployment Service is responsible for converting a model into an
 * application by creating the necessary Data Services and other resources to
 * allow data access by FLEX clients.
 */
public class ModelDeploymentService extends AbstractBootstrapService
{
    @SuppressWarnings({ "unused" })
    public static final String AdobePatentID_B1055 = "AdobePatentID=\"B1055\"";

    @Deprecated
    public static final String SERVICE_NAME = "model-deploy-service";

    /**
     * Numeric message codes that go, with their arguments, to setMessage on FiberDeployException
     * or ModelValidationException when an operation fails.
     */
    private static final int MODEL_EXISTS_ERROR             = 50300;
    private static final int MODEL_LOAD_ERROR               = 50301;
    private static final int MODEL_READ_ERROR               = 50302;
    private static final int MODEL_VALIDATE_ERROR           = 50303;
    private static final int UNDEPLOY_MODEL_NOT_DEPLOYED_ERROR = 50305;
    private static final int DDL_MODEL_NOT_DEPLOYED_ERROR   = 50306;
    private static final int DDL_ERROR                      = 50307;
    private static final int BAD_MODEL_NAME                 = 50309;
    private static final int UNDEPLOY_DESTINATION_EXCEPTION = 50310;
    private static final int UNDEPLOY_DELETE_FAILED         = 50311;
    private static final int ERROR_UPDATING_DB              = 50314;
    private static final int DEPENDENCY_CHECK_MODEL_NOT_DEPLOYED_ERROR = 50315;

    /**
     * Codes thrown by initialize when the broker has no data service or no remoting service;
     * unlike the codes above, they are public.
     */
    public static final int CANT_FIND_DATA_SERVICE = 50318;
    public static final int CANT_FIND_REMOTING_SERVICE = 50319;

    /**
     * Keys read from the service's ConfigMap in initialize; model-listener-class is read as a
     * list, so several listener classes can be configured.
     */
    public static final String MODEL_PERSISTENCE_DIRECTORY  = "model-persistence-directory";
    public static final String MODEL_PERSISTENCE_CLASS      = "model-persistence-class";
    public static final String BEAN_CLASS_POOL_PROVIDER_CLASS = "bean-class-pool-provider-class";
    public static final String MODEL_LISTENER_CLASS = "model-listener-class";

    /**
     * Chooses what a deployment does to the database tables behind a model: NONE leaves them
     * alone, RECREATE drops and recreates them, and UPDATE alters them in place with Hibernate's
     * SchemaUpdate.
     */
    public  static enum DBUpdateMode
    {
        NONE,
        RECREATE,
        UPDATE;
        
        /**
         * Parses a mode leniently, trimming and upper-casing the text before valueOf, so " update
         * " gives UPDATE, while null or an unknown word such as "bogus" falls back to NONE instead
         * of throwing.
         */
        public static DBUpdateMode fromString(String in)
        {
            if (in != null)
            {
                try
                {
                    return DBUpdateMode.valueOf(in.trim().toUpperCase());
                }
                catch (IllegalArgumentException e)
                {
                }
            }
            return DBUpdateMode.NONE;
        }
    }
    
    /**
     * Selects which statements getDDL returns; ALL places the drop script ahead of the create
     * script.
     */
    public enum DDLStyle
    {
        CREATE,
        DROP,
        ALL
    }

    /**
     * Deployed models keyed by the name loadModel assigned, with slashes and backslashes turned
     * into dots; deploy_internal adds an entry only after the listeners and the database step have
     * succeeded.
     */
    private HashMap<String, Model> deployedModels = new HashMap<String,Model>();
    /**
     * Listeners notified in each deployment phase; as a HashSet it ignores a second add of an
     * equal listener and gives no defined notification order.
     */
    private Set<ModelDeploymentListener> listeners = new HashSet<ModelDeploymentListener>();

    /**
     * Null when no store could be created; deployModels then skips startup loading and deploy
     * skips saving.
     */
    private Persistence modelStore;
    /**
     * Supplies the class pool that the entity bean generator works with; null when
     * createBeanClassPoolProvider failed.
     */
    private ClassPoolProvider beanclassPoolProvider;
    /**
     * Built in initialize from the data service, the remoting service and the bean generator, and
     * used by getDependentModelNames and getModelByIntrospection to look up deployed destinations.
     */
    private FiberDestinationManager destinationManager;
    private EntityBeanGenerator entityBeanGenerator;

    private String persistenceClass; // the name of the user-specified Persistence implementation class
    private String persistenceDirectory; // used by the default Persistence implementation class
    private String beanClassPoolProviderClass; // the name of the user-specified ClassPoolProvider implementation class

    private Logger log;
    
    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public void initialize(String id, ConfigMap properties)
    {
        // The logger is assigned first because every check below reports its failure through it.
        log = Log.getLogger("Model.Deployment");
        
        this.log.info("ModelDeploymentService: initializing...");
        
        // Both services are looked up by class name on the broker; if either is missing,
        // initialization stops here with a FiberDeployException, before any listener, store or
        // class pool is set up.
        Service dataService = broker.getServiceByType(DataService.class.getName());
        if (dataService == null)
        {
            FiberDeployException ex = new FiberDeployException();
            ex.setMessage(CANT_FIND_DATA_SERVICE,
                          new Object[] {DataService.class.getName()});
            this.log.error(ex.getMessage());
            throw ex;
        }
        
        Service remotingService = broker.getServiceByType(RemotingService.class.getName());
        if (remotingService == null)
        {
            FiberDeployException ex = new FiberDeployException();
            ex.setMessage(CANT_FIND_REMOTING_SERVICE,
                          new Object[] {RemotingService.class.getName()});
            this.log.error(ex.getMessage());
            throw ex;
        }

        //read and load the model destination listeners
        List <String> listenerClasses = properties.getPropertyAsList(MODEL_LISTENER_CLASS, null);
        if (listenerClasses != null)
        {
            for (String listenerClass : listenerClasses)
            {
                // Each configured class is loaded with the broker's class loader and built with
                // its default constructor; an object that is not a ModelDeploymentListener is
                // logged and skipped rather than failing startup.
                Class<?> c = ClassUtil.createClass(listenerClass, broker.getClassLoader());
                Object o = ClassUtil.createDefaultInstance(c, null);
                if (!(o instanceof ModelDeploymentListener))
                {
                    String message = MessageFormat.format("Error Listener class {0} does not implement fiber.data.services.ModelDeploymentListener",listenerClass);
                    this.log.error(message);
                    continue;
                }
                addModelDeploymentListener((ModelDeploymentListener)o);
            }
        }
        
        //add the data service listener
        addModelDeploymentListener(new DataServiceDeploymentListener());

        //add the sap destination listener if SAP connector is enabled
        initSAPConnectorDeploymentListener();
        
        //read, create and initialize the model store
        persistenceClass = properties.getPropertyAsString(MODEL_PERSISTENCE_CLASS, null);
        // These settings are stored in fields before the store and pool are built, because
        // createPersistentStore and createBeanClassPoolProvider read the fields rather than the
        // ConfigMap.
        persistenceDirectory = properties.getPropertyAsString(MODEL_PERSISTENCE_DIRECTORY, null);
        beanClassPoolProviderClass = properties.getPropertyAsString(BEAN_CLASS_POOL_PROVIDER_CLASS, null);
        modelStore = createPersistentStore(properties);
        beanclassPoolProvider = createBeanClassPoolProvider();
        
        entityBeanGenerator = new EntityBeanGenerator();
        // This dereferences the provider directly, so createBeanClassPoolProvider has to have
        // returned an instance for initialization to get past this point.
        entityBeanGenerator.setClassPool(getBeanClassPoolProvider().getClassPool());
        
        // The listeners and the destination manager have to be in place before deployModels runs
        // below, because deploy_internal drives the listeners for each stored model.
        destinationManager = new FiberDestinationManager((DataService)dataService, (RemotingService)remotingService, entityBeanGenerator);

        //load and deploy the serialized models
        deployModels();
        
        this.log.info("ModelDeploymentService: initialization completed.");
    }

    /**
     * {@inheritDoc}
     */
    public void start()
    {
        // For NOP;
    }

    /**
     * {@inheritDoc}
     */
    public void stop()
    {
        // For NOP;
    }

    /**
     * Redeploys the models held in the store. A model that cannot be read or parsed is logged and
     * left out. The rest are ordered by ModelUtil.scheduleModelDeploymentByDependency, and each
     * one is deployed without touching the database. A failure in one model is logged so the next
     * model is still attempted.
     */
    protected void deployModels()
    {
        if (modelStore == null)
        {
            this.log.warn("The model store was undefined or unable to be created, stored models cannot be deployed");
            return;
        }
        
        // get list of previously deployed models
        List<String> modelNames = modelStore.getModels();

        Set<Model> modelSet = new HashSet<Model>();
        for (String modelName : modelNames)
        {
            this.log.debug("ModelDeploymentService: loading model " + modelName);
            
            Model model = null;
            try
            {
                // A loading failure caught as FiberException is logged and leaves model null, just
                // as a store read error does inside loadModelFromStore.
                model = loadModelFromStore(modelName);
            }
            catch (FiberException e)
            {
                this.log.error("ModelDeploymentService: Error loading model " + modelName + ": " + e.getMessage());
            }
            
            if(model != null){
                modelSet.add(model);
            }
            
        }

        // The returned list is the deployment order used below; the models still found in modelSet
        // are then logged as having unresolvable dependencies.
        List<Model> modelSchedulingSequence = ModelUtil.scheduleModelDeploymentByDependency(modelSet);
        //print log of unresolvable dependency model name
        for (Model model : modelSet)
        {
            this.log.error("Can not deploy model : " + model.getName() + " due to unresolvable model dependency");
        }

        //deploy models in their dependency sequence
        for (Model model : modelSchedulingSequence)
        {
            try
            {
                this.log.info("ModelDeploymentService: Deploying model " + model.getName());
                // At startup redeploy is false and the database is left alone; finalDeploymentStep
                // is true, so afterDeployModel fires inside deploy_internal, as the model is
                // already persisted.
                deploy_internal(model, false, DBUpdateMode.NONE, true);
            }
            // in case of any other unhandled exceptions, just catch and print so as to not block deployment of other models
            catch (FiberDeployException e)
            {
                this.log.error("ModelDeploymentService: Error deploying model " + model.getName() + ": " + e.getMessage());
            }
            catch (Exception e)
            {
                this.log.error("ModelDeploymentService: Error deploying model " + model.getName() + ": " + e.getMessage());
            }
        }
    }
    /**
     * Reads the stored FML and parses it, passing the store's location hint as the model location.
     * A PersistenceException is logged and turned into a null result, while load and validation
     * errors from loadModel still propagate to the caller.
     */
    private Model loadModelFromStore(String modelName)
    {
        try
        {
            // obtain FML
            String fml = modelStore.load(modelName);
            // deploy model
            return loadModel(modelName, fml, modelStore.getLocationHint(modelName));
        }
        catch (PersistenceException e)
        {
            this.log.error("ModelDeploymentService: Error reading model " + modelName + ": " + e.getMessage());
            return null;
        }
    }

    public String getPersistenceClass()
    {
        return persistenceClass;
    }

    public String getPersistenceDirectory()
    {
        return persistenceDirectory;
    }

    public Persistence getModelStore()
    {
        return modelStore;
    }

    public String getBeanClassPoolProviderClass()
    {
        return beanClassPoolProviderClass;
    }

    public ClassPoolProvider getBeanClassPoolProvider()
    {
        return beanclassPoolProvider;
    }

    public FiberDestinationManager getDestinationManager()
    {
        return destinationManager;
    }

    public EntityBeanGenerator getEntityGenerator()
    {
        return entityBeanGenerator;
    }

    /**
     * Looks up the stored key, so a name with slashes has to be given in its dotted form, for
     * example "sales.orders" rather than "sales/orders".
     */
    public synchronized Model getModel(String modelName)
    {
        return this.deployedModels.get(modelName);
    }

    /**
     * Deploy a model to LCDS.
     *
     * @param name The name of the model.
     * @param fml The FML document for the model.
     * @param redeploy Whether or not to do a "redeploy".  "Redeploying" an
     * existing model will remove the old model before deploying the new one.
     * @param dbMode What to do with the corresponding DB tables.  
     *
     * @throws FiberDeployException
     */
    public synchronized void deploy(String name, String fml, boolean redeploy, DBUpdateMode dbMode) throws FiberDeployException
    {
        // Listener state carries the redeploy flag as a string, this service, and the DB mode when
        // one is given; it is made unmodifiable so no listener can change what the others see.
        Map<String,Object> state = new HashMap<String,Object>();
        state.put("MODEL_REDEPLOY", String.valueOf(redeploy));
        state.put("DEPLOYMENT_SERVICE_INSTANCE", this);
        if (dbMode != null)
        {
            state.put("DB_UPDATE_MODE", dbMode.toString());
        }
        state = Collections.unmodifiableMap(state);
        
        checkEmptyName(name);
        // Surrounding spaces are dropped, so " sales " and "sales" name the same model.
        name = name.trim();

        this.log.info("ModelDeploymentService: deploying model " + name + " - redeploy:" + redeploy + " dbMode:" + dbMode);
        
        // Models are kept under the name filterModelName produces, e.g. "sales/orders" is stored
        // as "sales.orders", so the trimmed name is checked as filtered.
        if (!redeploy && this.deployedModels.containsKey(filterModelName(name)))
        {
            FiberDeployException ex = new FiberDeployException();
            ex.setMessage(MODEL_EXISTS_ERROR, new Object[]{name});
            throw ex;
        }

        // load and validate model
        Model model = loadModel(name, fml, null);
        // From here on the name is the filtered one that loadModel set, so "sales/orders" becomes
        // "sales.orders" and the store and the registry use the same key.
        name = model.getName();
        
        // finalDeploymentStep is false, so afterDeployModel is held back until the FML has been
        // saved below.
        deploy_internal(model, redeploy, dbMode, false);
        
        // attempt to persist if all destinations were defined
        try
        {
            if (this.modelStore != null)
            {
                // deploy_internal has just stored the model under its filtered name, so this check
                // is always true here and the old copy is removed before saving. The store is
                // matched by class-name suffix, so any class whose name ends in "JcrPersistence"
                // skips the remove.
                if (this.deployedModels.containsKey(name) && !(this.modelStore.getClass().getName().endsWith("JcrPersistence")))
                {
                    // delete previous model if one exists; skipped for the Jcr store
                    this.modelStore.remove(name);
                }
                // The redeploy flag is handed to the store as well; what it does with it is up to
                // the Persistence implementation.
                this.modelStore.save(name, fml, redeploy);
            }

            // After-deploy notification comes only after the save, so listeners are not told about
            // a model whose save failed; without a store they are notified straight away.
            for (ModelDeploymentListener listener : listeners)
            {
                listener.afterDeployModel(model, state);
            }
        }
        // rolling back data services if we can't persist the model
        catch (PersistenceException e)
        {
            // A failed save undoes the whole deployment. Every listener in the set rolls back and
            // the registry entry added by deploy_internal is removed. The failure is then rethrown
            // as a FiberDeployException carrying the store's message and cause.
            this.log.info("Unable to persist model, removing destinations");
            
            for (ModelDeploymentListener listener : listeners)
            {
                listener.rollbackModelDeployment(model, state);
            }
            
            this.deployedModels.remove(name);
            
            FiberDeployException ex = new FiberDeployException();
            ex.setMessage(e.getMessage());
            ex.setRootCause(e.getCause());
            throw ex;
        }
    }
    
    
    /**
     * Deploy a model to LCDS from the model store persistence.
     *
     * @param name The name of the deployed model to handle.
     * @param redeploy Whether or not to do a "redeploy".  "Redeploying" an existing model will remove the old
     *                 model before deploying the new one.
     * @param dbMode What to do with the corresponding DB tables.
     * @throws FiberDeployException
     */
    public synchronized void deployFromPersistence(String name, boolean redeploy, DBUpdateMode dbMode) throws FiberDeployException
    {
        // A store read error leaves model null and the call returns quietly, while parse or
        // validation errors from loadModel are thrown. The model is not saved again, and
        // afterDeployModel fires inside deploy_internal because finalDeploymentStep is true.
        Model model = loadModelFromStore(name);
        if(model != null){
            deploy_internal(model, redeploy, dbMode, true);
        }
    }


    /**
     * Undeploy a deployed model.
     *
     * @param name The name of the model to undeploy.
     * @throws FiberDeployException
     */
    public synchronized void undeploy(String name) throws FiberDeployException
    {
        // Strict form: a model that is not deployed, or a failure while removing its destinations
        // or its stored copy, raises a FiberDeployException.
        this.undeploy(name, false);
    }
    
    
    /**
     * Undeploy a deployed model, with the option to force the undeployment.  
     *
     * @param name The name of the model to undeploy.
     * @param ignoreErrors Allow the undeploy to continue and remove the model from the deployed model list even if errors occur. Optional, default is false.
     * @throws FiberDeployException
     */
    public synchronized void undeploy(String name, boolean ignoreErrors) throws FiberDeployException
    {
        // Unlike deploy, the undeploy state holds only this service and no redeploy flag or DB
        // mode.
        Map<String,Object> state = new HashMap<String,Object>();
        state.put("DEPLOYMENT_SERVICE_INSTANCE", this);
        state = Collections.unmodifiableMap(state);
        
        checkEmptyName(name);
        name = name.trim();
        
        this.log.info("Undeploying model " + name);

        // The trimmed name is matched as given, with no slash-to-dot conversion, so a model stored
        // as "sales.orders" has to be undeployed under that dotted name. With ignoreErrors, a
        // missing model is a silent no-op.
        if (!this.deployedModels.containsKey(name))
        {
            if (ignoreErrors)
                return;
            
            FiberDeployException ex = new FiberDeployException();
            ex.setMessage(UNDEPLOY_MODEL_NOT_DEPLOYED_ERROR, new Object[]{name});
            throw ex;
        }

        Model model = this.deployedModels.get(name);

        // Every listener gets beforeUndeployModel before any of them removes destinations.
        for (ModelDeploymentListener listener : listeners)
        {
            listener.beforeUndeployModel(model, state);
        }

        // remove destinations
        Exception removeEx = null;
        // One try wraps the whole loop, so the first listener that throws stops the remaining
        // ones. The error is kept and reported only after the model has been dropped from the
        // registry and from the store.
        try
        {
            for (ModelDeploymentListener listener : listeners)
            {
                listener.undeployModel(model, state);
            }
        }
        catch (Exception e)
        {
            this.log.warn("Exception removing destinations for model " + name + ": " + e.toString());
            removeEx = e;
        }

        // clean up after this - if an error occurred, assume it could not be
        // redeployed with the same data.
        this.deployedModels.remove(name);

        // remove from persistent store
        boolean removeFailed = false;
        // The store is asked to remove the model even with ignoreErrors; only a failed remove
        // without ignoreErrors is recorded. Without a store this step is skipped.
        if (this.modelStore != null && !this.modelStore.remove(name) && !ignoreErrors)
        {
            this.log.warn("Unable to remove model '" + name + "' from persistent storage on undeploy");
            removeFailed = true;
        }

        // A destination error is reported ahead of a store removal failure, and either one skips
        // the after-undeploy notification below.
        if (removeEx != null && !ignoreErrors)
        {
            FiberDeployException ex = new FiberDeployException();
            ex.setMessage(UNDEPLOY_DESTINATION_EXCEPTION, new Object[]{name, removeEx.toString()});
            throw ex;
        }

        if (removeFailed)
        {
            FiberDeployException ex = new FiberDeployException();
            ex.setMessage(UNDEPLOY_DELETE_FAILED, new Object[]{name});
            throw ex;
        }
        
        // Reached only when nothing was thrown above, so afterUndeployModel marks a completed
        // undeploy.
        for (ModelDeploymentListener listener : listeners)
        {
            listener.afterUndeployModel(model, state);
        }
    }

    /**
     * Get the DDL for the specified deployed model.
     *
     * @param name The name of the model.
     * @param what Which statements to generate: CREATE, DROP or both.
     *
     * @return A String array containing the DDL for the model's database
     * tables.
     * @throws FiberDeployException
     */
    public synchronized String[] getDDL(String name, DDLStyle what) throws FiberDeployException
    {
        checkEmptyName(name);
        name = name.trim();

        if (Log.isDebug())
        {
            this.log.debug("Retrieving DDL for model " + name);
        }

        // A name that is not in deployedModels is rejected before any Hibernate manager is
        // consulted, so the DDL comes only from deployed models.
        if (!this.deployedModels.containsKey(name))
        {
            FiberDeployException ex = new FiberDeployException();
            ex.setMessage(DDL_MODEL_NOT_DEPLOYED_ERROR, new Object[]{name});
            throw ex;
        }
        
        
        try
        {
            //Search by model name because dsName may contain a model separator
            Set<HibernateManager> hibernateManagers = getHibernateManagersForModel(name);
            
            ArrayList<String> ddlArrayList = new ArrayList<String>();

            // Each manager's script is appended in turn. The managers come from a HashSet, so the
            // order between managers is not fixed, though each manager's own statements stay
            // together. A null array adds nothing.
            for (HibernateManager hibernateManager : hibernateManagers)
            {
                String[] ddlStrings = getDDL(hibernateManager, what);
                if (ddlStrings != null)
                {
                    ddlArrayList.addAll(Arrays.asList(ddlStrings));
                }
            }
            
            // The array is empty when no manager key begins with the model name followed by a dot.
            return ddlArrayList.toArray(new String[ddlArrayList.size()]);   
        }
        catch (HibernateException e)
        {
            FiberDeployException ex = new FiberDeployException();
            ex.setMessage(DDL_ERROR, new Object[]{name, e.toString()});
            ex.setRootCause(e);
            throw ex;
        }
    }
    
    
    /**
     * Collects the Hibernate managers whose key in HibernateAssembler's shared map begins with the
     * model name plus a dot, so model "sales" matches "sales.Order" but not "salesArchive.Order".
     * Null keys are skipped, and an empty set comes back when nothing matches.
     */
    private Set<HibernateManager> getHibernateManagersForModel(String modelName)
    {
        Map<String, HibernateManager> hibernateManagers = HibernateAssembler.getHibernateManagerMap();
        HashSet<HibernateManager> hibernateManagerSet = new HashSet<HibernateManager>();
        for (Map.Entry<String,HibernateManager> entry : hibernateManagers.entrySet())
        {
            String key = entry.getKey();
            
            if (key != null && key.startsWith(modelName + "."))
            {
                hibernateManagerSet.add(entry.getValue());
            }
        }
        
        return hibernateManagerSet;
    }
    

    /**
     * Builds the scripts from the manager's Hibernate Configuration, using the dialect named in
     * its properties. For ALL with 2 drop and 3 create statements, the result has length 5: the
     * drops sit at indexes 0 and 1 and the creates at 2 to 4.
     */
    private String[] getDDL(HibernateManager mgr, DDLStyle what)
    {
        Configuration cfg = mgr.getConfiguration();
        // Hibernate throws a HibernateException when the configuration names no dialect; the
        // public getDDL wraps that into DDL_ERROR.
        Dialect dialect = Dialect.getDialect(cfg.getProperties());
        if (what.equals(DDLStyle.ALL))
        {
            String[] dropSQL = cfg.generateDropSchemaScript(dialect);
            String[] createSQL = cfg.generateSchemaCreationScript(dialect);
            String[] res = new String[dropSQL.length+createSQL.length];
            System.arraycopy(dropSQL, 0, res, 0, dropSQL.length);
            System.arraycopy(createSQL, 0, res, dropSQL.length, createSQL.length);        
            return res;
        }
        else if (what.equals(DDLStyle.DROP))
        {
            return cfg.generateDropSchemaScript(dialect);
        }
        // CREATE
        else
        {
            return cfg.generateSchemaCreationScript(dialect);
        }
    }

    public synchronized List<String> list()
    {
        if (Log.isDebug())
        {
            this.log.debug("Retrieving list of models");
        }

        // A copy of the key set, so callers can change the list without touching the registry;
        // names come in their dotted form and in no fixed order.
        return new ArrayList<String>(this.deployedModels.keySet());
    }

    public synchronized boolean isDeployed(String name)
    {
        checkEmptyName(name);
        name = name.trim();
        
        if (Log.isDebug())
        {
            this.log.debug("Checking isDeployed for model " + name);
        }

        // As in undeploy, the trimmed name is matched as given, with no slash-to-dot conversion.
        return this.deployedModels.containsKey(name);
    }


    /**
     * First, gather the list of <code>owningDestination</code>, in the model, which needs to be resolved from the DB table.
     * Then, look up the deployment info of each <code>owningDestination</code> and 
     * return the complete set of direct referencing model names of these <code>owningDestination</code>
     * 
     * @param name
     * @return Set<String>: all of the direct referencing model names of the <code>owningDestination</code> in the model
     *                      with the given modelName
     * @throws FiberDeployException when the given model is not deployed 
     */
    public synchronized Set<String> getDependentModelNames(String name) throws FiberDeployException
    {
        checkEmptyName(name);
        name = name.trim();
        
        if (Log.isDebug())
        {
            this.log.debug("Check model dependency " + name);
        }
        
        if (!this.deployedModels.containsKey(name))
        {
            FiberDeployException ex = new FiberDeployException();
            ex.setMessage(DEPENDENCY_CHECK_MODEL_NOT_DEPLOYED_ERROR, new Object[]{name});
            throw ex;
        }
        
        Model model = this.deployedModels.get(name);
        // ModelUtil works out which owning destinations the model relies on. For each one, the
        // destination manager's deployment record supplies the models referencing it, and the
        // names are merged into one set. Destinations without a record are skipped, so the result
        // can be empty.
        ModelDependencyInfo modelDependencyInfo = ModelUtil.analyzeModelDependency(model);
        Set<String> owningDestinationNames = modelDependencyInfo.getOwningDestinationNames();
        
        HashSet<String> dependentModels = new HashSet<String>();
        for (String destinationName : owningDestinationNames)
        {
            DataDestinationDeploymentInfo dataDestinationDeploymentInfo = destinationManager.getDataDestinationDeploymentInfoByName(destinationName);
            if (dataDestinationDeploymentInfo != null)
            {
                dependentModels.addAll(dataDestinationDeploymentInfo.getReferencingModelNames());
            }
        }
        return dependentModels;
    }
    
    
    /**
     * Provide introspection service for LCDS.  All structured types that map to the
     * data source and table provided in the passed in model will be added
     * @param originalModelXml - Model XML that we will introspect against
     * @return Returns a Model XML that contains the original entities along with introspected entities
     * @throws FiberDeployException
     */
    public synchronized String getModelByIntrospection(String originalModelXml) throws FiberDeployException
    {
        // The XML is deserialized under this fixed temporary name rather than any caller-supplied
        // model name.
        String modelName = "TempIntrospectionModel";
        Model modelToIntrospect = ModelSerializationUtil.deserializeModel(originalModelXml, modelName);

        // An unparsable document, or one with no structured types, is handed back unchanged rather
        // than re-serialized.
        if (modelToIntrospect == null)
            return originalModelXml;
        
        Collection<StructuredType> types = modelToIntrospect.getStructuredTypes();
        
        if ( (types == null) || (types.size() == 0) )
            return originalModelXml;
        
        //check all the DT in the current model
        for (StructuredType type : types)
        {
            //skip non-LCDS types and entities that are already introspected
            if ( !GenerationUtils.serverTypeIsLCDS(type) || GenerationUtils.isIntrospectedEntity(type))
                continue;
            
            // The type's data source and table are the lookup key; a deployed destination on the
            // same source and table has an owner model that supplies the introspected type.
            String dataSourceIdentifier = DataSourceAnnotationsUtil.getDataSourceIdentifier(modelToIntrospect, type);
            String databaseTableName = DataSourceAnnotationsUtil.getDatabaseTableName(type);
            //get the DataDestinationDeploymentInfo that maps to the current data source and table
            DataDestinationDeploymentInfo dataDestinationDeploymentInfo = destinationManager.queryDataDestinationByDataSourceAndTableName(dataSourceIdentifier, databaseTableName);
            
            // When no deployed destination matches, the type stays as written in the input.
            if (dataDestinationDeploymentInfo != null)
            {
                // replace the original type with the introspected type from the owning deployed model
                modelToIntrospect.removeStructuredType(type.getName());

                doEntityIntrospection(modelToIntrospect, dataDestinationDeploymentInfo);
            }
        }
        
        // Once the model has structured types, the returned XML is the re-serialized model, even
        // when no type was replaced.
        return ModelSerializationUtil.serializeModel(modelToIntrospect);
    }
    

    /**
     * Adds the introspected type to the target model. The source model is the owner model of the DataDestinationDeploymentInfo
     * @param targetModel model receiving the introspected type
     * @param dataDestinationDeploymentInfo dataDestinationDeploymentInfo
     */
    private static void doEntityIntrospection(Model targetModel, DataDestinationDeploymentInfo dataDestinationDeploymentInfo)
    {
        Model sourceModel = dataDestinationDeploymentInfo.getOwnerModel();
        StructuredType sourceType = dataDestinationDeploymentInfo.getStructuredType();
        DataServiceIntrospectionUtil.addIntrospectedTypeToModel(targetModel, sourceModel, sourceType);
    }
    
    
    /**
     * Not synchronized; a listener added after initialize takes part from the next deploy or
     * undeploy onward.
     */
    public void addModelDeploymentListener(ModelDeploymentListener listener)
    {
        listeners.add(listener);
    }

    public void removeModelDeploymentListener(ModelDeploymentListener listener)
    {
        listeners.remove(listener);
    }

    // helper method for performing internal model deployment - used by both deploy and startup load from disk
    private void deploy_internal(Model model, boolean redeploy, DBUpdateMode dbMode, boolean finalDeploymentStep) throws FiberDeployException
    {
        // Shared deployment core. beforeDeployModel runs for all listeners, then deployModel for
        // all, then the schema step. A FiberDeployException from either of the last two makes
        // every listener roll back, including listeners whose deployModel had not run yet, and is
        // then rethrown. Other exception types pass through without a rollback.
        Map<String,Object> state = new HashMap<String,Object>();
        state.put("MODEL_REDEPLOY", String.valueOf(redeploy));
        state.put("DEPLOYMENT_SERVICE_INSTANCE", this);
        if (dbMode != null)
        {
            state.put("DB_UPDATE_MODE", dbMode.toString());
        }
        state = Collections.unmodifiableMap(state);
        
        for (ModelDeploymentListener listener : listeners)
        {
            listener.beforeDeployModel(model, state);
        }

        // attempt to create all data services
        String name = model.getName();
          try
        {
            for (ModelDeploymentListener listener : listeners)
            {
                listener.deployModel(model, state);
            }
        }
        catch (FiberDeployException e)
        {
            for (ModelDeploymentListener listener : listeners)
            {
                  listener.rollbackModelDeployment(model, state);
            }
            throw e;
        }

        try
        {
            // replace the database
            updateDB(name, dbMode);
        }
        catch (FiberDeployException e)
        {
            for (ModelDeploymentListener listener : listeners)
            {
                  listener.rollbackModelDeployment(model, state);
            }
            throw e;
        }

        // record deployed model
        this.deployedModels.put(name, model);

        // The registry entry is written just above, only after both steps have succeeded, so a
        // failed deploy leaves deployedModels unchanged. deploy passes false here and fires
        // afterDeployModel itself once the FML is saved.
        if(finalDeploymentStep)
        {
            for (ModelDeploymentListener listener : listeners)
            {
                 listener.afterDeployModel(model, state);
            }
        }

    }

    /**
     * Applies the DB mode to each Hibernate manager registered under the model name, and NONE
     * returns before any manager is touched. Managers are handled one at a time; the first one
     * that reports errors throws, leaving the later managers unchanged.
     */
    private void updateDB(String name, DBUpdateMode mode) throws FiberDeployException
    {
        // False keeps Hibernate from printing the DDL to standard output; when RECREATE runs with
        // debug logging on, the statements go to the debug log instead.
        boolean printDDL = false;
        if (mode == DBUpdateMode.NONE)
        {
            return;
        }

        Set<HibernateManager> hibernateManagers = getHibernateManagersForModel(name);
        
        for (HibernateManager mgr : hibernateManagers)
        {
            Configuration configuration = mgr.getConfiguration();

            Settings settings = configuration.buildSettings();   
            
            List exceptions = null;
            
            if (mode == DBUpdateMode.RECREATE)
            {
                if (Log.isDebug())
                {
                    logSqlStatements(name,  configuration);
                }

                SchemaExport dropExport = new SchemaExport(configuration, settings);
                // Halting on error makes Hibernate stop at the first failing statement instead of
                // continuing through the script.
                dropExport.setHaltOnError(true);
                // drop(script=false, export=true) runs the drop statements against the database
                // without printing them.
                dropExport.drop(printDDL, true);

                SchemaExport createExport = new SchemaExport(configuration, settings);
                createExport.setHaltOnError(true);
                // execute(script=false, export=true, justDrop=false, justCreate=true) runs only
                // the create statements, because the tables were dropped just above.
                createExport.execute(printDDL, true, false, true);
                
                exceptions = createExport.getExceptions();              
            }
            else
            {
                SchemaUpdate updater = new SchemaUpdate(configuration, settings);
                // execute(script=false, doUpdate=true) compares the mappings with the live schema
                // and applies the differences to the database.
                updater.execute(printDDL, true);

                exceptions = updater.getExceptions();
            }

            // Any collected exceptions become one FiberDeployException, which deploy_internal
            // answers with a listener rollback.
            throwDeploymentExceptionIfExceptions(exceptions);
        }   
    }

    /**
     * Joins the exception messages, each followed by its cause's message when there is one, with
     * ": " between the parts. For example, exceptions "A" with cause "B" and "C" with no cause
     * give "A: B: C". An empty list returns normally.
     */
    private void throwDeploymentExceptionIfExceptions(List exceptions)
    {
        if (exceptions.size() > 0)
        {
            this.log.debug("SQL Export Failed with " + exceptions.size() + " Exceptions:");
            StringBuilder message = new StringBuilder();
            for (Iterator it = exceptions.iterator(); it.hasNext(); )
            {
                Exception exception = (Exception)it.next();
                this.log.debug("SQL Exception: "+exception.toString());
                message.append(exception.getMessage());
                Throwable cause = exception.getCause();
                if (cause != null)
                {
                    message.append(": ");
                    message.append(cause.getMessage());
                }
                if (it.hasNext())
                {
                    message.append(": ");
                }
            }
            FiberDeployException e = new FiberDeployException();
            e.setMessage(ERROR_UPDATING_DB, new Object[]{message.toString()});
            throw e;
        }
    }

    /**
     * Debug-only preview of the drop and create statements that RECREATE is about to run, built
     * with the same dialect lookup as getDDL.
     */
    private void logSqlStatements(String name, Configuration configuration)
    {
        this.log.debug("Attempting to drop and recreate tables for model " + name);
        Dialect dialect = Dialect.getDialect(configuration.getProperties());
        String[] dropSQL = configuration.generateDropSchemaScript(dialect);
        for (String line : dropSQL)
        {
            this.log.debug("Drop SQL: "+line);
        }
        String[] createSQL = configuration.generateSchemaCreationScript(dialect);
        for (String line : createSQL)
        {
            this.log.debug("Create SQL: "+line);
        }
    }

    /**
     * Parses FML into a Model and resolves it. A crash while parsing or resolving becomes
     * MODEL_LOAD_ERROR, and a null parse result becomes MODEL_READ_ERROR with the error count and
     * the collected messages. A model that fails to resolve becomes a ModelValidationException. On
     * success, the model is renamed to its filtered name.
     */
    private static Model loadModel(String name, String fml, String path) throws FiberDeployException,
                                                                         ModelValidationException
    {
        // Parser and resolver messages collect in this writer so they can be quoted in the read
        // and validation errors.
        Writer messages = new StringWriter();

        Model model;
        BuildContext buildContext;
        try
        {
            // The location is the store's path hint when one is given, otherwise the model name.
            Location location = new LocationImpl(path != null ? path : name);
            ModelLoader loader = new FmlModelPersistenceFactory().newModelLoader();
            buildContext = new BuildContextImpl(messages, 2);
            // The buffer is sized to the whole document. An empty FML string makes that size zero,
            // which BufferedReader rejects; that case and a null fml both land in the catch below
            // as MODEL_LOAD_ERROR.
            BufferedReader reader = new BufferedReader(new StringReader(fml), fml.length());
            model = loader.loadModel(reader, location, buildContext);
        }
        catch (Exception e) // Unhandled error when loading model
        {
            FiberDeployException ex = new FiberDeployException();
            ex.setMessage(MODEL_LOAD_ERROR, new Object[]{name, e.toString()});
            ex.setRootCause(e);
            throw ex;
        }

        if (model == null)
        {
            FiberDeployException ex = new FiberDeployException();
            ex.setMessage(MODEL_READ_ERROR,
                    new Object[]{buildContext.getErrorCount(), name, messages.toString()});
            throw ex;
        }

        boolean modelResolved;

        try
        {
            model.registerAnnotationValidator(new ServerAnnotationValidator());
            model.registerAnnotationValidator(new ManagedRemotingValidator());
            model.registerAnnotationValidator(new ViewValidator());

            modelResolved = model.resolve(buildContext);
        }
        catch (Exception e) // Unhandled error when loading model
        {
            FiberDeployException ex = new FiberDeployException();
            ex.setMessage(MODEL_LOAD_ERROR, new Object[]{name, e.toString()});
            ex.setRootCause(e);
            throw ex;
        }

        if (!modelResolved)
        {
            ModelValidationException ex = new ModelValidationException();
            ex.setMessage(MODEL_VALIDATE_ERROR, new Object[]{name,
                                                           messages.toString()});
            throw ex;
        }

        // Renaming happens after resolve, so validation runs under the name as supplied;
        // "sales\orders" resolves under that name and is returned as "sales.orders".
        name = filterModelName(name);
        model.setName(name);
        return model;
    }

    /**
     * Turns path separators into dots, so "a/b\c" becomes "a.b.c"; deploy's duplicate check and
     * loadModel both use it so their keys agree.
     */
    private static String filterModelName(String name)
    {
        return name.replace('\\', '.').replace('/', '.');
    }

    /**
     * Rejects a blank name with BAD_MODEL_NAME before any caller trims it or looks it up.
     */
    private void checkEmptyName(String name)
    {
        if (StringUtils.isBlank(name))
        {
            FiberDeployException ex = new FiberDeployException();
            ex.setMessage(BAD_MODEL_NAME);
            throw ex;
        }
    }

    /**
     * Creates the model store and returns null on failure, so startup continues without
     * persistence. With no class configured, or FilePersistence named explicitly, it builds a
     * FilePersistence on the configured directory or else on the real path of /WEB-INF/datamodel.
     * Otherwise it instantiates the named class.
     */
    private Persistence createPersistentStore(ConfigMap properties)
    {
        this.log.debug("ModelDeploymentService: Getting persistence class");

        Persistence instance = null;
        
        if ((this.persistenceClass == null) || FilePersistence.class.getName().equals(this.persistenceClass))
        {
            // if using the default implementation of FilePersistence, attempt to read the persist_directory from servlet context
            this.log.debug("ModelDeploymentService: Using default persistence class.");
            if (this.persistenceDirectory == null)
            {
                // getRealPath can return null, for example when the web application is not
                // expanded on disk; that case is logged and no store is made. A resolved path is
                // written back to the field, so getPersistenceDirectory reports it.
                ServletContext ctx = FlexContext.getServletConfig().getServletContext();

                // attempt to use real path if no directory was configured
                this.persistenceDirectory = ctx.getRealPath("/WEB-INF/datamodel");

                if (this.persistenceDirectory == null)
                {
                    String message = MessageFormat.format("Error: Unable to resolve default model persistence directory: {0}", "/WEB-INF/datamodel");
                    this.log.error(message);
                }
            }

            if (this.persistenceDirectory != null)
            {
                this.log.info("ModelDeploymentService: Using model deploy directory: " + this.persistenceDirectory);

                try
                {
                    instance = new FilePersistence(this.persistenceDirectory);
                }
                catch (RuntimeException rex)
                {
                    String message = MessageFormat.format("Error: Unable to configure data model persistence: {0}", rex.getMessage());
                    this.log.error(message);
                }
            }
        }
        else
        {
            this.log.info("ModelDeploymentService: Using custom persistence class "+this.persistenceClass);
            
            try
            {
                // The custom class is loaded through the broker's class loader and needs a default
                // constructor; a class that is not a Persistence is logged and yields null.
                Class<?> c = ClassUtil.createClass(this.persistenceClass, this.broker.getClassLoader());
                Object o = ClassUtil.createDefaultInstance(c, null);
                if (!(o instanceof Persistence))
                {
                    // The doubled quotes in the MessageFormat pattern print as single quotes
                    // around the class name.
                    String message = MessageFormat.format("Error Persistence class ''{0}'' does not implement fiber.data.services.Persistence", this.persistenceClass);
                    this.log.error(message);
                }
                else
                {
                    instance = (Persistence) o;
                    // initialize the custom store
                    if (ConfigurablePersistence.class.isAssignableFrom(instance.getClass()))
                    {
                        // A ConfigurablePersistence store receives the whole service ConfigMap, so
                        // its own settings sit alongside the keys this service reads.
                        ConfigurablePersistence cp = (ConfigurablePersistence)instance;
                        cp.initialize(properties);
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure, including one thrown by initialize, discards the instance, so a
                // half-configured store is not used.
                instance = null;
                String message = MessageFormat.format("Error: Unable to create persistence class ''{0}'': {1}", this.persistenceClass, e.toString());
                this.log.error(message);
            }
        }
        
        return instance;
    }
    
    
    /**
     * Mirrors createPersistentStore for the bean class pool. It uses the default
     * WebAppClassPoolProvider when no class, or that class, is named, and otherwise loads the
     * named class through the broker's class loader. Failures are logged and give null.
     */
    private ClassPoolProvider createBeanClassPoolProvider()
    {
        log.debug("ModelDeploymentService: Getting class pool provider class");
        ClassPoolProvider poolProvider = null;
        
        if (beanClassPoolProviderClass == null || 
            WebAppClassPoolProvider.class.getName().equals(beanClassPoolProviderClass))
        {
            log.debug("ModelDeploymentService: Using default bean class pool provider class.");
            try
            {
                   poolProvider = new WebAppClassPoolProvider();
            }
            catch (RuntimeException re)
            {   
                   String message = MessageFormat.format("Error: Unable to configure class pool provider: {0}", re.getMessage());
                   log.error(message);                        
            }
        }
        else
        {
            log.info("ModelDeploymentService: Using custom bean class pool provider " + beanClassPoolProviderClass);
            
            try
            {
                Class<?> c = ClassUtil.createClass(beanClassPoolProviderClass, broker.getClassLoader());
                Object o = ClassUtil.createDefaultInstance(c, null);
                if (!(o instanceof ClassPoolProvider))
                {
                    String message = MessageFormat.format("Error: ClassPoolProvider class ''{0}'' does not implement " + ClassPoolProvider.class.getName(), beanClassPoolProviderClass);
                    log.error(message);
                }
                else
                {
                    poolProvider = (ClassPoolProvider)o;
                }
            }
            catch (Exception e)
            {
                String message = MessageFormat.format("Error: Unable to create class pool provider''{0}'': {1}", beanClassPoolProviderClass, e.toString());
                log.error(message);
            }            
        }
        
        return poolProvider;
    }    
    
    /**
     * Registers the optional connector listener only when the connector library can be loaded: the
     * first createClass probes for the library, so a missing library fails before the listener
     * class is touched.
     */
    private void initSAPConnectorDeploymentListener()
    {
        try
        {
            ClassUtil.createClass("com.sap.conn.jco.JCo");
            Class sapclass = ClassUtil.createClass("com.adobe.livecycle.sap.service.SapModelDeploymentListener");
            Object listener = ClassUtil.createDefaultInstance(sapclass, ModelDeploymentListener.class);
            addModelDeploymentListener((ModelDeploymentListener)listener);
        }
        catch (Exception e)
        {
            warningMessageForSAP(e);
        }
        catch (Error e) // catch Errors as well
        {
            // Errors are caught too, because a missing library can surface as a linkage error such
            // as NoClassDefFoundError rather than as an exception.
            warningMessageForSAP(e);
        }

    }
    
    /**
     * Every failure is reported with the same warning whatever its cause; the throwable itself
     * goes only to the debug log.
     */
    private void warningMessageForSAP(Throwable t)
    {
        StringBuilder sb = new StringBuilder("The SAP model deployment listener could not be initialized because the SAP JCo libraries are not present."+
            "  If you wish to use the SAP Connector feature, you must ensure the server is properly configured.  See the documentation for how to enable this service.");
        log.warn(sb.toString());
        log.debug("Exception: " + t.toString());
    }        
}
