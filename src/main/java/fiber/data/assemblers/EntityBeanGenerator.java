package fiber.data.assemblers;

import fiber.core.api.Model;
import fiber.core.api.type.StructuredType;
import fiber.core.util.NameUtil;
import fiber.data.services.DataDestinationDeploymentInfo;
import fiber.data.services.ModelGenerationException;
import fiber.gen.util.EntityHelper;
import fiber.gen.util.GenerationUtils;
import fiber.tools.annotations.DataSourceAnnotationsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;

/**
 * Generates the bean classes of a model's entities and views and defines them in the loader of
 * the class pool, where Hibernate, the destinations and the view queries find them. The classes
 * are recorded per model and per data source.
 */
public class EntityBeanGenerator
{
    /**
     * The bytes of every class defined so far. A loaded class cannot be replaced, so a class
     * generated again is reused only when its bytes are the same.
     */
    private static final Map<String, byte[]> definedClasses = new HashMap<String, byte[]>();

    private ClassPool classPool;
    private HashMap<String, DataDestinationDeploymentInfo> dataDestinationRegistry;

    /** model name to data source to the entity classes Hibernate maps */
    private Map<String, Map<String, List<String>>> entityClasses = new HashMap<String, Map<String, List<String>>>();
    /** model name to every class generated for it */
    private Map<String, List<String>> allClasses = new HashMap<String, List<String>>();

    public ClassPool getClassPool()
    {
        return classPool;
    }

    public void setClassPool(ClassPool classPool)
    {
        this.classPool = classPool;
    }

    public HashMap<String, DataDestinationDeploymentInfo> getDataDestinationRegistry()
    {
        return dataDestinationRegistry;
    }

    public void setDataDestinationRegistry(HashMap<String, DataDestinationDeploymentInfo> dataDestinationRegistry)
    {
        this.dataDestinationRegistry = dataDestinationRegistry;
    }

    /**
     * The class generated for the type: its ServerProperties/RemoteClass, else model.type.
     */
    public String getQualifiedName(Model model, StructuredType type)
    {
        return GenerationUtils.getEntityClassName(model, type);
    }

    /**
     * Generates and loads the classes of the given persistent entities and views of the model.
     */
    public synchronized void generate(Model model, Collection<StructuredType> types)
    {
        if (classPool == null)
            classPool = WebAppClassPool.getWebAppClassPool();
        String modelName = model.getName();
        List<String> all = new ArrayList<String>();
        allClasses.put(modelName, all);
        Map<String, List<String>> bySource = new HashMap<String, List<String>>();
        entityClasses.put(modelName, bySource);

        // Empty classes first, so that the classes can refer to each other.
        for (StructuredType type : types)
        {
            QuickHibernateTypeGenerator quick = new QuickHibernateTypeGenerator();
            quick.setClassPool(classPool);
            quick.setQualifiedClassName(getQualifiedName(model, type));
            quick.generate((String) null);
            all.add(getQualifiedName(model, type));
        }

        Map<String, StructuredTypeBeanGenerator> generators = new LinkedHashMap<String, StructuredTypeBeanGenerator>();
        for (StructuredType type : types)
        {
            String className = getQualifiedName(model, type);
            if (type.isPersistentEntity())
            {
                AnnotatedHibernateTypeGenerator generator = new AnnotatedHibernateTypeGenerator();
                if (EntityHelper.getPrimitiveIdentityPropertiesClosure(type, model, true).size() > 1)
                {
                    String idClassName = className + "Id";
                    IdClassGenerator idGenerator = new IdClassGenerator();
                    prepare(idGenerator, model, type, idClassName);
                    idGenerator.generate((String) null);
                    generators.put(idClassName, idGenerator);
                    all.add(idClassName);
                    generator.setIdClass(idClassName);
                }
                prepare(generator, model, type, className);
                generator.generate((String) null);
                generators.put(className, generator);
                String dataSource = DataSourceAnnotationsUtil.getDataSourceIdentifier(model, type);
                List<String> classes = bySource.get(dataSource);
                if (classes == null)
                    bySource.put(dataSource, classes = new ArrayList<String>());
                classes.add(className);
            }
            else if (type.isView())
            {
                ViewBeanGenerator generator = new ViewBeanGenerator();
                prepare(generator, model, type, className);
                generator.generate(null);
                generators.put(className, generator);
            }
        }

        for (Map.Entry<String, StructuredTypeBeanGenerator> entry : generators.entrySet())
        {
            load(entry.getKey(), entry.getValue());
        }
    }

    private void prepare(StructuredTypeBeanGenerator generator, Model model, StructuredType type, String className)
    {
        generator.setClassPool(classPool);
        generator.setModel(model);
        generator.setStructuredType(type);
        generator.setQualifiedClassName(className);
        generator.setPackageName(NameUtil.qualifier(className));
        generator.setDataDestinationRegistry(dataDestinationRegistry);
    }

    /**
     * Defines the class, or reuses the one already loaded when it has the same bytes.
     */
    private void load(String className, StructuredTypeBeanGenerator generator)
    {
        byte[] bytes;
        try
        {
            bytes = generator.ctClass.toBytecode();
            generator.ctClass.defrost();
        }
        catch (IOException | CannotCompileException e)
        {
            ModelGenerationException mge = new ModelGenerationException();
            mge.setMessage(StructuredTypeBeanGenerator.UNKNOWN_CANNOT_COMPILE_ERROR,
                           new Object[] {className, generator.type.getName()});
            mge.setRootCause(e);
            throw mge;
        }
        synchronized (definedClasses)
        {
            byte[] loaded = definedClasses.get(className);
            if (loaded == null)
            {
                generator.getByteCodeBean();
                definedClasses.put(className, bytes);
            }
            else if (!Arrays.equals(loaded, bytes))
            {
                ModelGenerationException mge = new ModelGenerationException();
                mge.setMessage(QuickHibernateTypeGenerator.DUPLICATE_CLASS_ERROR, new Object[] {className});
                throw mge;
            }
        }
    }

    /**
     * The entity classes of the model on the data source, or null when there are none.
     */
    public synchronized List<String> getGeneratedClasses(String modelName, String dataSource)
    {
        Map<String, List<String>> bySource = entityClasses.get(modelName);
        List<String> classes = bySource == null ? null : bySource.get(dataSource);
        return classes == null ? null : new ArrayList<String>(classes);
    }

    /**
     * Every class generated for the model; empty when there are none.
     */
    public synchronized Collection<String> getAllGeneratedClasses(String modelName)
    {
        List<String> classes = allClasses.get(modelName);
        return classes == null ? new ArrayList<String>() : new ArrayList<String>(classes);
    }

    /**
     * Forgets the classes of the model and detaches them from the class pool, so that they can be
     * generated again.
     */
    public synchronized void clearGeneration(String modelName)
    {
        List<String> classes = allClasses.remove(modelName);
        entityClasses.remove(modelName);
        if (classes != null && classPool != null)
        {
            for (String className : classes)
            {
                CtClass ctClass = classPool.getOrNull(className);
                if (ctClass != null)
                    ctClass.detach();
            }
        }
    }
}
