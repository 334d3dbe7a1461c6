/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl.model;

import fiber.core.api.style.Style;

/** A named style of a model; its settings are its annotations. */
public class StyleImpl extends AnnotatedImpl implements Style
{
    private final String name;

    public StyleImpl(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
