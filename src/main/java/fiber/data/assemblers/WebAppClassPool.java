/*
 * Supplies one shared Javassist class pool, created on the first call to getWebAppClassPool. Its
 * class loader is chosen at each call, from the message broker when one is available.
 */
package fiber.data.assemblers;

import flex.messaging.FlexContext;
import flex.messaging.MessageBroker;

import javassist.ClassPool;

public class WebAppClassPool extends ClassPool
{
    private static WebAppClassPool webAppClassPool = null;

    private WebAppClassPool()
    {
    }
    private WebAppClassPool(boolean useDefaultPath)
    {
        super(useDefaultPath);
    }
    private WebAppClassPool(ClassPool parent)
    {
        super(parent);
    }

    /**
     * @return the MessageBroker's loader if a broker is available, otherwise the current thread's context loader.
     */
    public ClassLoader getClassLoader()
    {
        ClassLoader cl = null;
        MessageBroker mb = FlexContext.getMessageBroker();
        if (mb == null)
        {
            cl = Thread.currentThread().getContextClassLoader();
        }
        else
        {
            cl = mb.getClass().getClassLoader();
        }
        return cl;
    }

    /**
     * Creates the pool on first use and returns that same instance on later calls.
     */
    public static WebAppClassPool getWebAppClassPool()
    {
        if (webAppClassPool == null)
            webAppClassPool = new WebAppClassPool();
        return webAppClassPool;
    }
}
