/* Stand-in for the outside code generator (fiber.gen): written for this project from its callers. */
package fiber.gen.api;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.entity.Entity;

import java.util.Map;
import java.util.Set;

/** A generator that produces the class of one entity. */
public interface EntityGeneratorTask
{
    BuildContext getBuildContext();
    void setBuildContext(BuildContext buildContext);
    void setModel(Model model);
    void setEntity(Entity entity);
    boolean generate(String path);
    /** Also records the qualified names written. */
    boolean generate(String outputPath, Set<String> writtenFQN);
    void setOutputPath(String path);
    String getOutputPath();
    Map<String, Set<String>> getGeneratedFilesMap();
    Map<String, Set<String>> getPotentiallyGeneratedFilesMap();
    String getOutputPathForLastGeneration();
}
