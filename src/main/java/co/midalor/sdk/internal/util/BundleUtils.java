package co.midalor.sdk.internal.util;

import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns a Bundle into bytes for storage and back. Only the Serializable values are kept (the
 * action, its sid, api path and timeout); a receiver or other live object cannot outlive the
 * process, so it is left out.
 */
public class BundleUtils {

    public static byte[] serializeBundle(Bundle bundle) {
        // A plain HashMap is written because Bundle itself is Parcelable, not Serializable.
        HashMap<String, Serializable> values = new HashMap<String, Serializable>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Null values and non-Serializable values fail this test and are dropped without
            // notice.
            if (value instanceof Serializable) {
                values.put(key, (Serializable) value);
            }
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // If a value's own fields are not serializable, this throws NotSerializableException,
            // an IOException, which is rethrown as IllegalArgumentException.
            out.writeObject(values);
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException("Bundle can not be serialized", e);
        }
    }

    @SuppressWarnings("unchecked")
    public static Bundle deserializeBundle(byte[] data) {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            // The bytes must come from serializeBundle. Any other object type throws
            // ClassCastException here, which is not wrapped.
            Map<String, Serializable> values = (Map<String, Serializable>) in.readObject();
            in.close();
            Bundle bundle = new Bundle();
            for (Map.Entry<String, Serializable> entry : values.entrySet()) {
                // Every value is put back with putSerializable, so no null entries can reappear.
                bundle.putSerializable(entry.getKey(), entry.getValue());
            }
            return bundle;
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Stored bundle can not be read", e);
        }
    }
}
