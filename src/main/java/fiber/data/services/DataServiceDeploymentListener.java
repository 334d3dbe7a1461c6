package fiber.data.services;

import fiber.core.api.Model;

import java.util.Map;

import org.hibernate.HibernateException;

/**
 * Contributor implementation which takes care of the creation and
 * removal of data management and remoting destinations and of the
 * deserialization filter entries of a model.
 */
public class DataServiceDeploymentListener
    extends AbstractModelDeploymentListener
{
    /**
     * Message codes passed to FiberDeployException.setMessage.
     */
    private static final int CREATE_DESTINATION_ERROR = 50304;
    private static final int NO_DIALECT_ERROR = 50313;

    // inherited method
    public void deployModel(Model model, Map<String, Object> state) throws FiberDeployException
    {
        // The state map must hold the deployment service under this key, or the next use throws
        // NullPointerException.
        ModelDeploymentService deployer =
            (ModelDeploymentService) state.get(DEPLOYMENT_SERVICE_INSTANCE);
        // The flag is stored as a String; a missing key or any value other than "true", ignoring
        // case, means a first deployment.
        boolean redeploy =
            Boolean.parseBoolean((String) state.get(KEY_MODEL_REDEPLOYMENT_FLAG));

        FiberDestinationManager destinationManager = deployer.getDestinationManager();
        // The model's old destinations and filter entries are removed first, so the create calls
        // below start from nothing for this model.
        if (redeploy)
        {
            // For redeployment, we clear up the destinations, classes in the
            // deserialization filter, and remoting services immediately before
            // creating them again.

            destinationManager.removeDataManagementDestinations(model);
            destinationManager.removeRemotingDestinations(model);
            destinationManager.removeClassesFromDeserializationFilter(model);
        }
        // Only the create steps are wrapped; an exception from the removals above reaches the
        // caller as it is.
        try
        {
            // Handle the destinations
            destinationManager.createDataManagementDestinations(model, true);

            destinationManager.createRemotingDestinations(model, true);
            destinationManager.putClassesIntoDeserializationFilter(model);
        }
        // Capture the exception if it occurs
        catch (Exception e)
        {
            // A FiberDeployException passes through unchanged; any other exception is wrapped with
            // its cause chain.
            throw createDestinationError(model, e);
        }
    }

    // inherited method
    public void rollbackModelDeployment(Model model, Map<String, Object> state) throws FiberDeployException
    {
        // Rollback removes everything for the model, whether or not creation got that far.
        undeployModel(model, state);
    }

    // inherited method
    public void undeployModel(Model model, Map<String, Object> state)
    {
        ModelDeploymentService deployer =
            (ModelDeploymentService) state.get(DEPLOYMENT_SERVICE_INSTANCE);
        FiberDestinationManager destinationManager = deployer.getDestinationManager();
        destinationManager.removeDataManagementDestinations(model);
        destinationManager.removeRemotingDestinations(model);
        destinationManager.removeClassesFromDeserializationFilter(model);
    }

    /**
     * Creates a full destination error message, including
     * messages from the chained exceptions
     *
     * @param model Model identifier
     * @param e     the exception raised while creating the destinations
     * @return the deployment exception describing the failure
     */
    protected FiberDeployException createDestinationError(Model model, Exception e)
    {
        if (e instanceof FiberDeployException)
            return (FiberDeployException) e;

        FiberDeployException ex = new FiberDeployException();
        // Falls back to toString when the exception has no message.
        StringBuffer details = new StringBuffer(e.getMessage() != null ? e.getMessage() : e.toString());
        Throwable cause = e.getCause();
        // A special case of a missing dialect
        if (cause instanceof HibernateException)
        {
            // Only the direct cause is checked; for a missing dialect the exception is thrown
            // rather than returned, which the caller throws anyway.
            if (model.getAnnotationItem("DMS", "hibernate.dialect") == null)
            {
                ex.setMessage(NO_DIALECT_ERROR, new Object[]{model.getName(),
                                                             cause.getMessage()});
                ex.setRootCause(e);
                throw ex;
            }
        }
        // Generic case, roll all causes in
        while (cause != null)
        {
            details.append(" Caused by: ");
            String causeClass = cause.getClass().getName();
            // For platform exceptions toString keeps the class name, e.g. "java.io.IOException: x"
            // instead of just "x".
            details.append((causeClass.startsWith("java.") ||
                            causeClass.startsWith("javax.")) ? cause.toString() : cause.getMessage());
            cause = cause.getCause();
        }
        ex.setMessage(CREATE_DESTINATION_ERROR, new Object[]{model.getName(), details});
        ex.setRootCause(e);
        return ex;
    }
}
