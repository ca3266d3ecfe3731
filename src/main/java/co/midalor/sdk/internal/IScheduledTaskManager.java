package co.midalor.sdk.internal;

import co.midalor.sdk.internal.net.action.v2.IAction;

/**
 * Gives delayed actions a fixed id, so a second schedule of the same task can be recognised.
 */
public interface IScheduledTaskManager {

    /**
     * The same task must always give the same id; that is what lets a repeat schedule be
     * recognised.
     */
    public int getScheduledActionId(IAction<?> action);
}
