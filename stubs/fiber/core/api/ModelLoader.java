/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api;

import java.io.Reader;

/** Reads a model file. Errors go to the build context and give null. */
public interface ModelLoader
{
    /** Reads without resolving. */
    Model loadModel(Reader reader, Location location, BuildContext context);
    Model loadModel(Reader reader, Location location, BuildContext context, boolean resolve);
}
