/*
 * Backed by an access-ordered LinkedHashMap: every get or put of a key, including the put that
 * creates it, makes it the most recently used, while hasItem and scans over the values leave the
 * order alone. Setters create a missing item first, which can evict another item. Status changes
 * reach statusListener at once on the calling thread; file deletions report later on the main
 * thread through deleteListener. write and read keep the recency order, so a saved and reloaded
 * list evicts in the same order.
 */
package com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One list of cached items, keyed by source URI. It keeps at most its capacity: past it the least
 * recently used item is dropped and its file deleted. The saver, loader and updater services use
 * it off the main thread, so its methods are synchronized.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * With capacity 0 each put is removed at once, since a size of 1 already exceeds 0, so EMPTY
     * never holds an item.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The folder of the audio files, set by AudioCacheApplication at start.
     */
    static String cachePath = "";

    CacheManager.StatusListener statusListener;
    DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // removeEldestEntry runs after each put. Example with capacity 2: put A, put B, get A, put
        // C gives size 3, and B, not A, is dropped and its file deleted.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                // The entry is removed whatever the deletion's outcome, which only arrives later.
                deleteFile(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        if (path.length() > 0 && new File(path).exists()) {
            new AsyncFileDeleter(
                    new AsyncFileDeleter.DeleteCallback() {
                        @Override
                        public final void onResult(final boolean success) {
                            if (deleteListener != null) {
                                deleteListener.onDelete(key, path, success);
                            }
                        }
                    }
            ).execute(path);
        }
    }

    /**
     * The item of the key, made first for a new key.
     */
    private CacheItem item(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // Adding a new key can push the map past capacity and evict another item before this
            // one is returned.
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setStatus(final String key, final CacheItem.Status status) {
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setStatusAt(final String key, final int days, final CacheItem.Status status) {
        item(key).days = days;
        setStatus(key, status);
    }

    public synchronized void setPath(final String key, final String path) {
        item(key).path = path;
    }

    public synchronized void setEnabled(final String key, final boolean enabled) {
        item(key).enabled = enabled;
    }

    public synchronized void setProgress(final String key, final int progress) {
        item(key).progress = progress;
    }

    public synchronized boolean hasItem(final String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(final String key) {
        final CacheItem item = items.get(key);
        return item != null && item.enabled;
    }

    public synchronized CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        // An unknown key gets a new CacheItem that is not stored, so changes made to it never
        // reach the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getItemPath(final String key) {
        return getItem(key).path;
    }

    public synchronized String getItemFileName(final String key) {
        return new File(getItem(key).path).getName();
    }

    public String getCachePath() {
        return cachePath;
    }

    /**
     * A path in the cache folder that no file and no item has yet, named after the key's last
     * segment.
     */
    public synchronized String allocateFileName(final String key) {
        // getLastPathSegment gives null for a URI without path segments, which falls back to the
        // name audio.
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null) {
            name = "audio";
        }
        File file = new File(cachePath, name);
        // Example: for a key whose last segment is a.mp3, with a.mp3 already on disk, 1_a.mp3 and
        // then 2_a.mp3 are tried until a name is neither a file nor any item's path. Nothing is
        // reserved, so two calls before either path is set give the same name.
        for (int i = 1; file.exists() || isPathUsed(file.getPath()); ++i) {
            file = new File(cachePath, i + "_" + name);
        }
        return file.getPath();
    }

    private boolean isPathUsed(final String path) {
        for (final CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The other list's items are added, and win over this one's under the same key.
     */
    public synchronized void merge(final AudioCacheMap other) {
        // This map's lock is taken before the other's. putAll puts entry by entry, so merged items
        // become the most recently used, may evict this map's oldest items and their files, and
        // are the same CacheItem objects the other map holds.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * The list's file: a line an item, least recently used first, of tab-separated key, path,
     * enabled, status, progress and days.
     */
    synchronized void write(final File file) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                // status goes out as its enum name and enabled as true or false, the forms that
                // read parses back.
                writer.write(entry.getKey() + "\t" + item.path + "\t" + item.enabled + "\t" + item.status
                        + "\t" + item.progress + "\t" + item.days + "\n");
            }
        }
    }

    synchronized void read(final File file) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Six fields are needed: a shorter line throws ArrayIndexOutOfBoundsException, an
                // unknown status IllegalArgumentException and a bad number NumberFormatException,
                // all unchecked.
                final String[] fields = line.split("\t", -1);
                final CacheItem item = new CacheItem();
                item.path = fields[1];
                item.enabled = Boolean.parseBoolean(fields[2]);
                item.status = CacheItem.Status.valueOf(fields[3]);
                item.progress = Integer.parseInt(fields[4]);
                item.days = Integer.parseInt(fields[5]);
                // Items already present stay and an equal key is replaced; puts follow file order,
                // so the saved recency is rebuilt, and lines past capacity evict the earliest ones
                // with their files.
                items.put(fields[0], item);
            }
        }
    }
}
