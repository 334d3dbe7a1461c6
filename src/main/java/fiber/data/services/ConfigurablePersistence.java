/*
 * Extends persistence with an initialize step that receives ConfigMap settings.
 */
package fiber.data.services;

import flex.messaging.config.ConfigMap;

public interface ConfigurablePersistence extends Persistence
{
    public void initialize(ConfigMap properties);
}
