/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api;

/** Collects the messages of a load, resolve or validation and counts the errors. */
public interface BuildContext
{
    void error(String message);
    void info(String message);
    int getErrorCount();
}
