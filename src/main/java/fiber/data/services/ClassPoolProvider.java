package fiber.data.services;

import javassist.ClassPool;

/**
 * This interface allows a client to supply a ClassPool.
 */
public interface ClassPoolProvider
{

    /**
     * Returns the Javassist ClassPool the client wants used.
     */
    ClassPool getClassPool();
}
