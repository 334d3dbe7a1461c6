package fiber.data.assemblers;

import fiber.core.api.Model;
import fiber.core.api.entity.Entity;

import flex.messaging.config.ConfigMap;

/**
 * Adds to a destination configuration the settings that the delegate assembler of an entity
 * needs.
 */
public interface DelegateConfigurator
{
    void configureDelegate(Model model, Entity entity, ConfigMap config);
}
