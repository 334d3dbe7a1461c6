/*
 * Builds, for one entity of a model, the settings that a Hibernate-backed delegate assembler reads
 * from the "server" section of its destination config. configureDelegate gathers the class names
 * to map, records the entity's class name, builds an internal Hibernate property map and adds
 * optional config-file and query-cache settings. It then creates a fill configuration that
 * configureFilters fills with one page-query entry per filter. Class names come from the generator
 * when generated entities are enabled, otherwise from the model's own entities on the same data
 * source. The filter service supplies each filter's count query.
 */
package fiber.data.assemblers;

import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Filter;
import fiber.core.util.AnnotationsUtil;
import fiber.data.services.ModelUtil;
import fiber.gen.filter.FilterService;
import fiber.gen.util.GenerationUtils;
import fiber.tools.annotations.DataSourceAnnotationsUtil;

import flex.messaging.config.ConfigMap;
import flex.messaging.log.Log;
import flex.messaging.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class HibernateConfigurator implements DelegateConfigurator
{
    // ----------------------------------------------------------
    //
    // Static Variables
    //
    // ----------------------------------------------------------
    
    public static final String AdobePatentID_B1055 = "AdobePatentID=\"B1055\"";
    
    private Logger log = Log.getLogger("Model.Configuration");

    // ----------------------------------------------------------
    //
    // Variables
    //
    // ----------------------------------------------------------
    
    EntityBeanGenerator generator;
    
    FilterService filterService;

    // ----------------------------------------------------------
    //
    // Constructor
    //
    // ----------------------------------------------------------
    
    public HibernateConfigurator(EntityBeanGenerator generator, FilterService filterService)
    {
        this.generator = generator;
        this.filterService = filterService;
    }

    // ----------------------------------------------------------
    //
    // Methods
    //
    // ----------------------------------------------------------

    public void configureDelegate(
        Model model,
        Entity entity, 
        ConfigMap config)
    {
        // Every later setting is added to this map, so the config must already hold a "server"
        // map; the null default is not replaced.
        ConfigMap serverSettings = config.getPropertyAsMap("server", null);
        
        String qualifiedName;
        List<String> beanClasses;

        String serverGeneratedEntities = model.getAnnotationItem("DMS", "ServerGeneratedEntities");
        
    	// A missing annotation counts as true, so generated classes are the default;
    	// Boolean.parseBoolean treats any value other than "true" (ignoring case) as false, so
    	// "yes" switches to the model's own entity classes.
    	if (serverGeneratedEntities == null || Boolean.parseBoolean(serverGeneratedEntities))
    	{
	        qualifiedName = generator.getQualifiedName(model, entity);
	        beanClasses = generator.getGeneratedClasses(model.getName(), 
	            DataSourceAnnotationsUtil.getDataSourceIdentifier(model, entity));
    	}
    	else
    	{
    		qualifiedName = getEntityClassName(model, entity);
    		beanClasses = getEntityClasses(model, entity);
    	}
    	
        // For entities introspected in Instant LCDS application, we need to add the introspected POJOs to the generated ones. 
        List<String> introspectedEntityClasses = ModelUtil.getIntrospectedEntityClassNames(model, generator.getDataDestinationRegistry());
        
        // Avoid NullPointerExceptions when there are no generated entities classes.
        if (beanClasses == null && introspectedEntityClasses != null)
        {
        	// Example: no generated classes but two introspected ones gives a new list holding
        	// just those two; if both lists are null, no annotated-class entries are added at all.
        	beanClasses = new ArrayList<String>();
        }
        
        if (introspectedEntityClasses != null)
        {
        	beanClasses.addAll(introspectedEntityClasses);
        }

        if (beanClasses != null)
        {
        	// One "annotated-class" property is added per class name, all under the same key.
        	for (String c :  beanClasses)
	            serverSettings.addProperty("annotated-class", c);
        }
        
        if (Log.isDebug())
            log.debug("Configuring delegate assembler for Entity: " + qualifiedName);

        
        // This single entity class is set apart from the annotated-class list, which may hold many
        // classes.
        serverSettings.addProperty("hibernate-entity", qualifiedName);
        
        ConfigMap hibernateConfig = new ConfigMap();
        configHibernateConfigurations(model, entity, hibernateConfig);
        serverSettings.addProperty("internal-hibernate-config", hibernateConfig);
        
        
        String hibernateConfigFile = AnnotationsUtil.getAnnotation(entity, 
        	"DMS", "hibernate-config-file");
        if (hibernateConfigFile != null)
        	serverSettings.addProperty("hibernate-config-file", hibernateConfigFile);
        
        ConfigMap fillConfig = new ConfigMap();
        serverSettings.addProperty("fill-configuration", fillConfig);

        // HQL fills are switched on because FiberAssembler passes its generated queries to the
        // delegate as HQL strings.
        fillConfig.addProperty("allow-hql-queries", "true");
        
        String useQueryCache = AnnotationsUtil.getAnnotation(entity, 
        	"DMS", "use-query-cache");
        if (useQueryCache != null)
        	fillConfig.addProperty("use-query-cache", useQueryCache);
        
        // Let's configure filters
        configureFilters(model, entity, fillConfig);
    }

    /**
     * Each filter adds its own map under the same key "page-queries-from-database", holding the
     * filter's count query. "enabled" is "true" when the filter has no such DMS annotation, the
     * same default FiberAssembler.useFillPage applies.
     */
    public void configureFilters(Model model, Entity entity, 
    	ConfigMap fillConfig)
    {
        Collection<Filter> filters = entity.getFilters();
        for (Filter filter : filters)
        {
            ConfigMap pageQueryConfig = new ConfigMap();
            pageQueryConfig.addProperty("query", 
                filterService.getCountQueryString(filter.getName()));

            String pageQueriesFromDatabase = AnnotationsUtil.getAnnotation(filter, 
            	"DMS", "page-queries-from-database");
            
            if (pageQueriesFromDatabase == null)
            	pageQueryConfig.addProperty("enabled", "true");
            else
            	pageQueryConfig.addProperty("enabled", pageQueriesFromDatabase);

            // query (returns it)
            // enabled (may be false - but default is true)
            fillConfig.addProperty("page-queries-from-database",
                pageQueryConfig);
        }
    }

    /**
     * Annotations are taken from the entity when it names its own data source, otherwise from the
     * model together with the model's identifier. Only keys that start with "hibernate." after
     * trimming are copied, stored under the trimmed key; for example, " hibernate.dialect "
     * becomes "hibernate.dialect".
     */
    private void configHibernateConfigurations(Model model, Entity entity, ConfigMap hibernateConfig)
    {
    	String dataSourceIdentifier = DataSourceAnnotationsUtil.getDataSourceIdentifier(entity);
    	Map<String,String> annotations;
    	
    	if (dataSourceIdentifier != null)
    	{
    		annotations = entity.getAnnotationGroup("DMS");
    	}
    	else
    	{
    		dataSourceIdentifier = DataSourceAnnotationsUtil.getDataSourceIdentifier(model);
    		annotations = model.getAnnotationGroup("DMS");
    	}
    	
        if (annotations != null && !annotations.isEmpty())
        {
        	for(Map.Entry<String,String> entry : annotations.entrySet())
        	{
        		String key = entry.getKey();
        		
        		if (key != null && key.trim().startsWith("hibernate."))
        			hibernateConfig.addProperty(key.trim(), entry.getValue());
        	}
          
          /* If there is an override on the name of the connection datasource, add it here, in a way it overwrites previous propeties. */
            String dataSourceValue = (annotations != null) ? annotations.get("datasource") : null;
            
            // A non-empty "datasource" annotation overrides any hibernate.connection.datasource
            // copied above. The old entry is removed first so that the override replaces it rather
            // than sitting next to it.
            if (dataSourceValue != null && !dataSourceValue.equals(""))
            {
            	hibernateConfig.remove("hibernate.connection.datasource");
                hibernateConfig.addProperty("hibernate.connection.datasource", dataSourceValue);
            }
        }
        
        // Joins the model name and data source identifier with a dot, so model "M" with identifier
        // "ds1" gives "M.ds1" and every entity on one data source shares the name. A null
        // identifier becomes the text "null" through string concatenation.
        hibernateConfig.addProperty("internal-hibernate-config-name", 
       		model.getName() + "." + dataSourceIdentifier);
    }
    
    private String getEntityClassName(Model model, Entity entity)
    {
		return ModelUtil.getEntityClassName(model, entity, generator.getDataDestinationRegistry());
    }

    /**
     * Returns the class names of the model's entities that share the current entity's data source,
     * after views and non-LCDS entities are dropped. The current entity matches itself and so is
     * included. Introspected entities are skipped here because configureDelegate adds them in a
     * separate step.
     */
    private List<String> getEntityClasses(Model model, Entity currentEntity)
    {
    	ArrayList<String> result = new ArrayList<String>();

    	Collection<Entity> collection = ModelUtil.filterOutViews(
    		ModelUtil.removeNonLCDSEntities(model.getStructuredTypes()));

    	String currentDataSourceIdentifier = 
    		DataSourceAnnotationsUtil.getDataSourceIdentifier(model, currentEntity);
    	
    	for (Entity entity : collection)
    	{	
       	 	if (GenerationUtils.isIntrospectedEntity(entity))
       	 		continue;

       	 	String dataSourceIdentifier = 
    			DataSourceAnnotationsUtil.getDataSourceIdentifier(model, entity); 
			
       	 	// equals is called on the current entity's identifier, so that identifier must not be
       	 	// null; entities whose identifier is null are skipped by this test.
       	 	if (!currentDataSourceIdentifier.equals(dataSourceIdentifier))
       	 		continue;
       	 	
       	 	result.add(getEntityClassName(model, entity));
    	}
    	return result;
    }
}
