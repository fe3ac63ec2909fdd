/*
 * Robolectric tests of the list round trip: saving the current list through SAVE_CACHE, loading it
 * back through setCurrentFile, refusing missing or marked lists, and merging another list file
 * into the current one. Each test drives the service that Host holds and waits on broadcasts with
 * host.await, by action name or by a condition.
 */
package com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheListsTest {

    private static final String A = "http://audio.test/a.mp3";
    private static final String B = "http://audio.test/b.mp3";
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() {
        host = new Host();
        service = host.service;
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void listSavedAndLoadedBackAsCurrent() throws Exception {
        service.setCurrentFile("saved.list", false);
        // A list with no file yet ends in ERROR, which is awaited before items are added.
        host.await("ERROR");
        // setPath goes to the map directly, since CacheManager has no path setter.
        service.cacheMap.setPath(A, "/audio/a.mp3");
        service.setItemEnabled(A, true);
        service.setItemStatus(A, CacheItem.Status.DOWNLOADED);
        service.setItemStatus(B, CacheItem.Status.READY);
        host.startCommand(Host.command("SAVE_CACHE"));
        assertEquals("saved.list", host.await("SAVED").getStringExtra(Host.EXTRA + "FILENAME"));
        host.startCommand(Host.command("SAVE_CACHE").putExtra(Host.EXTRA + "ONLY_IF_CHANGED", true));
        // Nothing changed since the last save, so ONLY_IF_CHANGED starts no service at all.
        assertNull(shadowOf(host.app).getNextStartedService());
        host.startCommand(Host.command("SAVE_CACHE"));
        Thread.sleep(2);
        // This change comes after that save, so the ONLY_IF_CHANGED save below goes ahead.
        service.setItemStatus(B, CacheItem.Status.QUEUED);
        host.await("SAVED");
        host.startCommand(Host.command("SAVE_CACHE").putExtra(Host.EXTRA + "ONLY_IF_CHANGED", true));
        assertEquals("saved.list", host.await("SAVED").getStringExtra(Host.EXTRA + "FILENAME"));

        // Clearing the registry entry makes setCurrentFile read the file, so the checks below test
        // what write stored and read parsed.
        AudioCacheService.putCacheMap("saved.list", null);
        service.setCurrentFile("saved.list", false);
        assertEquals("saved.list", host.await("LOADED").getStringExtra(Host.EXTRA + "FILENAME"));
        assertEquals("/audio/a.mp3", service.getItemPath(A));
        assertTrue(service.isCached(A));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(A).status);
        assertTrue(service.hasItem(B));
        // B came back as an item but, never enabled, is not cached.
        assertFalse(service.isCached(B));
    }

    @Test
    public void loadingMissingOrMarkedListEndsInError() throws Exception {
        // LOAD_CACHE with a name that has no file ends in ERROR.
        host.startCommand(Host.command("LOAD_CACHE").putExtra(Host.EXTRA + "FILENAME", "missing.list"));
        assertEquals("", host.await("ERROR").getStringExtra(Host.EXTRA + "FILE"));

        // A capacity-1 map with no items writes an existing but empty file, so only the notfound_
        // preference can make this load fail.
        new AudioCacheMap(1, null).write(host.app.getFileStreamPath("marked.list"));
        host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).edit().putBoolean("notfound_marked.list", true).apply();
        service.setCurrentFile("marked.list", false);
        host.await("ERROR");
    }

    @Test
    public void mergeAndDeleteJoinsListsAndDropsTheFile() throws Exception {
        service.setCurrentFile("current.list", false);
        host.await("ERROR");
        service.setItemStatus(A, CacheItem.Status.DOWNLOADED);
        final AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // The file has A as ERROR while the current list has it DOWNLOADED, to show which side
        // wins the merge.
        other.setStatus(A, CacheItem.Status.ERROR);
        other.setStatus(B, CacheItem.Status.READY);
        final File file = host.app.getFileStreamPath("merged.list");
        other.write(file);

        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(Host.EXTRA + "FILENAME", "merged.list")
                .putExtra(Host.EXTRA + "MERGE_AND_DELETE", true));
        assertEquals("merged.list", host.await("LOADED").getStringExtra(Host.EXTRA + "FILENAME"));
        // After the merge the current list's DOWNLOADED is kept for A, and B is added from the
        // file.
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(A).status);
        assertTrue(service.hasItem(B));
        // The file goes later than LOADED, so the test polls until it is gone.
        host.await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !file.exists();
            }
        });
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "merged.list"));
        // The merged list is marked not found and dropped from the registry, so it is not loaded
        // again as a list.
        assertNull(AudioCacheService.getCacheMap("merged.list"));
    }
}
