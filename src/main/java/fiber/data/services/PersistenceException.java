package fiber.data.services;

/**
 * Raised by a model store that cannot load, save or list a model.
 */
public class PersistenceException extends Exception
{
    static final long serialVersionUID = 1;

    public PersistenceException()
    {
        super();
    }

    public PersistenceException(String message)
    {
        super(message);
    }

    public PersistenceException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
