package fiber.data.services;

import java.util.List;

/**
 * A store that keeps the model file of each deployed model, so that the models come back at the
 * next start.
 */
public interface Persistence
{
    /**
     * Returns the model file text stored under the name.
     */
    String load(String name) throws PersistenceException;

    /**
     * Returns the names of the stored models.
     */
    List<String> getModels();

    boolean modelExists(String name);

    /**
     * Returns where the model is kept, or null.
     */
    String getLocationHint(String name);

    /**
     * Stores the model file text. An existing model is replaced only when overwrite is true.
     */
    void save(String name, String modelFml, boolean overwrite) throws PersistenceException;

    /**
     * Removes the model; false when it was not stored or could not be removed.
     */
    boolean remove(String name);
}
