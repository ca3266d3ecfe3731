/*
 * Runs the SDK's network requests on a dedicated background thread, or on the caller's thread in
 * test mode. Callers hand in an Intent carrying an ACTION_PARAM extra, and onStartAction queues it
 * on the background Handler with the caller's message code and an optional delay. onHandleIntent
 * later passes its extras to RestProcessor and sends the resulting Bundle back through the
 * ResultReceiver stored under RECEIVER_PARAM. Servers registered by type are held by the
 * RestProcessor. Scheduled actions can be queried or cancelled by message code until onStop ends
 * the thread.
 */
package co.midalor.sdk.internal.net;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.internal.dao.PendingAction;
import co.midalor.sdk.internal.dao.PendingActionDao;
import co.midalor.sdk.internal.net.action.v2.IPendingAction;
import co.midalor.sdk.internal.net.servers.AbsServer;
import co.midalor.sdk.internal.util.BundleUtils;
import co.midalor.util.logger.RaveLog;

class GGService implements IService
{
    private static final String TAG = "GGService";
    private Context ctx;
    private volatile Handler mServiceHandler;
    private volatile Looper mServiceLooper;

    private RestProcessor mRestProcessor = null;

    public GGService(final Context ctx, final boolean useUIThread)
    {
        this.ctx = ctx;

        mRestProcessor = new RestProcessor();

        // In test mode no Handler exists. onStartAction then runs undelayed actions immediately on
        // the calling thread and skips delayed ones, while removeScheduledAction does nothing and
        // isScheduled reports false.
        if (useUIThread) {
            RaveLog.d(TAG, "Rave Service using UI Thread (test mode)");
            mServiceHandler = null;
        }
        else {
            final HandlerThread thread = new HandlerThread("GGService[" + ctx.getPackageName()
                    + "]");
            // Daemon status lets the process exit without waiting on this thread; it has to be set
            // before start.
            thread.setDaemon(true);
            thread.start();

            // Get the HandlerThread's Looper and use it for our Handler
            mServiceLooper = thread.getLooper();
            if (mServiceLooper == null) {
                RaveLog.e(TAG, "ServiceLooper thread is null! (network requests won't work.)");
            }
            mServiceHandler = new ServiceHandler(mServiceLooper);
        }
    }

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler
    {
        public ServiceHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            onHandleIntent(msg.what, (Intent) msg.obj);
        }
    }

    private void onHandleIntent(int what, Intent intent)
    {
        final ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra("RECEIVER_PARAM");

        // In offline mode no request is made. The receiver gets the incoming extras back, minus
        // the receiver entry, under the same message code.
        Bundle bundle = intent.getExtras();
        if (MidaLor.isOfflineMode()) {
            bundle.remove("RECEIVER_PARAM");
        } else {
            bundle = mRestProcessor.processRequest(bundle);
        }

        RaveLog.d(TAG, "Thread id:" + Thread.currentThread().getId());
        if (receiver != null) {
            receiver.send(what, bundle);
        }
    }

    @Override
    public boolean registerServerByType(final ServerType type, final AbsServer server)
    {
        if (mRestProcessor != null) {
            mRestProcessor.addServerType(type, server);
            return true;
        }
        return false;
    }

    @Override
    public void onStop()
    {
        if (mServiceLooper != null) {
            mServiceLooper.quit();
        }
    }

    @Override
    public void onStartAction(final int what, final Intent intent, final long delayInMillis)
        throws GGStartActionServiceException
    {
        // Only an Intent with ACTION_PARAM is accepted. A null Intent, or one without that extra,
        // is logged and rejected with GGStartActionServiceException.
        if (intent != null && intent.hasExtra("ACTION_PARAM")) {
            if (mServiceHandler != null) {
                final Message msg = mServiceHandler.obtainMessage();
                msg.obj = intent;
                msg.what = what;
                // The message code also serves as the key for removeScheduledAction and
                // isScheduled, so actions that share a code are cancelled or detected together.
                mServiceHandler.sendMessageDelayed(msg, delayInMillis);
            }
            else {
                if (delayInMillis == 0) {
                    onHandleIntent(what, intent);
                }
                else {
                    RaveLog.d(TAG, "Not executing delayed action [" + intent + "]");
                }
            }
        }
        else {
            final String extraStr = null == intent || null == intent.getExtras() ? ""
                    : intent.getExtras().toString();
            RaveLog.d(TAG, "onStartAction:" + extraStr);
            throw new GGStartActionServiceException();
        }
    }

    public void removeScheduledAction(final int what)
    {
        if (mServiceHandler != null) {
            mServiceHandler.removeMessages(what);
        }
    }

    public boolean isScheduled(final int what)
    {
        boolean r = false;
        if (mServiceHandler != null) {
            r = mServiceHandler.hasMessages(what);
        }
        return r;
    }

    private static void storePendingAction(Bundle bundle)
    {
        if (null == bundle) {
            return;
        }

        final Object obj = bundle.getSerializable("ACTION_PARAM");

        // Only a bundle whose ACTION_PARAM is an IPendingAction is saved, as an unsent row holding
        // the whole serialized bundle.
        if (obj instanceof IPendingAction) {
            final PendingActionDao pendingActionDao = MidaLor.getManager().getMediator().getDaoSession().getPendingActionDao();
            PendingAction pa = new PendingAction();
            pa.setSent(false);
            pa.setAction(BundleUtils.serializeBundle(bundle));
            pendingActionDao.insert(pa);
        }
    }
}
