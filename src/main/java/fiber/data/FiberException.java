package fiber.data;

import flex.messaging.MessageException;

/**
 * Base of the exceptions raised by the model services and assemblers. Messages come from
 * flex/data/errors.properties through setMessage(number, arguments).
 */
public class FiberException extends MessageException
{
    static final long serialVersionUID = 1;
}
