/*
 * Keeps a list of bfgReportableEvent objects persisted in bfgSettings as JSON and hands them to
 * bfgEventReporter to send. Every public method submits a task to one single-thread executor, so
 * loads, adds, removes and resends run one at a time in submission order. The constructor queues a
 * load that resends every restored event. Each add or remove rewrites the whole list to settings,
 * and an add caps the list at 1000 entries by dropping the oldest non-KPI event.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.RuntimeTypeAdapterFactory;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class bfgMTSEventQueueManager {
    /**
     * The settings key that holds the JSON form of the whole list.
     */
    private static final String EVENT_QUEUE = "eventQueue";

    private static final String TAG = "bfgMTSEventQueueManager";

    // Static Instance Vars
    private static bfgMTSEventQueueManager sInstance;

    // Instance Vars
    private ArrayList<bfgReportableEvent> mEventList;

    /**
     * Static, and replaced each time the constructor runs. Only sharedInstance runs the
     * constructor, so there is one executor per singleton.
     */
    private static ExecutorService sEventQueueExecutor;


    /**
     * Private contructor. Insures that only once instance exists for this object
     */
    private bfgMTSEventQueueManager() {
        mEventList = new ArrayList<bfgReportableEvent>();
        sEventQueueExecutor = Executors.newSingleThreadExecutor();
        // The load is the first task queued, so any add submitted later runs after it. That
        // matters because loadEventList replaces mEventList with a new list and would drop events
        // added earlier.
        sEventQueueExecutor.submit(new LoadStoredEventsTask());
    }

    /**
     * Creates and initialized the singleton Instance of this class
     * @return The Instance of the bfgMTSEventQueueManager object
     */
    public static synchronized bfgMTSEventQueueManager sharedInstance() {
        if (sInstance == null) {
            sInstance = new bfgMTSEventQueueManager();
        }

        return sInstance;
    }

    /**
     * Replaces the in-memory list with the saved copy and resends every event in it, including any
     * marked in flight.
     */
    public void loadSavedEvents() {
        sEventQueueExecutor.submit(new LoadStoredEventsTask());
    }

    public void sendSavedEvents() {
        sEventQueueExecutor.submit(new SendSavedEventsTask());
    }

    public void removeEventFromQueue(bfgReportableEvent event) {
        sEventQueueExecutor.submit(new RemoveEventTask(event));
    }

    public void addEventToQueue(bfgReportableEvent event) {
        sEventQueueExecutor.submit(new AddEventTask(event));
    }

    /**
     * Serializes the whole list under its lock and then calls bfgSettings.write(). Callers already
     * hold the same lock, which Java allows because monitors are reentrant.
     */
    private void saveEventList() {
        if (mEventList != null) {
            synchronized (mEventList) {
                bfgLog.debug(TAG, "saving " + mEventList.size() + " events");
                bfgSettings.set(EVENT_QUEUE, eventListGson().toJson(mEventList));
                bfgSettings.write();
            }
        }
    }

    /**
     * Builds a new Gson on each call, configured with bfgDeviceInfoExclusionStrat to leave out the
     * fields it matches.
     */
    private static Gson eventListGson() {
        // Register the events with the json adapter
        RuntimeTypeAdapterFactory<bfgStandardParams> eventTypeFactory = RuntimeTypeAdapterFactory
                .of(bfgStandardParams.class)
                .registerSubtype(bfgSessionEndParams.class)
                .registerSubtype(bfgSessionStartParams.class)
                .registerSubtype(bfgInstallParams.class)
                .registerSubtype(bfgPurchaseParams.class)
                .registerSubtype(bfgPurchaseErrorParams.class)
                .registerSubtype(bfgInterstitialTrackingParams.class)
                .registerSubtype(bfgSDKReportingParams.class)
                .registerSubtype(bfgCustomEventParams.class);

        // The runtime type factory writes each event's params with a "type" field naming its
        // subclass and restores them as that subclass; every params class the queue holds is listed.
        GsonBuilder gsonBuilder = new GsonBuilder()
                .registerTypeAdapterFactory(eventTypeFactory)
                .setExclusionStrategies(new bfgDeviceInfoExclusionStrat());

        return gsonBuilder.create();
    }

    private void loadEventList() {
        // Locks the current list object and then assigns a new one. Missing JSON makes Gson return
        // null, and that becomes an empty list.
        synchronized (mEventList) {
            // Load the json string from the settings
            String eventListJson = bfgSettings.getString(EVENT_QUEUE, null);

            Gson gson = eventListGson();

            Type listType = new TypeToken<ArrayList<bfgReportableEvent>>() {
            }.getType();
            mEventList = gson.fromJson(eventListJson, listType);

            if (mEventList == null) {
                bfgLog.debug(TAG, "No stored events");
                mEventList = new ArrayList<bfgReportableEvent>();
            }
            bfgLog.debug(TAG, "Recovering " + mEventList.size() + " events from disk");
        }
    }

    private class LoadStoredEventsTask implements Runnable {

        @Override
        public void run() {
            try {
                loadEventList();

                // Any exception while loading or sending is logged, and the remaining events are
                // not sent in that run.
                for (bfgReportableEvent event : mEventList) {
                    bfgEventReporter.sharedInstance().sendEvent(event);
                }
            } catch (Exception e) {
                bfgLog.e(TAG, "Failed to read: " + e);
            }
        }

    }

    private class SendSavedEventsTask implements Runnable {

        @Override
        public void run() {
            // Events already marked in flight are skipped, so calling this again does not resend
            // them.
            if (mEventList.size() > 0) {
                for (bfgReportableEvent event : mEventList) {
                    if (!event.isInFlight()) {
                        bfgEventReporter.sharedInstance().sendEvent(event);
                    }
                }
            }
        }
    }

    private class RemoveEventTask implements Runnable {

        bfgReportableEvent mEvent;

        RemoveEventTask(bfgReportableEvent mEvent) {
            this.mEvent = mEvent;
        }

        @Override
        public void run() {
            synchronized (mEventList) {
                try {
                    // ArrayList.remove drops only the first element equal to mEvent. The list is
                    // saved even when nothing matched.
                    mEventList.remove(mEvent);
                    saveEventList();
                } catch (Exception e) {
                    bfgLog.e(TAG, "Failed to read: " + e);
                }
            }
        }
    }

    private class AddEventTask implements Runnable {
        bfgReportableEvent mEvent;

        AddEventTask(bfgReportableEvent mEvent) {
            this.mEvent = mEvent;
        }

        @Override
        public void run() {
            synchronized (mEventList) {
                // Adds append, so the first non-KPI event is the oldest one. For example, with
                // 1000 events where index 0 is KPI and index 1 is not, index 1 is removed and the
                // size stays 1000. When every event is KPI, a new KPI event grows the list to
                // 1001.
                if (mEventList.size() >= 1000) {

                    bfgReportableEvent oldestNonKPIEvent = null;
                    for (bfgReportableEvent event : mEventList) {
                        if (!event.isKPI()) {
                            oldestNonKPIEvent = event;
                            break;
                        }
                    }

                    if (oldestNonKPIEvent != null) {
                        bfgLog.debug(TAG, "Removing oldest non-KPI event");
                        mEventList.remove(oldestNonKPIEvent);
                    } else {
                        // The empty branch falls through to the add, so KPI events are kept even
                        // when the list is over the cap.
                        if (mEvent.isKPI()) {
                            // Always add KPI events
                        } else {
                            bfgLog.debug(TAG, "Event queue is full, non-KPI event was not added to the queue");
                            return;
                        }
                    }
                }

                mEventList.add(mEvent);
                saveEventList();
            }
        }
    }

}
