/*
 * Keeps each model's text as a UTF-8 file named after the model plus ".fml" inside one directory.
 * Every operation reaches the file through getFile, so load, save, modelExists, getLocationHint
 * and remove all agree on one location per name. getModels works the other way, recovering names
 * from the directory entries. I/O failures in load and save surface as PersistenceException with
 * the underlying exception as cause.
 */
package fiber.data.services;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The default model store: one file &lt;name&gt;.fml per model in a directory, which is created
 * when missing.
 */
public class FilePersistence implements Persistence
{
    private static final String EXTENSION = ".fml";

    private final File directory;

    public FilePersistence(String directory)
    {
        this.directory = new File(directory);
        // mkdirs also creates missing parents, so a nested path such as "new/dir" works; if the
        // path cannot be made a directory, for example because a plain file is in the way,
        // construction fails.
        if (!this.directory.isDirectory() && !this.directory.mkdirs())
        {
            throw new IllegalArgumentException("Cannot create model directory " + directory);
        }
    }

    private File getFile(String name)
    {
        return new File(directory, name + EXTENSION);
    }

    public String load(String name) throws PersistenceException
    {
        try
        {
            return new String(Files.readAllBytes(getFile(name).toPath()), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            throw new PersistenceException("Cannot load model " + name + ": " + e, e);
        }
    }

    public List<String> getModels()
    {
        List<String> models = new ArrayList<String>();
        // list() gives null when the directory cannot be read, and the method then returns an
        // empty list instead of failing.
        String[] files = directory.list();
        if (files != null)
        {
            for (String file : files)
            {
                // Only entries ending in the extension count; "crm.fml" yields "crm" and any other
                // file is ignored.
                if (file.endsWith(EXTENSION))
                    models.add(file.substring(0, file.length() - EXTENSION.length()));
            }
        }
        // Sorting makes the order independent of the file system: saving "b" and then "a" lists
        // [a, b].
        Collections.sort(models);
        return models;
    }

    public boolean modelExists(String name)
    {
        return getFile(name).isFile();
    }

    public String getLocationHint(String name)
    {
        return getFile(name).getPath();
    }

    public void save(String name, String modelFml, boolean overwrite) throws PersistenceException
    {
        // The refusal comes before any write, so the stored text is left untouched.
        if (!overwrite && modelExists(name))
        {
            throw new PersistenceException("Model " + name + " is already stored");
        }
        try
        {
            Files.write(getFile(name).toPath(), modelFml.getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            throw new PersistenceException("Cannot save model " + name + ": " + e, e);
        }
    }

    public boolean remove(String name)
    {
        // File.delete returns false for a missing file, so a second remove of the same name
        // reports false.
        return getFile(name).delete();
    }
}
