/*
 * Carries a named event with an optional payload object, wrapped in android Messages whose obj
 * points back at it so a Handler can deliver it. notificationWithName builds an instance, and each
 * getMessage call replaces the stored Message rather than reusing it.
 */
package com.telvator.bfglib;

import android.os.Message;

public class NSNotification {
    private String mName;
    private Object mObject;
    private Message mMessage;
    
    public static final String BFG_NOTIFICATION_NAME = "notification_name";
    public static final String BFG_NOTIFICATION_DATA = "notification_data";
    
    public static final NSNotification notificationWithName(String name, Object object) {
        NSNotification notification = new NSNotification();
        notification.mName = name;
        notification.mObject = object;
        
        // Message.obtain takes a Message from the shared pool. getMessage hands out a fresh Message
        // for every post of this notification.
        Message message = Message.obtain();
        message.obj = notification;
        notification.mMessage = message;
        
        return notification;
    }
    
    public String getName() {
        return mName;
    }
    
    public Object getObject() {
        return mObject;
    }
    
    public Message getMessage() {
    	mMessage = Message.obtain();
    	mMessage.obj = this;
    	return mMessage;
    }
    
    /**
     * Two notifications are equal when their names match ignoring case and either both payloads
     * are null or the argument's payload is non-null and equals this one's. The stored Message is
     * not compared.
     */
    public boolean equalsIgnoreMessage(Object obj){
        boolean is_equal = false;
        if (obj instanceof NSNotification) {
            NSNotification notif = (NSNotification)obj;
            if (notif.getObject() == null && getObject() == null){
                is_equal = notif.getName().equalsIgnoreCase(getName());
            }
            else if (notif.getName().equalsIgnoreCase(getName())){
                is_equal = notif.getObject() != null && notif.getObject().equals(getObject());
            }
        }
        return is_equal;
    }
   
}
