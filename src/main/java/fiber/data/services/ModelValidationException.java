package fiber.data.services;

import fiber.data.FiberException;

/**
 * Raised when a model or an item does not satisfy the model's rules.
 */
public class ModelValidationException extends FiberException
{
    static final long serialVersionUID = 1;
}
