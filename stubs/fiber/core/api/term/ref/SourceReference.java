/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api.term.ref;

import fiber.core.api.view.Source;

/** A source of a view. */
public interface SourceReference extends Reference
{
    Source getSource();
}
