package fiber.data.services;

import fiber.core.api.Model;

import java.util.Map;

/**
 * A convenient abstract implementation of the ModelDeploymentListener
 * interface. Derived classes may choose to override any relevant methods.
 */
public abstract class AbstractModelDeploymentListener implements ModelDeploymentListener
{
    // inherited method
    public void afterUndeployModel(Model model, Map<String, Object> state)
    {
    }

    // inherited method
    public void beforeUndeployModel(Model model, Map<String, Object> state)
    {
    }

    // inherited method
    public void afterDeployModel(Model model, Map<String, Object> state)
    {
    }

    // inherited method
    public void beforeDeployModel(Model model, Map<String, Object> state)
    {
    }

    // inherited method
    public void deployModel(Model model, Map<String, Object> state) throws FiberDeployException
    {
    }

    // inherited method
    public void undeployModel(Model model, Map<String, Object> state)
    {
    }

    // inherited method
    public void rollbackModelDeployment(Model model, Map<String, Object> state) throws FiberDeployException
    {
    }
}
