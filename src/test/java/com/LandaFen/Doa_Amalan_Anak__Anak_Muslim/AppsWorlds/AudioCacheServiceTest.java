/*
 * Robolectric tests of AudioCacheService: the notification channel, saving on destroy, deleting an
 * item's file, status broadcasts, eviction past capacity and refusing downloads without a network.
 * Most tests build an item with cachedFile and then watch for the service's broadcast by action
 * name.
 */
package com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String KEY = "http://audio.test/a.mp3";
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Writes a one-byte file in the cache folder, creating the folder if needed, and records it
     * for KEY as an enabled DOWNLOADED item, the state a finished download leaves.
     */
    private File cachedFile(final String name) throws IOException {
        final File file = new File(host.service.getCachePath(), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        host.service.cacheMap.setPath(KEY, file.getPath());
        host.service.setItemEnabled(KEY, true);
        host.service.setItemStatus(KEY, CacheItem.Status.DOWNLOADED);
        return file;
    }

    @Test
    public void startMakesChannelAndDestroySavesChangedList() throws Exception {
        final NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("audio_cache"));
        host.service.setCurrentFile("start.list", false);
        host.await("ERROR");
        host.service.setItemStatus(KEY, CacheItem.Status.READY);
        // Destroying with an unsaved change has to hand the list to AudioCacheSaver; the started
        // intent is read back from the shadow application.
        host.controller.destroy();
        final Intent saver = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertEquals("start.list", saver.getStringExtra(Host.EXTRA + "FILENAME"));
    }

    @Test
    public void deleteRemovesFileAndKeepsItemDisabled() throws Exception {
        final File file = cachedFile("a.mp3");
        host.startCommand(Host.command("DELETE").putExtra(Host.EXTRA + "FROM_URI", KEY));
        final Intent deleted = host.await("DELETED");
        assertEquals(KEY, deleted.getStringExtra(Host.EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(Host.EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertTrue(host.service.hasItem(KEY));
        assertFalse(host.service.isCached(KEY));
        // A delete resets the item rather than removing it, unlike eviction past capacity, which
        // drops the entry.
        assertEquals(CacheItem.Status.READY, host.service.getItem(KEY).status);
    }

    @Test
    public void failedDeleteSendsErrorWithResourceText() throws Exception {
        final File folder = cachedFile("folder");
        // The file is swapped for a non-empty folder at the same path, so File.delete returns
        // false.
        folder.delete();
        new File(folder, "inside").mkdirs();
        // delete still returns true: the request is accepted, and the failure arrives only as the
        // ERROR broadcast, with the item left cached.
        assertTrue(host.service.delete(KEY));
        final Intent error = host.await("ERROR");
        assertEquals("Unable to delete file " + folder.getPath(), error.getStringExtra(Host.EXTRA + "ERROR_MESSAGE"));
        assertTrue(host.service.isCached(KEY));
    }

    @Test
    public void statusChangeThroughBinderReachesBroadcastAndListener() throws Exception {
        final List<String> heard = new ArrayList<>();
        host.service.setStatusListener(new CacheManager.StatusListener() {
            @Override
            public void onStatusChanged(final String key, final CacheItem.Status status) {
                heard.add(key + " " + status);
            }
        });
        // setItemStatusAt stores days and status together and fires both the listener and a
        // STATUS_CHANGE broadcast whose FILE extra holds the key.
        host.service.setItemStatusAt(KEY, 20000, CacheItem.Status.QUEUED);
        final Intent change = host.await("STATUS_CHANGE");
        assertEquals(KEY, change.getStringExtra(Host.EXTRA + "FILE"));
        assertEquals("QUEUED", change.getStringExtra(Host.EXTRA + "STATUS"));
        assertEquals(Arrays.asList(KEY + " QUEUED"), heard);
        assertEquals(20000, host.service.getItem(KEY).days);
    }

    @Test
    public void listPastCapacityDeletesOldestItemsFile() throws Exception {
        final File file = cachedFile("old.mp3");
        // KEY is the least recently used item, and the last of these puts brings the map to
        // capacity plus one, so KEY is evicted; with a capacity of 3 the map would hold KEY, 0, 1
        // and 2 for a moment and drop KEY.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); ++i) {
            host.service.setItemStatus("http://audio.test/" + i, CacheItem.Status.READY);
        }
        final Intent deleted = host.await("DELETED");
        assertEquals(KEY, deleted.getStringExtra(Host.EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        // hasItem uses containsKey, which leaves the access order alone, so these checks do not
        // change what the map holds.
        assertFalse(host.service.hasItem(KEY));
        assertTrue(host.service.hasItem("http://audio.test/0"));
    }

    @Test
    public void downloadWithoutNetworkReturnsFalse() {
        // With no active network, requestDownload fails before going foreground or starting any
        // service.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(host.service.requestDownload(KEY));
        assertNull(shadowOf(host.service).getLastForegroundNotification());
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
