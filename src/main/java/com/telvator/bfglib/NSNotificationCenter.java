/*
 * Routes named notifications to observer methods found by reflection, through one shared instance
 * that is also an android Handler. initialize must run before defaultCenter returns anything.
 * addObserver registers a public method that takes an NSNotification under a notification name,
 * and handleNotification calls every observer in that name's list in registration order.
 * postNotification goes through the Handler's message queue after a delay, while
 * dispatchNotification delivers at once on the calling thread. destroy empties all lists and drops
 * the shared instance.
 */
package com.telvator.bfglib;

import android.os.Handler;
import android.os.Message;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class NSNotificationCenter extends Handler {
    private static final String TAG = "NSNotificationCenter";

    private static NSNotificationCenter sDefaultCenter;

    /**
     * One observer list per notification name; names are matched exactly here, unlike
     * NSNotification's case-insensitive comparison.
     */
    private HashMap<String, bfgObserverList> mEventObservers = new HashMap<String, bfgObserverList>();

    public static final String BFG_NOTIFICATION_ACTIVITY_RESUME = "bfg_activity_resume";
    public static final String BFG_NOTIFICATION_ACTIVITY_PAUSE = "bfg_activity_pause";
    public static final String BFG_NOTIFICATION_APP_RESUME = "bfg_app_resume";
    public static final String BFG_NOTIFICATION_APP_PAUSE = "bfg_app_pause";
    public static final String BFG_NOTIFICATION_APP_STOP = "bfg_app_stop";

    private static class bfgObserverList {
        private class bfgObserverRec {
            public Object mObserver;
            public Method mSelector;
            public Object mSender;

            public bfgObserverRec(Object observer, Method selector, Object sender) {
                mObserver = observer;
                mSelector = selector;
                mSender = sender;
            }
        }

        private Vector<bfgObserverRec> mVctListeners = new Vector<bfgObserverRec>();

        public bfgObserverList(String notification) {
        }

        /**
         * An observer already in the list, compared by identity, is not added again, so its first
         * method and sender stay in effect.
         */
        public void addObserver(Object observer, Method selector, Object sender) {
            if (findObserver(observer) == null) {
                bfgObserverRec rec = new bfgObserverRec(observer, selector, sender);
                mVctListeners.add(rec);
            }
        }

        /**
         * A null sender removes the observer whatever sender it registered with; otherwise the
         * stored sender must be the same object. Returns how many observers remain.
         */
        public int removeObserver(Object observer, Object sender) {
            bfgObserverRec rec = findObserver(observer);

            if ((rec != null) && ((sender == null) || (rec.mSender == sender))) {
                mVctListeners.remove(rec);
            }

            return mVctListeners.size();
        }
        
        public void removeAllObservers(){
        	mVctListeners.clear();
        }

        private bfgObserverRec findObserver(Object observer) {
            bfgObserverRec ret = null;
            int i;

            for (i = 0; i < mVctListeners.size(); i++) {
                bfgObserverRec rec = mVctListeners.elementAt(i);
                if (rec.mObserver == observer) {
                    ret = rec;
                    break;
                }
            }

            return ret;
        }

        /**
         * Reflection failures, including exceptions thrown by the observer's own method, are
         * swallowed so the remaining observers are still called.
         */
        public void notifyObservers(NSNotification arg) {
            for (int i = 0; i < mVctListeners.size(); i++) {
                bfgObserverRec rec = mVctListeners.elementAt(i);
                try {
                    rec.mSelector.invoke(rec.mObserver, arg);
                } catch (IllegalAccessException e) {
                } catch (IllegalArgumentException e) {
                } catch (InvocationTargetException e) {
                }
            }
        }
    }

    /**
     * Private so the only instance comes from initialize; the no-argument Handler constructor ties
     * it to the looper of the thread that calls initialize.
     */
    private NSNotificationCenter() {
    }
    
    public static synchronized void initialize() {
        if (sDefaultCenter == null) {
        	bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
            sDefaultCenter = new NSNotificationCenter();
        } else {
        	bfgLog.debug(TAG, "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX\nNSNotificationCenter was initialized elsewhere.");
        }
    }
    
    public static synchronized void destroy() {
        if (sDefaultCenter != null) {
        	sDefaultCenter.clearAllObservers();
            sDefaultCenter = null;
        }
    }
    
    /**
     * Does nothing before initialize or after destroy.
     */
    public static void dispatchNotification(NSNotification notification){
    	if (sDefaultCenter != null) {
    		sDefaultCenter.handleNotification(notification);
    	}
    }

    public static NSNotificationCenter defaultCenter() {
        return sDefaultCenter;
    }
    
    /**
     * Runs on the Handler's thread for each posted message; messages whose obj is not an
     * NSNotification are ignored.
     */
    public void handleMessage(Message message) {
    	if (message.obj instanceof NSNotification) {
    		handleNotification((NSNotification)message.obj);
    	}
    }
    
    private void clearAllObservers(){
    	if (mEventObservers != null){
    		Iterator<String> it = mEventObservers.keySet().iterator();
    		while (it.hasNext()){
    			String key = it.next();
    			mEventObservers.get(key).removeAllObservers();
    		}
    		mEventObservers.clear();
    	}
    }

    /**
     * A null name, or a name with no registered list, delivers to nobody.
     */
    public void handleNotification(NSNotification notification) {
        String eventName = notification.getName();
        if (eventName != null) {
            bfgObserverList observers = mEventObservers.get(eventName);
            if (observers != null) {
                observers.notifyObservers(notification);
            }
        }
    }

    public void postNotification(NSNotification notification, long delayInSeconds) {
        Message message = notification.getMessage();
        // The delay is given in seconds and scaled to milliseconds, so 2 gives 2000 ms.
        sendMessageDelayed(message, delayInSeconds * 1000);
    }

    public void addObserver(Object observer, String selectorName, String notificationName, Object sender) {
        Class[] params = new Class[1];
        params[0] = NSNotification.class;

        Method m = null;
        
        synchronized (mEventObservers) {
	        try {
	            // getMethod finds only public methods, including inherited ones, whose single
	            // parameter is exactly NSNotification. If none exists, the exception is swallowed
	            // and nothing is registered.
	            m = observer.getClass().getMethod(selectorName, params);
	            if (m != null) {
	                bfgObserverList list = mEventObservers.get(notificationName);
	                if (list == null) {
	                    list = new bfgObserverList(notificationName);
	                }
	
	                list.addObserver(observer, m, sender);
	                // Put back even when the list already existed, which is harmless, and this
	                // also stores a newly created list.
	                mEventObservers.put(notificationName, list);
	            }
	        } catch (Exception e) { }
        }
    }

    /**
     * Removes the observer from every notification's list, whatever sender it registered with.
     */
    public void removeObserver(Object observer) {

    	Iterator<String> it = mEventObservers.keySet().iterator();
    	while (it.hasNext()){
    		String key = it.next();
            mEventObservers.get(key).removeObserver(observer, null);
		}
    }

    public void removeObserver(Object observer, String notificationName, Object sender) {
        bfgObserverList list = mEventObservers.get(notificationName);
        if (list != null) {
            list.removeObserver(observer, sender);
        }
    }
}
