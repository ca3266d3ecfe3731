/*
 * Base for API controllers that send actions to a background service and route the results back by
 * reflection. initAction stores the current operation callback under a fresh id, picks an action
 * id and skips actions the service manager already has scheduled. It then packs the action, this
 * receiver, the path segment, the session id and a timeout into an intent for the action
 * controller. When the result arrives, onReceiveResult invokes the matching response-processor
 * method, either Error or one named after the action class, and then forwards the bundle to the
 * shared receiver. While that method runs, the stored callback is exposed as mCompletionCallback
 * so the publish methods reach it.
 */
package co.midalor.sdk.internal.net.controllers;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.SparseArray;

import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.internal.IOperationManager;
import co.midalor.sdk.internal.IScheduledTaskManager;
import co.midalor.sdk.internal.core.RaveCoreAuthentication;
import co.midalor.sdk.internal.net.GGServiceManager;
import co.midalor.sdk.internal.net.action.IActionController;
import co.midalor.sdk.internal.net.action.v2.IAction;
import co.midalor.sdk.internal.net.action.v2.ITimeoutProvider;
import co.midalor.sdk.internal.net.action.v2.pojo.IBaseResponseProcessor;
import co.midalor.util.logger.RaveLog;

import java.io.Serializable;
import java.lang.reflect.Method;

/** Abstract Base class for api controllers. It can be initialized with a response handler and wires in local managers.
 * It can be extended to set default listeners to child controllers or just manage different API areas. */
