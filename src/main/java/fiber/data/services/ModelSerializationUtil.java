/*
 * Converts models to and from FML text through the core FML persistence factory. Serializing
 * writes the model into an in-memory string. Both loaders read a string back under a location
 * named after the model, capturing loader messages in a writer that is never returned.
 */
package fiber.data.services;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.Model;
import fiber.core.api.ModelLoader;
import fiber.core.impl.BuildContextImpl;
import fiber.core.impl.FmlModelPersistenceFactory;
import fiber.core.impl.LocationImpl;
import fiber.core.impl.xml.FmlModelSerializer;

import java.io.BufferedReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

public class ModelSerializationUtil
{
    public static String serializeModel(Model model)
    {
        FmlModelPersistenceFactory factory = new FmlModelPersistenceFactory();
        FmlModelSerializer fmlModelSerializer = factory.newModelSerializer();
        StringWriter stringWriter = new StringWriter();
        fmlModelSerializer.saveModel(model, stringWriter, new BuildContextImpl());
        return stringWriter.toString();
    }

    public static Model deserializeModel(String fmlDescription, String modelName)
    {
        Writer messageWriter = new StringWriter();
        Location location = new LocationImpl(modelName);
        FmlModelPersistenceFactory persistenceFactory = new FmlModelPersistenceFactory();
        ModelLoader loader = persistenceFactory.newModelLoader();
        // Loading messages go to this local writer and are discarded when the method returns.
        BuildContext context = new BuildContextImpl(messageWriter, 2);
        // The buffer size equals the text length, so an empty string gives size zero, which
        // BufferedReader rejects with IllegalArgumentException.
        BufferedReader reader = new BufferedReader(
          new StringReader(fmlDescription),
          fmlDescription.length());
        return loader.loadModel(reader, location, context, false);
    }

    public static Model deserializeModelWithoutResolve(String fmlDescription, String modelName)
    {
        Writer messageWriter = new StringWriter();
        Location location = new LocationImpl(modelName);
        FmlModelPersistenceFactory persistenceFactory = new FmlModelPersistenceFactory();
        ModelLoader loader = persistenceFactory.newModelLoader();
        BuildContext context = new BuildContextImpl(messageWriter, 2);
        BufferedReader reader = new BufferedReader(
          new StringReader(fmlDescription),
          fmlDescription.length());
        // This call has the same arguments as deserializeModel, so both methods load the model
        // identically.
        return loader.loadModel(reader, location, context, false);
    }
}
