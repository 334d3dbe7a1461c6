/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl;

import fiber.core.api.ModelLoader;
import fiber.core.impl.xml.FmlModelLoader;
import fiber.core.impl.xml.FmlModelSerializer;

/** Gives the reader and the writer of the model file format. */
public class FmlModelPersistenceFactory
{
    public ModelLoader newModelLoader()
    {
        return new FmlModelLoader();
    }

    public FmlModelSerializer newModelSerializer()
    {
        return new FmlModelSerializer();
    }
}
