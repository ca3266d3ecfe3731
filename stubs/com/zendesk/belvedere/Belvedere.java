// Stand-in for Zendesk's Belvedere file picker: com.zendesk.belvedere.Belvedere.
package com.zendesk.belvedere;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Belvedere {

    private final Context context;

    public Belvedere(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Copies each picked file of a picker result into the app's cache and hands the copies on. */
    public void getFilesFromActivityOnResult(int requestCode, int resultCode, Intent data,
                                             BelvedereCallback<List<BelvedereResult>> callback) {
        // This stub ignores requestCode and resultCode, so a cancelled pick is read like a good
        // one; Belvedere checks both first and copies the files in a background task.
        List<Uri> uris = new ArrayList<Uri>();
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                uris.add(clipData.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        File dir = new File(context.getCacheDir(), "belvedere-data");
        dir.mkdirs();
        List<BelvedereResult> results = new ArrayList<BelvedereResult>();
        for (Uri uri : uris) {
            String name = uri.getLastPathSegment() == null ? "attachment" : new File(uri.getLastPathSegment()).getName();
            File file = new File(dir, name);
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                results.add(new BelvedereResult(file));
            } catch (IOException e) {
                file.delete();
            }
        }
        callback.success(results);
    }
}
