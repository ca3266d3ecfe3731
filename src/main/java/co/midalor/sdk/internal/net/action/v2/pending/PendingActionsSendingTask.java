/*
 * Replays stored actions on a background thread. It loads every action not yet marked sent,
 * rebuilds each one as an Intent from its serialized bundle, passes it to the manager controller,
 * and marks it sent in the database. It clears the table only when a fresh query finds no unsent
 * rows. After that, the owning service is told the run has finished, if it listens for that.
 */
package co.midalor.sdk.internal.net.action.v2.pending;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.internal.RaveSessionMediator;
import co.midalor.sdk.internal.dao.PendingAction;
import co.midalor.sdk.internal.dao.PendingActionDao;
import co.midalor.sdk.internal.net.controllers.ManagersController;
import co.midalor.sdk.internal.util.BundleUtils;

import java.util.List;

class PendingActionsSendingTask extends AsyncTask<Void, Void, Void> {

    private final static int DEFAULT_ACTION_TIMEOUT = 0;

    private final Service service;

    public PendingActionsSendingTask(Service service) {
        this.service = service;
    }

    @Override
    protected Void doInBackground(Void... params) {
        RaveSessionMediator mediator = MidaLor.getManager().getMediator();
        PendingActionDao pendingActionDao = mediator.getDaoSession().getPendingActionDao();
        List<PendingAction> pendingActionsList = getPendingActionsListList(pendingActionDao);

        ManagersController managerController =  mediator.getManagerController();
        for (PendingAction pendingAction : pendingActionsList) {
            Intent intent = new Intent();
            intent.putExtras(BundleUtils.deserializeBundle(pendingAction.getAction()));
            // Each row is marked and saved right after its own send call. A run cut short
            // therefore leaves only the rows that were not yet sent for the next run.
            managerController.sendAction(-1, intent, DEFAULT_ACTION_TIMEOUT);
            pendingAction.setSent(true);
            pendingActionDao.update(pendingAction);
        }
        removeAllPendingActionsIfEverythingSent(pendingActionDao);

        return null;
    }

    private static void removeAllPendingActionsIfEverythingSent(PendingActionDao pendingActionDao) {
        // Queries again while holding the DAO's lock. If any unsent row exists, for example one
        // added while the loop ran, the whole table is kept, sent rows included.
        synchronized (pendingActionDao) {
            List<PendingAction> pendingActionsListAfterSending = getPendingActionsListList(pendingActionDao);
            if (pendingActionsListAfterSending.size() > 0) {
                //some actions are still unsent, keep them
                return;
            } else {
                pendingActionDao.deleteAll();
            }
        }
    }

    private static List<PendingAction> getPendingActionsListList(PendingActionDao pendingActionDao) {
        List<PendingAction> pendingActionsList = pendingActionDao.queryBuilder().
                where(PendingActionDao.Properties.Sent.eq(false)).
                list();
        return pendingActionsList;
    }

    @Override
    protected void onPostExecute(Void v) {
        // Runs on the main thread after doInBackground. A service that does not implement the
        // listener gets no callback.
        if (service instanceof PendingActionSendingStateListener) {
            ((PendingActionSendingStateListener)service).onFinishPendingActionsSendOperation();
        }
    }
}
