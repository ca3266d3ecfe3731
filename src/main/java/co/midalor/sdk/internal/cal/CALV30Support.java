package co.midalor.sdk.internal.cal;

import android.content.Context;
import android.os.Environment;

import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.internal.RaveCrossAppLoginManager;
import co.midalor.util.logger.RaveLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class CALV30Support {

   private Context context;

   private static final String FILENAME_30_CAL = "sdk.shared_cal_data.v3";
   private static final String DIRNAME_30 = ".midalor";

   private static final String CAL_KEY_30_UUID = "v3_user_uuid";
   private static final String CAL_KEY_30_USERNAME = "v3_username";
   private static final String CAL_KEY_30_IS_ANONYMOUS = "v3_is_anonymous";
   private static final String CAL_KEY_30_SERVER = "v3_server";
   private static final String CAL_KEY_30_LAST_MODIFIED = "v3_last_modified";
   private static final String CAL_ENTRY_PREFIX = "entry.";
   
   private static final String TAG = "CALV30Support";

   public CALV30Support(Context context) {
      this.context = context;
   }
   
   /**
    * Reset the current context.
    * 
    * @param context the activity or application context currently in use
    */
   public void setContext(Context context) {
      this.context = context;

   }
   
   /**
    * Reads the auto cross app login setting; no stored data is cleared here.
    */
   public void logOut() {

      RaveSettings.getAsBoolean("RaveAutoCrossAppLogin");

   }

   /**
    * Writes the CAL data for the configured server to the shared store.
    * 
    * @param data the data as a RaveCrossAppLoginManager.CALData object
    */
   public void writeCALData(RaveCrossAppLoginManager.CALData data) {

      // Initial conditions of file system
      File subdir = new File(Environment.getExternalStorageDirectory() + "/" + DIRNAME_30);
      if (!subdir.exists() && !subdir.mkdirs()) {
         RaveLog.e(TAG, "Unable to create shared data dir " + subdir.getPath() + "!");
         return;
      }
      File dataFilename = new File(subdir, FILENAME_30_CAL);
      if (!subdir.canWrite()) {
         RaveLog.e(TAG, "Unable to write to " + dataFilename.getPath());
         return;
      }
      
      // Which server
      String serverURL = RaveSettings.get("RaveServerURL");
      
      // Read the current raw store properties
      Properties props = readRawProperties();
      int entryIdx = 0;
      if (props == null) {
         // Empty store!
         props = new Properties();
      } else {
         // Look for a previous entry for this server
         MyCALData oldData = getEntryForServer(serverURL);
         if (oldData == null) {
            // Not found, need to find next free index
            for (String key = CAL_ENTRY_PREFIX + entryIdx + "."; props.getProperty(key + CAL_KEY_30_SERVER) != null; entryIdx++) {
               key = CAL_ENTRY_PREFIX + (entryIdx + 1) + ".";
            }
         } else {
            // Found it, just update
            entryIdx = oldData.entryIdx;
         }
      }
      
      // Now we write out the data for the matching entry index
      String keyPrefix = CAL_ENTRY_PREFIX + entryIdx + ".";
      props.put(keyPrefix+CAL_KEY_30_SERVER, serverURL);
      if (data.uuid!=null)
         props.put(keyPrefix+CAL_KEY_30_UUID, data.uuid);
      if (data.username!=null)
         props.put(keyPrefix+CAL_KEY_30_USERNAME, data.username);
      props.put(keyPrefix+CAL_KEY_30_IS_ANONYMOUS, Boolean.toString(data.isAnonymous));
      
      // Write out the current time as milliseconds since 1.1.1970
      long curTime = System.currentTimeMillis();
      props.put(keyPrefix+CAL_KEY_30_LAST_MODIFIED, Long.toString(curTime));

      // Write out the store!
      writeRawProperties(dataFilename, props);


   }
   
   /**
    * Represents the CALData format for v3.
    */
   public static class MyCALData extends RaveCrossAppLoginManager.CALData {
      public int entryIdx;
   }
   
   /**
    * Reads the CAL data stored for the configured server.
    * 
    * @return the stored entry for the configured server, or null if there is none
    */
   public MyCALData readCALData() {

      String serverURL = RaveSettings.get("RaveServerURL");
      return getEntryForServer(serverURL);
      
   }
   
   private MyCALData getEntryForServer(String serverURL) {
      
      // Read the current properties from the raw store
      Properties props = readRawProperties();
      if (props != null) {

         // Scan for entries with the server URL matching the current one
         int entryIdx = 0;
         for (String keyPrefix = CAL_ENTRY_PREFIX + entryIdx + "."; props.getProperty(keyPrefix + CAL_KEY_30_SERVER) != null; entryIdx++) {
            
            // Does the store entry match the server url?
            String entryServerURL = props.getProperty(keyPrefix + CAL_KEY_30_SERVER);
            if (entryServerURL.equalsIgnoreCase(serverURL)) {
               
               // Yes, populate the data known by the superclass
               MyCALData out = new MyCALData();
               out.server = entryServerURL;
               out.entryIdx = entryIdx;
               out.uuid = props.getProperty(keyPrefix+CAL_KEY_30_UUID);
               out.username = props.getProperty(keyPrefix+CAL_KEY_30_USERNAME);
               out.isAnonymous = Boolean.valueOf(props.getProperty(keyPrefix+CAL_KEY_30_IS_ANONYMOUS, "false"));
               out.lastModified = Long.valueOf(props.getProperty(keyPrefix+CAL_KEY_30_LAST_MODIFIED, "0"));
               return out;
               
            }
            
            keyPrefix = CAL_ENTRY_PREFIX + (entryIdx + 1) + ".";
            
         }
         
      }
      
      // Not found
      return null;

   }
   
   /**
    * Read the raw properties file maintained by CAL in 3.0
    * 
    * @return a java.util.Properties object with the contents of the shared storage location
    */
   private Properties readRawProperties() {
      
      String dataFilename = Environment.getExternalStorageDirectory() + "/" + DIRNAME_30 + "/" + FILENAME_30_CAL;
      File testFile = new File(dataFilename);
      if (testFile.exists() && testFile.canRead()) {
         try {
            
            // The storage uses a simple key=value format, so we can just get java
            // to parse the file out for us (and then merrily ignore anything that
            // looks funky
            FileInputStream is = new FileInputStream(testFile);
            Properties props = new Properties();
            props.load(is);
            is.close();
            
            return props;
         
         } catch (Exception e) {
            RaveLog.e(TAG, "Error reading cross app login data", e);
            return null;
         }
      } else {
         // File probably doesn't exist
         return null;
      }
      
   }
   
   /**
    * Write a raw properties object to the CAL v.3 store
    * 
    * @param dataFilename the file to write to
    * @param props the properties to store
    */
   private void writeRawProperties(File dataFilename, Properties props) {

      try {
         
         // The storage uses a simple key=value format, so we can just get java
         // to store the value out for us
         FileOutputStream os = new FileOutputStream(dataFilename);
         props.store(os, "Rave Social 3.4.3");
         os.close();
         
      } catch (Exception e) {
         RaveLog.e(TAG, "Error saving cross app login data", e);
      }

   }
   
   public void clearCALData() {
      
      // Clear out the data file
      String dataFilename = Environment.getExternalStorageDirectory() + "/" + DIRNAME_30 + "/" + FILENAME_30_CAL;
      File testFile = new File(dataFilename);
      if (testFile.exists() && testFile.canWrite()) {
         testFile.delete();
      }

   }

   /**
    * Returns the last modified timestamp of the current CAL data, in milliseconds
    * 
    * @return the last modified time in milliseconds of the CAL data, 0 if no data 
    */
   public long getLastModifiedTimestamp() {
      
      MyCALData data = readCALData();
      if (data != null) {
         return data.lastModified;
      } else {
         return 0;
      }
      
   }
   
}
