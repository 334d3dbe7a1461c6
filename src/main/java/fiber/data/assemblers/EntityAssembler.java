package fiber.data.assemblers;

import fiber.core.api.entity.Entity;

/**
 * Model assembler that is also bound to a single Entity.
 */
public interface EntityAssembler extends ModelAssembler
{
    void setEntity(Entity entity);
    Entity getEntity();
}
