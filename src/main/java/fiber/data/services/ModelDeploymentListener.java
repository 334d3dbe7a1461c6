package fiber.data.services;

import fiber.core.api.Model;

import java.util.Map;

/**
 * Contains hooks for services' model deployment/undeployment processes.
 */
public interface ModelDeploymentListener
{
    /**
     * Keys of the shared state map. DataServiceDeploymentListener reads the redeployment flag as a
     * String and parses it with Boolean.parseBoolean, so a missing key or any value other than
     * "true", ignoring case, means a first deployment.
     */
    String KEY_MODEL_REDEPLOYMENT_FLAG = "MODEL_REDEPLOY";
    String KEY_DB_UPDATE_MODE = "DB_UPDATE_MODE";
    /**
     * The value under this key must be the ModelDeploymentService. DataServiceDeploymentListener
     * casts it and uses it without a null check in deployModel and undeployModel, so rollback also
     * depends on it being present.
     */
    String DEPLOYMENT_SERVICE_INSTANCE = "DEPLOYMENT_SERVICE_INSTANCE";

    /**
     * This hook is called before the model deployment starts.
     *
     * @param state Map containing information about the deployment progress.
     *              Some information can be changed by the listeners as well.
     */
    void beforeDeployModel(Model model, Map<String, Object> state);

    /**
     * This hook is called when the model is being actually deployed, which means that
     * the listener can verify, create classes, add destinations, create services
     * necessary for the model.
     * All information about deployment can be contained in the state object -
     * a potential deployment context around the model deployment process.
     *
     * @param state Map containing information about the deployment progress.
     *              Some information can be changed by the listeners as well.
     */
    void deployModel(Model model, Map<String, Object> state) throws FiberDeployException;

    /**
     * This hook is called if the deployment fails to assist a clean-up.
     *
     * @param state Map containing information about the deployment progress.
     *              Some information can be changed by the listeners as well.
     */
    void rollbackModelDeployment(Model model, Map<String, Object> state);

    /**
     * This hook is called after the model / application deployment completes successfully.
     *
     * @param state Map containing information about the deployment progress.
     *              Some information can be changed by the listeners as well.
     */
    void afterDeployModel(Model model, Map<String, Object> state);

    /**
     * This hook is called before the model undeployment starts.
     *
     * @param state Map containing information about the deployment progress.
     *              Some information can be changed by the listeners as well.
     */
    void beforeUndeployModel(Model model, Map<String, Object> state);

    /**
     * This hook is called when the model is being actually undeployed, which means that
     * the listener can remove classes, destinations, services
     * necessary for the model. Attention should be paid to eliminate common pieces
     * from the undeployment of one model causing problems with other models. An
     * example for this is that a common serializer is used for classes from two
     * models. The serializer should be removed only once.
     * All information about deployment can be contained in the state object -
     * a potential deployment context around the model deployment process.
     *
     * @param state Map containing information about the deployment progress.
     *              Some information can be changed by the listeners as well.
     */
    void undeployModel(Model model, Map<String, Object> state);

    /**
     * This hook is called after the model / application undeployment completes successfully.
     *
     * @param state Map containing information about the deployment progress.
     *              Some information can be changed by the listeners as well.
     */
    void afterUndeployModel(Model model, Map<String, Object> state);
}
