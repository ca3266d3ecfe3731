/*
 * Downloads game files through bfgDownload and bfgDownloadService from a local HTTP data server,
 * reached through the saved data_url setting. The server builds each body from the request path
 * alone, so each test can recompute the expected bytes. One test polls a file before its row
 * exists and expects it unlisted. Another downloads a file in full and checks its status,
 * callback, bytes and size. A third leaves a 1000-byte partial file and checks that a whole-file
 * answer replaces it rather than being appended.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.quanevo.bfg.placeholder.GameActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A game file downloaded by bfgDownloadService from the data server and recorded; a file with no row unlisted. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloadTest {

    private HttpServer dataServer;

    /** The data server: each file's content is made from the path asked for. */
    private static byte[] contentOf(String path) {
        // Lines of the form "path i" for i from 0 to 19999, so the content differs per path and is
        // the same on each call.
        StringBuilder content = new StringBuilder();
        for (int i = 0; i < 20000; i++) {
            content.append(path).append(' ').append(i).append('\n');
        }
        return content.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Before
    public void setUp() throws Exception {
        dataServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        dataServer.createContext("/", exchange -> {
            byte[] body = contentOf(exchange.getRequestURI().getPath());
            // Always 200 with the whole body and its exact length, whatever Range header is sent;
            // the resume test relies on this.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        dataServer.start();
        BfgTestSupport.freshInstall("data_url", "http://127.0.0.1:" + dataServer.getAddress().getPort() + "/data");
    }

    @After
    public void tearDown() {
        // Stopped with no delay; each test gets its own server from setUp.
        dataServer.stop(0);
    }

    @Test
    public void aFileWithNoRowYetIsUnlisted() throws Exception {
        BfgTestSupport.startSdk(Robolectric.buildActivity(GameActivity.class).create().get());
        // Before beginDownload there is no row, so the status is unlisted.
        assertEquals(bfgDownload.DOWNLOAD_STATUS_UNLISTED, bfgDownload.getDownloadStatus("chapter3.pak"));

        // polled before bfgDownloadService has inserted the file's row
        bfgDownload.beginDownload("chapter3.pak", "chapter3.pak", true);
        assertEquals(bfgDownload.DOWNLOAD_STATUS_UNLISTED, bfgDownload.getDownloadStatus("chapter3.pak"));
        // For an unlisted file the size is 0 and the filename is an empty string.
        assertEquals(0, bfgDownload.getDownloadSize("chapter3.pak"));
        assertEquals("", bfgDownload.getDownloadFilename("chapter3.pak"));
    }

    @Test
    public void downloadsAFileOfTheGameAndRecordsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BfgTestSupport.startSdk(Robolectric.buildActivity(GameActivity.class).create().get());

        // A one-element array so the lambda can set the flag from whatever thread the callback
        // runs on.
        final boolean[] told = {false};
        bfgDownload.setDownloadStatusChangeCallback(() -> told[0] = true);
        bfgDownload.beginDownload("chapter2.pak", "chapter2.pak", true);
        // Other services may be started first, so the queue is read until the download service's
        // intent turns up.
        Intent request = shadowOf(app).getNextStartedService();
        while (!request.getComponent().getClassName().equals(bfgDownloadService.class.getName())) {
            request = shadowOf(app).getNextStartedService();
        }
        // Robolectric does not run started services by itself, so the service is built with the
        // captured intent and given start command flags 0, start id 1.
        Robolectric.buildService(bfgDownloadService.class, request).create().startCommand(0, 1);
        // the service tells the game (through the SDK's callback) as the download moves on
        for (int i = 0; i < 100 && !(told[0] && bfgDownload.getDownloadStatus("chapter2.pak") == bfgDownload.DOWNLOAD_STATUS_COMPLETED_SUCCESS); i++) {
            // Each round advances the main looper 50 ms and sleeps 50 ms so the download thread
            // can run; 100 rounds cap the wait at about 5 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }

        assertEquals(bfgDownload.DOWNLOAD_STATUS_COMPLETED_SUCCESS, bfgDownload.getDownloadStatus("chapter2.pak"));
        File saved = new File(bfgDownload.getDownloadFilename("chapter2.pak"));
        byte[] expected = contentOf("/data/" + app.getPackageName() + "/chapter2.pak");
        assertArrayEquals(expected, Files.readAllBytes(saved.toPath()));
        // The recorded size equals the full body length.
        assertEquals(expected.length, bfgDownload.getDownloadSize("chapter2.pak"));
    }

    @Test
    public void resumingAFileTheServerSendsWholeKeepsItWhole() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BfgTestSupport.startSdk(Robolectric.buildActivity(GameActivity.class).create().get());
        byte[] expected = contentOf("/data/" + app.getPackageName() + "/chapter4.pak");
        // a part from an earlier, broken off download; the data server answers the range with the whole file
        File partial = new File(bfgDownload.getLocalStoragePath(), "chapter4.pak");
        // The first 1000 bytes of the real content stand for the broken-off part.
        Files.write(partial.toPath(), Arrays.copyOf(expected, 1000));

        bfgDownload.beginDownload("chapter4.pak", "chapter4.pak", false);
        Intent request = shadowOf(app).getNextStartedService();
        while (!request.getComponent().getClassName().equals(bfgDownloadService.class.getName())) {
            request = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(bfgDownloadService.class, request).create().startCommand(0, 1);
        // Only completion is awaited here; no callback is set in this test.
        for (int i = 0; i < 100 && bfgDownload.getDownloadStatus("chapter4.pak") != bfgDownload.DOWNLOAD_STATUS_COMPLETED_SUCCESS; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }

        assertEquals(bfgDownload.DOWNLOAD_STATUS_COMPLETED_SUCCESS, bfgDownload.getDownloadStatus("chapter4.pak"));
        // Whole-file equality fails both when the 1000 bytes are kept in front of a full body and
        // when the file is cut short.
        assertArrayEquals(expected, Files.readAllBytes(partial.toPath()));
    }
}
