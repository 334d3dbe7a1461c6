/* Stand-in for the outside code generator (fiber.gen): written for this project from its callers. */
package fiber.gen.api;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.type.StructuredType;

import java.io.Writer;

/** A generator that produces the class of one entity or view. */
public interface StructuredTypeGenerator
{
    BuildContext getBuildContext();
    void setBuildContext(BuildContext buildContext);
    void setModel(Model model);
    void setStructuredType(StructuredType type);
    boolean generate(Writer writer);
}
