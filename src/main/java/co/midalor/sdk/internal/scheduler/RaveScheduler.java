package co.midalor.sdk.internal.scheduler;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.internal.RaveSystemManager;
import co.midalor.sdk.internal.service.ConfigAlarmServiceController;
import co.midalor.util.logger.RaveLog;

/**
 * Starts the SDK's periodic tasks from the activity start: the remote config update, which then
 * repeats every ConfigUpdateInterval seconds (0 turns it off).
 */
public class RaveScheduler {

    private static final String TAG = RaveScheduler.class.getSimpleName();

    /**
     * The config alarm is a process-wide singleton whose timer cannot be started twice; a later
     * SDK init only points it at the new managers.
     */
    private static boolean configUpdateStarted;
    /**
     * This flag is per instance: each scheduler binds the controller to the current managers once.
     * The static flag keeps the alarm from starting twice.
     */
    private boolean configUpdateBound;

    public void checkTasksAndExecute() {
        // An interval of 0 means nothing is bound or started. An instance that is already bound
        // returns at once.
        if (configUpdateBound || RaveSettings.getAsInteger(RaveSettings.General.ConfigUpdateInterval) == 0) {
            return;
        }
        RaveSystemManager manager = MidaLor.getManager();
        ConfigAlarmServiceController controller = ConfigAlarmServiceController.getInstance();
        controller.initService(manager.getApplicationContext(), manager.getMediator(), manager.getConfigManager());
        // This is set before the start attempt, so a failed start is not retried by this instance;
        // a new scheduler will retry it.
        configUpdateBound = true;
        if (configUpdateStarted) {
            return;
        }
        try {
            controller.startAlarmService(manager.getApplicationContext());
            // This is only reached when the start did not throw.
            configUpdateStarted = true;
        } catch (Exception e) {
            RaveLog.e(TAG, "Unable to start the config update", e);
        }
    }
}
