/*
 * Supplies a Javassist class pool through the ClassPoolProvider interface by delegating each
 * request to WebAppClassPool.
 */
package fiber.data.services;

import fiber.data.assemblers.WebAppClassPool;

import javassist.ClassPool;

public class WebAppClassPoolProvider implements ClassPoolProvider {

    @Override
    public ClassPool getClassPool() {
        return WebAppClassPool.getWebAppClassPool();
    }
}
