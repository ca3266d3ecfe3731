/*
 * Process-wide entry point to the request service: a lazily created singleton that builds one
 * GGService on the first initialize call and forwards server registration and action scheduling to
 * it. It also keeps the last known connectivity state. While the device is connected and the empty
 * flag is false, it keeps a periodic dispatch message queued on the main thread's Handler.
 * initialize must run before removeScheduledAction or isActionScheduled, which use the service
 * without a null check.
 */
package co.midalor.sdk.internal.net;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import co.midalor.sdk.internal.net.servers.AbsServer;
import co.midalor.util.logger.RaveLog;

public class GGServiceManager implements IServiceManager
{

    private static GGServiceManager instance;

    private GGService mService;

    private static final String TAG = "GGServiceManager";

    private Context ctx;

    private static boolean useUILoop = false;

    private boolean isEmpty = false;

    private boolean isHasConnection = true;

    private Handler handler;

    private static final int DEF_MESSAGE_WHAT = 0x01;

    // 10 seconds by default
    private long dispatchPeriodInMillis = 10000;

    private GGServiceManager()
    {

    }

    /**
     * Takes effect only for a service created afterwards, since initialize reads this flag when it
     * builds GGService.
     */
    public static void setUseUILoop(boolean useUILoop)
    {
        GGServiceManager.useUILoop = useUILoop;
    }

    public static GGServiceManager getInstance()
    {
        synchronized (GGServiceManager.class) {
            if (null == instance) {
                instance = new GGServiceManager();
            }
        }

        return instance;
    }

    public synchronized void initialize(Context ctx)
    {
        // Later calls are ignored, so the first Context given is the one kept.
        if (this.ctx != null) {
            return;
        }

        this.ctx = ctx;

        handler = new Handler(ctx.getMainLooper());

        mService = new GGService(ctx, useUILoop);
    }

    @Override
    public boolean registerServerByType(final ServerType type, final AbsServer server)
    {
        boolean ret = false;
        if (null != mService) {
            mService.registerServerByType(type, server);
            ret = true;
        }
        else {
            RaveLog.e(TAG, "Service is null, cannot register server type [" + type + "]");
        }
        return ret;
    }

    public void startAction(final int what, final Intent intent, final long delayInMillis)
        throws GGStartActionServiceException
    {
        if (null == mService) {
            RaveLog.e(TAG, "Service is null, cannot start action");
        }
        else {
            mService.onStartAction(what, intent, delayInMillis);
        }
    }

    public void removeScheduledAction(final int what)
    {
        mService.removeScheduledAction(what);
    }

    public boolean isActionScheduled(final int what)
    {
        return mService.isScheduled(what);
    }

    @Override
    public void updateConnectionStatus(final boolean isHasConnection)
    {
        // Only the connection flag comes from outside; the current empty flag is passed through
        // unchanged.
        updateServiceMode(isEmpty, isHasConnection);
    }

    private synchronized void updateServiceMode(final boolean isEmpty, final boolean isHasConnection)
    {
        // no need other actions if there is nothing to change
        if (this.isEmpty == isEmpty && this.isHasConnection == isHasConnection) {
            return;
        }

        // A period of zero or less turns off both the scheduling and the removal, while the flags
        // are still recorded.
        if (dispatchPeriodInMillis > 0) {

            // we do not need to dispatch messages if there is no connection
            if (isEmpty || !isHasConnection) {
                // handler is assigned in initialize.
                handler.removeMessages(DEF_MESSAGE_WHAT);
            }

            if (!isEmpty && isHasConnection) {
                handler.sendMessageDelayed(
                    handler.obtainMessage(DEF_MESSAGE_WHAT),
                    dispatchPeriodInMillis);
            }
        }

        this.isEmpty = isEmpty;
        this.isHasConnection = isHasConnection;
    }
    
    @Override
    public void setDispatchPeriod(final long dispatchPeriodInMillis)
    {
        // The new period applies from the next state change; a message already queued keeps its
        // old delay.
        this.dispatchPeriodInMillis = dispatchPeriodInMillis;
    }

}
