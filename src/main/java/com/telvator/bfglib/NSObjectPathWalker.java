/*
 * Looks up values in nested Hashtables by a slash-separated path. objectFromPathAsInteger builds
 * on objectFromPath and turns the found value into an int.
 */
package com.telvator.bfglib;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Hashtable;

/**
 * Walks a path through nested hashtables and returns the resulting object.
 */
public class NSObjectPathWalker {
    private Hashtable<String, Object> mRoot;
    
    public static NSObjectPathWalker initWithDictionary(Hashtable<String, Object> root) {
        NSObjectPathWalker instance = new NSObjectPathWalker();
        
        instance.mRoot = root;
        
        return instance;
    }

    /**
     * Each path component is a key into the current table, so "a/b" returns
     * root.get("a").get("b"). As soon as a key is absent or an intermediate value is not a
     * Hashtable, it returns null and logs a debug line naming the path walked so far.
     */
    public Object objectFromPath(String path) {
        Object value = null;
        String subPath = "";
        String[] pathComponents = path.split("[/]");

        Object currentValue = mRoot;
        for (int iPathComponent = 0; iPathComponent < pathComponents.length; iPathComponent++) {
            String pathComponent = pathComponents[iPathComponent];
            
            subPath += "/" + pathComponent;
            boolean success = currentValue instanceof Hashtable;
            if (!success) {
                value = null;
                bfgLog.debug("NSObjectPathWalker", "NSObjectPathWalker::objectFromPath object at '" + subPath + "' is not a dictionary");
                break;
            }

            Hashtable<String, Object> currentDict = (Hashtable<String, Object>)currentValue;
            currentValue = currentDict.get(pathComponent);
            if (currentValue == null) {
                value = null;
                bfgLog.debug("NSObjectPathWalker", "NSObjectPathWalker::objectFromPath could not find object at '" + subPath + "'");
                break;
            } else {
                value = currentValue;
            }
        }

        return value;
    }
    
    /**
     * Strings are parsed as doubles and truncated toward zero, so "3.9" gives 3 and "-2.5" gives
     * -2. Numbers use intValue, and a missing or other value gives 0. A non-numeric string throws
     * NumberFormatException from Double.valueOf.
     */
    public int objectFromPathAsInteger(String path) {
    	int theInt = 0;
    	
    	Object theObj = objectFromPath(path);

        if (theObj instanceof String) {
        	String s = (String)theObj;
        	double d = Double.valueOf(s);
        	theInt = (int)d;
        } else if (theObj instanceof Number) {
        	Number n = (Number)theObj;
        	theInt = n.intValue();
        }
        
        return theInt;
    }
}
