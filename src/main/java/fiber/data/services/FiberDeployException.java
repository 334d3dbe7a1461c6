package fiber.data.services;

import fiber.data.FiberException;

/**
 * Raised when a model cannot be deployed, undeployed or inspected.
 */
public class FiberDeployException extends FiberException
{
    static final long serialVersionUID = 1;
}
