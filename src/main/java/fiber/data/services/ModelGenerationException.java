package fiber.data.services;

import fiber.data.FiberException;

/**
 * Raised when the classes of a model cannot be generated.
 */
public class ModelGenerationException extends FiberException
{
    static final long serialVersionUID = 1;
}
