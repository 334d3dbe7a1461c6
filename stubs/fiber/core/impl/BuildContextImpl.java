/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl;

import fiber.core.api.BuildContext;

import java.io.IOException;
import java.io.Writer;

/** Writes each message as a line to its writer (if any) and counts errors. Level 0 gives errors only, 2 also information. */
public class BuildContextImpl implements BuildContext
{
    private final Writer writer;
    private final int level;
    private int errors;

    public BuildContextImpl()
    {
        this(null, 2);
    }

    public BuildContextImpl(Writer writer, int level)
    {
        this.writer = writer;
        this.level = level;
    }

    public void error(String message)
    {
        errors++;
        write("Error: ", message, 0);
    }

    public void info(String message)
    {
        write("Info: ", message, 2);
    }

    public int getErrorCount()
    {
        return errors;
    }

    private void write(String prefix, String message, int minLevel)
    {
        if (writer == null || level < minLevel)
            return;
        try
        {
            writer.write(prefix + message + "\n");
            writer.flush();
        }
        catch (IOException e)
        {
            // the messages are lost, the count stays
        }
    }
}
