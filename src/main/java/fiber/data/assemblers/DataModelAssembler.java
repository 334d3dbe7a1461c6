package fiber.data.assemblers;

import fiber.core.api.Model;
import fiber.core.api.entity.Entity;

/**
 * Assembler that serves the items of one entity of a model.
 */
public interface DataModelAssembler
{
    void setModel(Model model);
    Model getModel();
    void setEntity(Entity entity);
    Entity getEntity();
}
