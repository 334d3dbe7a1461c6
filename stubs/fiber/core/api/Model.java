/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api;

import fiber.core.api.entity.Entity;
import fiber.core.api.service.Service;
import fiber.core.api.style.Style;
import fiber.core.api.type.StructuredType;
import fiber.core.impl.AbstractAnnotationValidator;

import java.util.Collection;

/** A model: entities, views, services and styles with the model annotations. */
public interface Model extends Annotated
{
    String getName();
    void setName(String name);

    /** A new list each call; callers may remove from it. */
    Collection<StructuredType> getStructuredTypes();
    /** A new list each call; callers may remove from it. */
    Collection<Entity> getEntities();
    StructuredType getStructuredType(String name);
    Entity getEntity(String name);
    void addStructuredType(StructuredType type);
    void removeStructuredType(String name);

    Collection<Service> getServices();
    Service getService(String name);

    Collection<Style> getStyles();
    Style getStyle(String name);
    void addStyle(Style style);

    void registerAnnotationValidator(AbstractAnnotationValidator validator);
    AbstractAnnotationValidator getAnnotationValidator(String id);

    /** Binds names and expressions and runs the registered validators; false on any error. */
    boolean resolve(BuildContext context);
}
