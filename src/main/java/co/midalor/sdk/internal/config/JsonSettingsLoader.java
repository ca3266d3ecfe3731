package co.midalor.sdk.internal.config;

import android.content.Context;

import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.internal.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads settings from a JSON object of setting keys and values, for example
 * {"RaveSettings.General.ServerURL": "https://...", "RaveSettings.General.AutoGuestLogin": true}.
 * Without a stream the app's res/raw/config is read, if it has one. A list setting may be given
 * as a JSON array.
 */
public class JsonSettingsLoader {

    private Context context;
    private InputStream input;

    public JsonSettingsLoader(Context context, InputStream input) {
        this.context = context;
        this.input = input;
    }

    public void loadSettings() throws IOException, JSONException {
        InputStream in = input;
        if (in == null) {
            int resId = context.getResources().getIdentifier(Constants.CONFIG_RAW_FILE_NAME, Constants.CONFIG_RAW_FILE_TYPE, context.getPackageName());
            // getIdentifier returns 0 when there is no such resource; then nothing is set and no
            // error is raised.
            if (resId == 0) {
                return;
            }
            in = context.getResources().openRawResource(resId);
        }

        // Malformed JSON throws JSONException before any setting is set.
        JSONObject json = new JSONObject(readFully(in));
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Non-array values are stored as their text: true becomes "true", 5 becomes "5", a
            // nested object its JSON.
            Object value = json.get(key);
            if (value instanceof JSONArray) {
                // For example ["a","b"] is stored as "a,b".
                RaveSettings.set(key, joinList((JSONArray) value));
            } else {
                RaveSettings.set(key, value.toString());
            }
        }
    }

    /**
     * List settings are stored as one comma-separated string.
     */
    private static String joinList(JSONArray array) throws JSONException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(array.getString(i));
        }
        return sb.toString();
    }

    private static String readFully(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            // The stream is closed here even when the caller passed it in.
            in.close();
        }
    }
}
