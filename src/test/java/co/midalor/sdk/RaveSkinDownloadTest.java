package co.midalor.sdk;

import static co.midalor.sdk.RaveTestServer.await;
import static co.midalor.sdk.RaveTestServer.complete;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import co.midalor.sdk.internal.Constants;
import co.midalor.sdk.internal.RaveConfigManager;
import co.midalor.sdk.service.RaveSkinUnzippingService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RaveSkinDownloadTest.ShadowSkinDownloadManager.class)
public class RaveSkinDownloadTest {

    @Rule
    public final RaveTestServer rave = RaveTestServer.initialised();

    /** The config names a skin zip; it is downloaded and unzipped into the skin folder. */
    @Test
    public void configSkinIsDownloadedAndUnzipped() throws Exception {
        // A directory entry, then a file inside it; the file's content is checked after unzipping.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("default/"));
            out.putNextEntry(new ZipEntry("default/strings.json"));
            out.write("{\"Ok\": \"Fine\"}".getBytes(StandardCharsets.UTF_8));
        }
        // Mounted storage gives the download a destination.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Stored under the same application id that initRave configures.
        rave.server.putSkin(RaveTestServer.APP_ID, zip.toByteArray());
        // The metadata names the skin, so this fetch enqueues exactly one download.
        assertNull(complete(l -> MidaLor.getManager().getConfigManager().fetchConfigBundleMetadata(l)));

        // the host's DownloadManager: fetch the enqueued url into its destination, then broadcast
        Application app = RuntimeEnvironment.getApplication();
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        Cursor enqueued = manager.query(new DownloadManager.Query());
        enqueued.moveToFirst();
        // The only enqueued request is the first row of an unfiltered query.
        long id = enqueued.getLong(enqueued.getColumnIndex(DownloadManager.COLUMN_ID));
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        File file = new File(request.getDestination().getPath());
        // Robolectric's DownloadManager transfers nothing, so the test copies the url into the
        // destination. Files.copy with no options throws if that file already exists.
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, file.toPath());
        }
        // Marked successful before the broadcast so the receiver treats the download as finished.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The SDK reads the finished file's path from the downloads provider's _data column, so
        // the provider must be registered before the broadcast.
        ShadowContentResolver.registerProviderInternal("downloads", new DownloadsProvider(file));
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The broadcast is delivered on the main looper; idling it runs the receiver, which starts
        // the unzipping service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent unzip = shadowOf(app).getNextStartedService();
        // Robolectric does not run a started service, so its intent is handed to a built service
        // (flags 0, start id 1).
        Robolectric.buildService(RaveSkinUnzippingService.class, unzip).create().startCommand(0, 1);

        // the zip is deleted once it is unzipped
        await(() -> !file.exists());
        File strings = new File(Constants.getSkinDefaultDirectoryPath(app), "default/strings.json");
        assertEquals("{\"Ok\": \"Fine\"}", new String(Files.readAllBytes(strings.toPath()), StandardCharsets.UTF_8));

        // the same bundle again, with its skin in place, is not downloaded again
        assertNull(complete(l -> MidaLor.getManager().getConfigManager().fetchConfigBundleMetadata(l)));
        // The count stays 1: no second download was enqueued.
        assertEquals(1, shadowOf(manager).getRequestCount());

        // nor after a new start on the device's network stack (Volley with its disk cache): the
        // config manager of a new process reads the stored config
        ShadowBuild.setModel("Pixel");
        assertNull(rave.initRave());
        // A new manager stands for a new process. It must find the stored config before fetching,
        // or it would start over.
        RaveConfigManager restarted = new RaveConfigManager(app, MidaLor.getManager().getMediator());
        assertNotNull(restarted.getApplicationConfig());
        assertNull(complete(restarted::fetchConfigBundleMetadata));
        // Still one request after the restart.
        assertEquals(1, shadowOf(manager).getRequestCount());
        // the skin folder's path is kept for the process: leave no skin to later tests
        strings.delete();
        strings.getParentFile().delete();
    }

    /** The device's DownloadManager also answers the MIME type of a download (the shadow's cursor lacks it). */
    @Implements(DownloadManager.class)
    public static class ShadowSkinDownloadManager extends ShadowDownloadManager {
        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            // The MIME type comes from the enqueued request's shadow.
            return shadowOf(getRequest(id)).getMimeType().toString();
        }
    }

    /** The device's downloads provider: the file path (_data) of the finished download. */
    private static class DownloadsProvider extends RaveTestServer.QueriedProvider {
        private final File file;

        DownloadsProvider(File file) {
            this.file = file;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // One _data row for any uri queried: the downloaded file's absolute path.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[] {file.getAbsolutePath()});
            return cursor;
        }
    }
}
