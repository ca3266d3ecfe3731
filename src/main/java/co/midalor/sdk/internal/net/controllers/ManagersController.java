/*
 * Registry that creates and holds one instance per API controller class and serves as their shared
 * action controller. Each registered controller is built reflectively with the response handler
 * and this object, so its actions come back here for ids and for sending. Ids come from a
 * thread-safe counter, and sending is delegated to the GGServiceManager singleton, which the
 * constructor initializes. Results forwarded to this receiver are ignored.
 */
package co.midalor.sdk.internal.net.controllers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import co.midalor.sdk.internal.net.GGServiceManager;
import co.midalor.sdk.internal.net.GGStartActionServiceException;
import co.midalor.sdk.internal.net.action.IActionController;
import co.midalor.util.logger.RaveLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ManagersController implements AbsApiController.Receiver, IActionController {

    private static final String TAG = ManagersController.class.getSimpleName();

    private Map<Class<? extends IApiController>, IApiController> mManagersMap;
    private GGServiceManager mServiceManager;
    private Context context;
    private AtomicInteger mActionCounter = new AtomicInteger();
    /**
     * Created with the constructing thread's looper and passed to every controller, so their
     * results are delivered on that thread.
     */
    private Handler mResponseHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
        }
    };

    public ManagersController(Context c) {
        context = c;
        this.mManagersMap = new HashMap<Class<? extends IApiController>, IApiController>();
        this.mServiceManager = GGServiceManager.getInstance();
        mServiceManager.initialize(context);
    }

    public GGServiceManager getServiceManager() {
        return mServiceManager;
    }

    public void addToRegistry(Class<? extends AbsApiController<?>> controller) throws NoSuchMethodException,
            IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException, Exception {
        if (controller == null) {
            return;
        }
        if (!mManagersMap.containsKey(controller)) {
            // Requires a declared (Handler, IActionController) constructor, otherwise
            // NoSuchMethodException reaches the caller; setAccessible lets a non-public one be
            // used.
            Constructor<? extends AbsApiController<?>> constuctor = controller.getDeclaredConstructor(Handler.class, IActionController.class);
            constuctor.setAccessible(true);
            IApiController en = null;
            if (constuctor != null) {
                en = constuctor.newInstance(mResponseHandler, this);
            }
            mManagersMap.put(controller, en);
        } else {
            // Registering the same class twice throws instead of replacing the existing instance.
            throw new Exception("Controller already registred");
        }
    }

    public <T> T getController(Class<T> controllerType) {
        T ret = null;
        // Unchecked cast; a class that was never registered yields null.
        ret = (T) mManagersMap.get(controllerType);
        return ret;
    }

    @Override
    public int getActionId() {
        // incrementAndGet makes the first id 1 and keeps ids unique across threads until the int
        // wraps.
        return mActionCounter.incrementAndGet();
    }

    @Override
    public void sendAction(int actionId, Intent actionIntent, long delay) {
        if (mServiceManager != null) {
            try {
                mServiceManager.startAction(actionId, actionIntent, delay);
            } catch (GGStartActionServiceException e) {
                RaveLog.e(TAG, null, e);
            }
        } else {
            RaveLog.e(TAG, "Service manager is null - Cannot start actions");
        }
    }

    @Override
    public AbsApiController.Receiver getReceiver() {
        return this;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
    }
}
