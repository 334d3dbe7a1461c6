package fiber.data.assemblers;

import fiber.core.api.Model;
import fiber.gen.java.JavaTypeHelper;

/**
 * The Java type names of a model's types, as the generated Hibernate beans use them.
 */
public class HibernateTypeHelper extends JavaTypeHelper
{
    public HibernateTypeHelper(Model model)
    {
        super(model);
    }
}
