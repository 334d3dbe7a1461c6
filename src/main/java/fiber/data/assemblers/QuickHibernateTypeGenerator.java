/*
 * Creates an empty class under a configured fully qualified name in a Javassist class pool, adding
 * no members and writing nothing to disk. setQualifiedClassName must be called before the
 * single-argument generate. The pool falls back to the web-app pool when none was set. The other
 * generator methods do nothing, return null, or, for the two-argument generate, throw
 * UnsupportedOperationException; the file maps are created empty on first request.
 */
package fiber.data.assemblers;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.data.services.ModelGenerationException;
import fiber.gen.api.EntityGeneratorTask;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javassist.ClassPool;

public class QuickHibernateTypeGenerator implements EntityGeneratorTask
{
    public QuickHibernateTypeGenerator()
    {
        super();
    }

    private String className;

    public void setQualifiedClassName(final String className)
    {
        this.className = className;
    }

    public static final int DUPLICATE_CLASS_ERROR = 50100;
    /**
     * Shares the value 50101 with StructuredTypeBeanGenerator.UNKNOWN_GENERATION_ERROR.
     */
    public static final int UNKNOWN_CLASS_GENERATION_ERROR = 50101;

    public boolean generate(final String path)
    {
        // This check runs only when the JVM has assertions enabled.
        assert className != null;
        try
        {
            // The pool is resolved once and kept, so later calls on this instance reuse it;
            // calling setClassPool before generate replaces the default.
            if (classPool == null)
            {
                classPool = WebAppClassPool.getWebAppClassPool();
            }
            classPool.makeClass(className);
            return true;
        }
        catch (final RuntimeException rte)
        {
            final ModelGenerationException me = new ModelGenerationException();
            // A Javassist failure arriving as a RuntimeException whose message contains "frozen"
            // is reported as DUPLICATE_CLASS_ERROR. Any other, including one with a null message,
            // becomes UNKNOWN_CLASS_GENERATION_ERROR. Both keep the original exception as the root
            // cause.
            if (rte.getMessage() != null && rte.getMessage().contains("frozen")) {
                me.setMessage(DUPLICATE_CLASS_ERROR,
                              new Object[] {className});
            } else {
                me.setMessage(UNKNOWN_CLASS_GENERATION_ERROR,
                              new Object[] {className});
            }
            me.setRootCause(rte);
            throw me;
        }
    }

    @Override
    public BuildContext getBuildContext()
    {
        return null;
    }

    @Override
    public void setBuildContext(BuildContext buildContext)
    {
    }

    @Override
    public void setModel(Model model)
    {
    }

    @Override
    public void setEntity(Entity entity)
    {
    }

    @Override
    public boolean generate(String outputPath, Set<String> writtenFQN)
    {
        // Callers that track written names must use generate(String) instead.
        throw new UnsupportedOperationException("Generation output tracking API not supported.  Use single argument generate API");
    }

    protected String outputPath = null;

    @Override
    public void setOutputPath(String path)
    {
        this.outputPath = path;
        
    }

    @Override
    public String getOutputPath()
    {
        return outputPath;
    }

    protected Map<String, Set<String>> generatedFilesMap;
    protected Map<String, Set<String>> potentiallyGeneratedFilesMap;

    public Map<String, Set<String>> getGeneratedFilesMap()
    {
        // The map is created on first request, so repeated calls return the same mutable instance
        // for callers to fill.
        if (generatedFilesMap == null)
        {
            generatedFilesMap = new HashMap<String,Set<String>>();
        }
        return generatedFilesMap;
    }

    @Override
    public Map<String, Set<String>> getPotentiallyGeneratedFilesMap()
    {
        // Created lazily in the same way as the generated-files map.
        if (potentiallyGeneratedFilesMap == null)
        {
            potentiallyGeneratedFilesMap = new HashMap<String,Set<String>>();
        }
        return potentiallyGeneratedFilesMap;
    }

    @Override
    public String getOutputPathForLastGeneration()
    {
        return null;
    }

    protected ClassPool classPool;

    public ClassPool getClassPool()
    {
        return classPool;
    }
    public void setClassPool(ClassPool classPool)
    {
        this.classPool = classPool;
    }
}