public abstract class AbsApiController<O extends IBaseResponseProcessor> extends ResultReceiver implements IApiController,
        IOperationManager, IScheduledTaskManager {
    
    /**
     * Returned by getActionId when no action controller is set.
     */
    public static final int DEFAULT_ACTION_ID = -1;
    
    private static final String TAG = AbsApiController.class.getSimpleName();

    public interface Receiver {
        /** Forwards to the service the recieved response data. */
        public void onReceiveResult(int requestCode, Bundle resultData);
    }

    private O mResponseProcessor;
    private IActionController mActionController;
    private Receiver mReceiver;
    private final String PATH_SEGMENT;
    /**
     * Static, so ids are shared by every controller; each initAction with a callback
     * pre-increments it, making the first id 1.
     */
    private static int callbackId;
    /**
     * Maps callback ids to callbacks waiting for a result; an entry is removed only after a
     * processor method has been invoked for it.
     */
    private SparseArray<IOperationCallback> mActionCallbackMap = new SparseArray<IOperationManager.IOperationCallback>();
    /**
     * Set by setOperationCallback and captured by every later initAction until replaced; it also
     * receives publishOperationResult when no completion callback is active.
     */
    protected IOperationCallback mOperationCallback;
    /**
     * Non-null only while a processor method runs for an action whose callback was stored in the
     * map.
     */
    protected IOperationCallback mCompletionCallback;
    /**
     * Serializes dispatches that carry a stored callback, so mCompletionCallback belongs to one
     * action at a time.
     */
    protected Object mCompletionLock = new Object();
    /**
     * Returned instead of an id when the chosen id is already scheduled; -2 keeps it distinct from
     * DEFAULT_ACTION_ID.
     */
    public static final int ACTION_ALREADY_QUEUED = -2;

    /**
     * actionController must be non-null, since its receiver is read right away.
     */
    protected AbsApiController(Handler handler, IActionController actionController, String pathSegment) {
        super(handler);
        mActionController = actionController;
        mReceiver = actionController.getReceiver();
        PATH_SEGMENT = pathSegment;
    }

    public void setResultProcessor(O processor) {
        mResponseProcessor = processor;
    }

    /**
     * @return the current action id of this controller
     */
    protected int getActionId() {
        if (mActionController != null) {
            return mActionController.getActionId();
        } else {
            return DEFAULT_ACTION_ID;
        }
    }

    protected int initAction(IAction<?> action) {
        return initAction(action, 0, false);
    }

    protected int initAction(IAction<?> action, long delay) {
        return initAction(action, delay, false);
    }

    protected int initAction(IAction<?> action, boolean prioritized) {
        return initAction(action, 0, prioritized);
    }

    protected int initAction(IAction<?> action, long delay, boolean prioritized) {
        if (mOperationCallback != null) {
            mActionCallbackMap.put(++callbackId, mOperationCallback);
            action.setCallbackHash(callbackId);
        }
        int actionId;
        // Delayed actions take their id from getScheduledActionId; immediate ones draw a new id
        // from the action controller.
        if (delay> 0) {
            actionId = getScheduledActionId(action);
        } else {
            actionId = mActionController.getActionId();
        }
        // When this is true, nothing is sent and no intent is built.
        if(GGServiceManager.getInstance().isActionScheduled(actionId)) {
            RaveLog.d(TAG, "Action is already queued, returning");
            return ACTION_ALREADY_QUEUED;
        }
        Intent i = new Intent();
        i.putExtra("ACTION_PARAM", action);
        i.putExtra("RECEIVER_PARAM", this);
        // Prioritized actions carry no API path extra.
        if (!prioritized) {
            i.putExtra("API_PATH_PARAM", getApiControllerPathSegment());
        }
        // Every action carries the current session id from the global authentication manager.
        RaveCoreAuthentication authenticationManager = (RaveCoreAuthentication) MidaLor.authenticationManager;
        i.putExtra("SID_PARAM", authenticationManager.getSessionID());
        setActionTimeout(action, i);
        mActionController.sendAction(actionId, i, delay);
        return actionId;
    }
    
    /**
     * An action-specific timeout takes precedence over the RaveNetworkTimeout setting; if the
     * chosen value is null, no TIMEOUT extra is added.
     */
    private static void setActionTimeout(IAction action, Intent i){
        Integer timeout;
        if(action instanceof ITimeoutProvider){
            timeout = ((ITimeoutProvider) action).getTimeout();
        } else {
            timeout = RaveSettings.getAsInteger("RaveNetworkTimeout");
        }
        if(timeout != null){
            i.putExtra("TIMEOUT", timeout);
        }
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {

        // A bundle without an action skips processor dispatch but is still forwarded to mReceiver
        // below.
        IAction<?> action = (IAction<?>) resultData.getSerializable("ACTION_PARAM");
        if (mResponseProcessor != null && action != null) {
            Serializable result = resultData.getSerializable("RESULT_PARAM");
            if (result != null) {
                String actionName = action.getClass().getSimpleName();
                RaveLog.d(TAG, "actionName:" + actionName);
                try {
                    Method method = null;
                    // This compares exact classes, so a result whose class is only a subclass of
                    // the error class takes the success path.
                    boolean isClassOfReturn = result.getClass().equals(action.getErrorClass());
                    boolean with2Params = false;
                    if (isClassOfReturn) {
                        // Switch to looking for the Error class of this action
                        resultData.putSerializable("RESULT_STATUS_PARAM", IAction.ActionStatus.FAIL);
                        // Scans all public methods; if several Error methods accept the error
                        // class, the last one returned by getMethods wins, and that order is not
                        // specified.
                        for (Method met : mResponseProcessor.getClass().getMethods()) {
                            if ("Error".equals(met.getName()) && met.getParameterTypes()[0].isAssignableFrom(action.getErrorClass())) {
                                method = met;
                            }
                        }
                    } else {
                        // Switch to looking for the return class of this action
                        resultData.putSerializable("RESULT_STATUS_PARAM", IAction.ActionStatus.SUCCESS);
                        // Prefers a method named after the action taking the return type; if
                        // absent, it tries the variant that also takes the Bundle, and if that is
                        // missing too, the exception reaches the outer catch and is logged.
                        try {
                            method = mResponseProcessor.getClass().getMethod(actionName, action.getReturnClass());
                        } catch (NoSuchMethodException e) {
                            method = mResponseProcessor.getClass().getMethod(actionName, action.getReturnClass(), Bundle.class);
                            with2Params = true;
                        }
                    }
                    int callbackHash = action.getCallbackHash();
                    IOperationCallback callback = mActionCallbackMap.get(callbackHash);
                    if (method != null) {
                        // Only the success path can set with2Params, so Error methods always get
                        // just the result.
                        Object[] args = with2Params ? new Object[] { result, resultData } : new Object[] { result };
                        if (callback != null) {
                            // The finally clears the completion callback and drops the map entry
                            // even if invoke throws, so a stored callback serves at most one
                            // result.
                            synchronized (mCompletionLock) {
                                mCompletionCallback = callback;
                                try {
                                    method.invoke(mResponseProcessor, args);
                                } finally {
                                    mCompletionCallback = null;
                                    mActionCallbackMap.remove(callbackHash);
                                }
                            }
                        } else {
                            RaveLog.d(TAG, "Invoking method " + method.getName() + " with response processor "
                                    + mResponseProcessor.getClass().getName());
                            // With no stored callback, a two-parameter method also receives the
                            // result bundle.
                            method.invoke(mResponseProcessor, args);
                        }
                    }
                } catch (Exception e) {
                    // any exception here should be printed to the debugger
                    RaveLog.e(TAG, "There was an error processing action " + actionName + ": " + e.getMessage(), e);
                }
            }
        }
        // Every result is forwarded, dispatched or not, and only after any processor call has
        // returned.
        if (mReceiver != null) {
            mReceiver.onReceiveResult(resultCode, resultData);
        }
    }

    @Override
    public String getApiControllerPathSegment() {
        return PATH_SEGMENT;
    }

    @Override
    public void terminate() {
    }

    @Override
    public void setOperationCallback(IOperationCallback callback) {
        this.mOperationCallback = callback;
    }

    @Override
    public void publishOperationResult(int actionCode, Object result) {
        // The action's own callback, active during dispatch, takes precedence over the
        // controller-wide one; exceptions from either are caught and logged.
        if (mCompletionCallback != null) {
            try{
                mCompletionCallback.publishResult(actionCode, result);                
            }catch (Throwable e) {
                RaveLog.e(TAG, "An error occured inside the publishResult() callback of " + mCompletionCallback.getClass().getName(), e);
            }
        }else if (mOperationCallback != null) {
            try{
                mOperationCallback.publishResult(actionCode, result);
            }catch (Throwable e) {
                RaveLog.e(TAG, "An error occured inside the publishResult() callback of " + mOperationCallback.getClass().getName(), e);
            }
            
        }
    }

    @Override
    public void publishError(int actionCode, String message) {
        // Errors go only to the callback active during a dispatch; outside one, nothing is
        // reported.
        if (mCompletionCallback != null) {
            try{
                mCompletionCallback.error(actionCode, message);
            }catch (Throwable e) {
                RaveLog.e(TAG, "An error occured inside the error() callback of " + mCompletionCallback.getClass().getName(), e);
            }
            
        }
    }
}
