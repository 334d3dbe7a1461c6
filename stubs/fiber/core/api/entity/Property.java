/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api.entity;

import fiber.core.api.style.Style;
import fiber.core.api.type.StructuredTypeChild;
import fiber.core.api.type.Type;

/** A property of an entity or view. */
public interface Property extends StructuredTypeChild
{
    Type getType();
    boolean isData();
    boolean isSource();
    boolean isDerived();
    boolean isId();
    /** The style named or null. */
    Style getStyle();
    /** Same name, kind, type and flags; expressions and styles are not compared. */
    boolean equalsModuloTermsAndStyles(Property other);
}
