/*
 * Runs real downloads against an in-process HttpServer on the loopback address: a full DOWNLOAD
 * with autoplay through to the saved list, a second request that finds the file cached, refused
 * answers that leave no file, and a download that finishes after the current list has changed.
 */
package com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Every served path answers with these same bytes, which the test compares with the file on
     * disk.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes(StandardCharsets.UTF_8);
    private HttpServer server;
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        answer("/a.mp3", "audio/mpeg");
        answer("/page.mp3", "text/html; charset=utf-8");
        server.start();
        host = new Host();
        service = host.service;
    }

    @After
    public void tearDown() {
        host.close();
        server.stop(0);
    }

    /**
     * Each context answers 200 with the given Content-Type and the AUDIO bytes; a path without a
     * context, such as /missing.mp3, gets the server's 404.
     */
    private void answer(final String path, final String type) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", type);
                // Passing the length sets Content-Length, so the downloader gets a known total.
                exchange.sendResponseHeaders(200, AUDIO.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(AUDIO);
                }
            }
        });
    }

    private String url(final String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void downloadFetchesIntoListAndSavesIt() throws Exception {
        service.setCurrentFile("download.list", false);
        host.await("ERROR");
        final String key = url("/a.mp3");
        // A broadcast PendingIntent, whose sending the shadow application records, so the test can
        // see that autoplay fired it.
        final PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        host.startCommand(Host.command("DOWNLOAD")
                .putExtra(Host.EXTRA + "FROM_URI", key)
                .putExtra(Host.EXTRA + "AUTOPLAY", true)
                .putExtra(Host.EXTRA + "AUTOPLAY_INTENT", play));
        assertEquals(key, host.await("DOWNLOADING").getStringExtra(Host.EXTRA + "FROM_URI"));
        final String path = host.await("DOWNLOADED").getStringExtra(Host.EXTRA + "TO_PATH");
        assertEquals(service.getItemPath(key), path);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(key));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(key).status);
        // The first broadcast the shadow application recorded is the autoplay intent.
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertEquals("download.list", host.await("SAVED").getStringExtra(Host.EXTRA + "FILENAME"));
        // By the time the list is saved, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        assertTrue(service.requestDownload(key));
        // A second request for a cached key answers ALREADY_IN_CACHE with the same path and posts
        // no download notification.
        assertEquals(path, host.await("ALREADY_IN_CACHE").getStringExtra(Host.EXTRA + "TO_PATH"));
        assertNull(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void refusedAnswersEndInErrorWithNoFile() throws Exception {
        // /page.mp3 is refused for its text/html type and /missing.mp3 for its 404; both must
        // leave neither the file nor its .part file.
        for (final String key : new String[] {url("/page.mp3"), url("/missing.mp3")}) {
            assertTrue(service.requestDownload(key));
            host.await("ERROR");
            assertEquals(CacheItem.Status.ERROR, service.getItem(key).status);
            assertFalse(new File(service.getItemPath(key)).exists());
            assertFalse(new File(service.getItemPath(key) + ".part").exists());
        }
    }

    @Test
    public void downloadForListNoLongerCurrentIsRecordedInItsFile() throws Exception {
        service.setCurrentFile("first.list", false);
        host.await("ERROR");
        final String key = url("/a.mp3");
        assertTrue(service.requestDownload(key));
        // The list switches while the download runs; the result goes into first.list's file, read
        // back below with a fresh map, and not into the new current list.
        service.setCurrentFile("second.list", false);
        assertEquals(key, host.await("DOWNLOADED").getStringExtra(Host.EXTRA + "FROM_URI"));
        final AudioCacheMap first = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        first.read(host.app.getFileStreamPath("first.list"));
        assertTrue(first.isCached(key));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(key).status);
        assertFalse(service.hasItem(key));
    }
}
