/*
 * Supplies a do-nothing persistence store: no models are listed or found, loading always fails,
 * and initializing, saving and removing change nothing. A subclass therefore overrides only the
 * operations its store supports.
 */
package fiber.data.services;

import flex.messaging.config.ConfigMap;

import java.util.Collections;
import java.util.List;

public class AbstractPersistence implements ConfigurablePersistence
{
    // inherited method
    public void initialize(ConfigMap properties)
    {
    }

    // inherited method
    public String load(java.lang.String name) throws PersistenceException
    {
        // No model can be loaded, so every name fails with an exception rather than returning
        // empty FML.
        throw new PersistenceException();
    }

    // inherited method
    public List<String> getModels()
    {
        return Collections.emptyList();
    }

    // inherited method
    public boolean modelExists(String name)
    {
        return false;
    }

    // inherited method
    public String getLocationHint(java.lang.String name)
    {
        return null;
    }

    // inherited method
    public void save(java.lang.String name, java.lang.String modelFml,
                     boolean overwrite) throws PersistenceException
    {
    }

    // inherited method
    public boolean remove(java.lang.String name)
    {
        return false;
    }
}
