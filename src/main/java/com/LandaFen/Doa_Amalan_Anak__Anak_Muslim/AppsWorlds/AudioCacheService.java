/*
 * Keeps an in-memory map of audio items keyed by source URI, tied to a named cache file that
 * separate loader and saver services read and write, while a downloader service fetches each item.
 * Requests arrive as onStartCommand actions or as direct calls to the public methods; each one
 * hands work to another service through an Intent, and results come back as local broadcasts to
 * four receivers registered in onCreate. Those receivers update item status, the pending-download
 * set and the active-download count, and re-broadcast each event under this service's own action
 * names. Every status change stamps lastChangeTime, and a save starts when the last active
 * download ends, or in onDestroy, if anything changed after the last completed save began. The
 * static cacheMaps table holds map objects by cache file name, and startSaving registers the map
 * there before it starts the saver.
 */
package com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheManager mostly by delegating to the current cacheMap, copying the field to a
 * local first so the null check and the call see the same map even if another callback replaces
 * the field in between.
 */
public class AudioCacheService extends Service implements CacheManager {

    /**
     * Assigned in onCreate, so every broadcast helper below may run only after onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is in flight, or empty. startSaving refuses a second save
     * under the same name while it is set, and the saver receiver clears it on SAVED, CANCELLED or
     * ERROR for that name.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file being loaded, or empty. load refuses to start the same name twice
     * while it is set, and the loader receiver clears it when that load ends.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Cache file that the current cacheMap belongs to. download tags each request with it, so the
     * receivers can tell results for the current list from results for another list.
     */
    String currentFileName = "";

    /**
     * Built once and reused, so each progress update edits the same foreground notification
     * instead of building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys of downloads this service started or saw reported as downloading. It is null when there
     * are none: every removal that empties the set also nulls it, and isPending treats null as
     * empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Set to savingStartTime when a save completes, so hasChangedSinceSave compares changes
     * against the moment that save began.
     */
    private long lastSavedTime;
    private long savingStartTime;
    /**
     * Stamped by the status listener and by completed loads or merges; a value later than
     * lastSavedTime means there are unsaved changes.
     */
    private long lastChangeTime;
    /**
     * Incremented once for each download that shows the foreground notification, and decremented
     * when a pending download finishes, is cancelled or fails. It is clamped at 0, and reaching 0
     * starts a save if needed and removes the notification. For example, two downloads give 2, the
     * first completion gives 1, and the second gives 0, which triggers the save.
     */
    private int activeDownloads;
    /**
     * Name of a load to run once the current save ends. load clears it when it starts that same
     * name, so the saver receiver will not start it a second time.
     */
    private String queuedFileName = "";

    /**
     * Optional outside listener; statusListener forwards each status change to it after
     * broadcasting.
     */
    private CacheManager.StatusListener listener;

    /**
     * Given to every map this service adopts. When a map deletes an item's file it reports here,
     * and the result goes out as a DELETED broadcast on success, or as an ERROR broadcast carrying
     * the key and a message built from the path on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created while the instance's fields are initialised, before statusListener has been assigned
     * further down, so onCreate attaches the status listener afterwards.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Single source for the size argument passed to each new AudioCacheMap in this class.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Created lazily by the first putCacheMap. ConcurrentHashMap accepts no null keys or values,
     * which is why putCacheMap ignores null or empty names and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Every call counts one more active download. startForeground always uses the same
     * notification id, so concurrent downloads share one notification instead of stacking several.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers or unregisters a map under a cache file name. For example, put("list", m) stores
     * m, and a later put("list", null) removes that entry. A null or empty name changes nothing,
     * and it does not create the table either.
     */
    public static void putCacheMap(final String fileName, final AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheMaps.put(fileName, cacheMap);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a name never registered, and before any map has
     * been put.
     */
    public static AudioCacheMap getCacheMap(final String fileName) {
        return fileName != null && fileName.length() > 0 && cacheMaps != null ? cacheMaps.get(fileName) : null;
    }

    /**
     * Reads the flag "notfound_" plus the name from the private preferences file
     * "AudioCacheService", defaulting to false. An empty name returns false without reading
     * anything, and callers must pass a non-null name.
     */
    static boolean isMarkedNotFound(final Context context, final String fileName) {
        boolean foundMark = false;
        if(fileName.length() > 0) {
            final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                foundMark = preferences.getBoolean("notfound_" + fileName, false);
            }
        }
        return foundMark;
    }

    /**
     * Sets the flag that isMarkedNotFound reads. apply updates the in-memory preferences at once
     * and writes to disk asynchronously, so a read right after this call already sees true.
     */
    private static void markNotFound(final Context context, final String fileName) {
        if(fileName != null && fileName.length() > 0) {
            final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the current cacheMap under the given name, which may differ from currentFileName. A
     * null or empty name, or one already being saved, is ignored by startSaving.
     */
    final void save(final String fileName) {
        startSaving(fileName, cacheMap);
    }

    public final void setItemProgress(final String key, final int progress) {
        final AudioCacheMap map = cacheMap;
        if(map != null) {
            map.setProgress(key, progress);
        }
    }

    public final void setItemStatusAt(final String key, final int days, final CacheItem.Status status) {
        final AudioCacheMap map = cacheMap;
        if(map != null) {
            map.setStatusAt(key, days, status);
        }
    }

    public final void setItemStatus(final String key, final CacheItem.Status status) {
        final AudioCacheMap map = cacheMap;
        if(map != null) {
            map.setStatus(key, status);
        }
    }

    /**
     * Used when the active-download count drops to 0 and in onDestroy, so the map is written only
     * when a status change or load happened after the last completed save began.
     */
    private void startSavingIfChanged() {
        if(hasChangedSinceSave()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Does nothing if a save under the same name is in flight, although a different name starts a
     * second save. For example, with "a" being saved, save("a") is ignored while save("b") starts.
     * The map is registered in cacheMaps first so the saver can find it by the FILENAME extra. The
     * start time is taken here, and not when SAVED arrives, so changes made during the save still
     * count as unsaved. startForegroundService lets the saver start while the app is in the
     * background on Android 8 and later.
     */
    private void startSaving(final String fileName, final AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, cacheMap);
            intent.putExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.FILENAME", fileName);
            savingFileName = fileName;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Announces that a file for key is ready at path; sent both for downloads of the current list
     * and for completions reported by the updater.
     */
    final void broadcastDownloaded(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.FROM_URI", key);
        intent.putExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when download finds the item already cached and its file still on
     * disk, so no new download is started.
     */
    private void broadcastAlreadyInCache(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.FROM_URI", key);
        intent.putExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * If no map is registered for fileName, a fresh map is created, registered and a load is
     * started, so the loaded content arrives later through the loader receiver, which calls this
     * method again. If a map is registered, it is adopted with this service's listeners attached,
     * and when merge is true and it differs from the outgoing map, that outgoing map is passed to
     * its merge. When the loader's LOADED event finds the same map that was registered here, the
     * identity check skips merging a map into itself.
     */
    final void setCurrentFile(final String fileName, final boolean merge) {
        AudioCacheMap newCache = getCacheMap(fileName);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(fileName, cacheMap);
            load(fileName);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            if (merge && cacheMap != null && newCache != cacheMap) {
                newCache.merge(cacheMap);
            }
            cacheMap = newCache;
        }
        currentFileName = fileName;
    }

    /**
     * A load already running for the same name is not started again. Unlike saves, loads use plain
     * startService. The queued name is cleared when it matches so the saver receiver does not
     * start it again later.
     */
    final void load(final String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Generic error with an empty FILE extra and no message; used when the downloader, saver or
     * loader gives no message.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to a key or file name, carrying a readable message in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(final String key, final String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners that a cache file has been loaded or merged into the current map; FILENAME
     * carries the cache file name.
     */
    final void broadcastLoaded(final String key) {
        final Intent intent = new Intent();
        intent.setAction("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces that the local file for key at path has been deleted.
     */
    final void broadcastDeleted(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.FROM_URI", key);
        intent.putExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads; FILENAME carries the cache file name, not
     * an item key.
     */
    final void broadcastCancelled(final String key) {
        final Intent intent = new Intent();
        intent.setAction("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the part after the last '/', or after the last backslash when there is no '/'. For
     * example, "/x/y/song.mp3" gives "song.mp3", "a\\b.mp3" gives "b.mp3", and "a\\b/c" gives "c".
     * A path with no separator is returned whole, and null gives "".
     */
    private static String baseName(final String path) {
        if (path == null) {
            return "";
        }
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            return path.substring(index + 1);
        }
        return path;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android 8 and later.
     * setOnlyAlertOnce stops each progress update from alerting again, and setOngoing keeps the
     * user from swiping the notification away while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the key is already pending (nothing new starts), when it is cached with
     * its file still present (READY plus ALREADY_IN_CACHE), or when a download is started. It
     * returns false with no map, an empty key, or no network. overwrite only skips the cache
     * check. A cached item whose file is gone falls through and is downloaded again. Status is set
     * to QUEUED before the path is allocated, and the cache directory is created first so the
     * downloader has somewhere to write.
     */
    public final boolean download(final String key, final boolean overwrite, final boolean autoPlay, final PendingIntent pendingIntent) {
        if (isPending(key)) {
            return true;
        }
        if (cacheMap != null && key != null && key.length() > 0) {
            if (!overwrite && cacheMap.isCached(key)) {
                final String path = cacheMap.getItemPath(key);
                if (new File(path).exists()) {
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {
                cacheMap.setStatus(key, CacheItem.Status.QUEUED);
                // Allocate a local filename for the media.
                new File(cacheMap.getCachePath()).mkdirs();
                final String path = cacheMap.allocateFileName(key);
                cacheMap.setPath(key, path);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.FROM_URI", key);
                intent.putExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.TO_PATH", cacheMap.getItemPath(key));
                intent.putExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.AUTOPLAY", autoPlay);
                // Tags the request with the current list, so the downloader's result can be
                // matched to it, or forwarded to the updater if the current list has changed by
                // then.
                intent.putExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                intent.putExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.OVERWRITE", false);
                // The downloader is told to reject text/html, so an error page served in place of
                // the audio is not stored as the item.
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // The notification is shown and counted before the downloader starts, and the key
                // is added to the pending set last; once pending, a repeat call for the same key
                // returns early without counting it again.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                this.startService(intent);
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Same as download with no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean requestDownload(final String fromUri) {
        final boolean overWrite = false;
        final boolean autoPlay = false;
        final PendingIntent autoPlayIntent = null;
        return download(fromUri, overWrite, autoPlay, autoPlayIntent);
    }

    /**
     * An ArraySet suits the few keys pending at once; adding a key that is already present leaves
     * the set unchanged.
     */
    private void addPendingDownload(final String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Returns true whenever the key is cached, even though deletion of an existing file runs
     * asynchronously; the outcome arrives later as DELETED or ERROR. If the file is already gone,
     * the item is disabled and set READY with no broadcast. A cached item with an empty path
     * changes nothing but still returns true. Inside the callback, cacheMap is the service field
     * read when the callback runs, so the update goes to whichever map is current at that moment.
     */
    public final boolean delete(final String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            if(cacheMap.isCached(key)) {
                final String path = cacheMap.getItemPath(key);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        new AsyncFileDeleter(
                                new AsyncFileDeleter.DeleteCallback() {
                                    @Override public final void onResult(boolean success) {
                                        if(success) {
                                            cacheMap.setEnabled(key, false);
                                            cacheMap.setStatus(key, CacheItem.Status.READY);
                                            broadcastDeleted(key, path);
                                        } else {
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }
                        ).execute(path);
                    } else {
                        cacheMap.setEnabled(key, false);
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() when no map is set, so callers get an item object rather
     * than null.
     */
    public final CacheItem getItem(final String key) {
        final AudioCacheMap map = cacheMap;
        if(map != null) {
            return map.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(final String key) {
        final AudioCacheMap map = cacheMap;
        if(map != null) {
            return map.hasItem(key);
        }
        return false;
    }

    public final boolean isCached(final String key) {
        final AudioCacheMap map = cacheMap;
        if(map != null) {
            return map.isCached(key);
        }
        return false;
    }

    public final String getItemPath(final String key) {
        final AudioCacheMap map = cacheMap;
        if(map != null) {
            return map.getItemPath(key);
        }
        return "";
    }

    public final String getItemFileName(final String key) {
        final AudioCacheMap map = cacheMap;
        if(map != null) {
            return map.getItemFileName(key);
        }
        return "";
    }

    /**
     * Only one outside listener is kept; a new call replaces the previous one, and null turns
     * forwarding off.
     */
    public final void setStatusListener(final CacheManager.StatusListener listener) {
        this.listener = listener;
    }

    public final void setItemEnabled(final String key, final boolean enable) {
        final AudioCacheMap map = cacheMap;
        if(map != null) {
            map.setEnabled(key, enable);
        }
    }

    /**
     * Both timestamps start at 0, so a fresh service counts as unchanged until the first status
     * change or load. A change in the same millisecond as the start of the last completed save
     * counts as unchanged.
     */
    private boolean hasChangedSinceSave() {
        return (lastChangeTime > lastSavedTime);
    }

    /**
     * Null-safe for both the set and the key, since the set is null whenever nothing is pending.
     */
    final boolean isPending(final String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    public final String getCachePath() {
        final AudioCacheMap map = cacheMap;
        if(map != null) {
            return map.getCachePath();
        }
        return "";
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service, through which clients reach the
     * public methods directly.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up broadcasting, the notification channel and the four result receivers. Each receiver
     * is registered only when its field is null, and savingFileName and loadingFileName are reset
     * with theirs. The notification channel is required for notifications on Android 8 and later;
     * it uses low importance, no lights, vibration or badge, and is hidden on the lock screen.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // get the events broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // get the notification manager
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // setup notification channel (oreo and above)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // create or get the cache map object
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // The status listener is attached here because it is not yet assigned when the field
        // initialiser at the top of the class creates the first map.
        cacheMap.statusListener = statusListener;
        // create the downloader events receiver
        if(downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        // create the saver events receiver
        if(saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            savingFileName = "";
        }
        // create the loader events receiver
        if(loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }
        // create the cache updater receiver
        if(updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered first, so no result broadcast reaches a service that is shutting
     * down. The save check must run before cacheMap is nulled, because it reads that field. Its
     * SAVED result is no longer received, since the saver receiver is already gone. The listeners
     * are detached because the map may stay referenced in cacheMaps and would otherwise keep
     * calling into this destroyed service.
     */
    @Override
    public void onDestroy() {
        // destroy the downloader events receiver
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // destroy the saver events receiver
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        // destroy the loader events receiver
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        // destroy the cache updater receiver
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // save if dirty
        startSavingIfChanged();
        // clean up
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // null-ise the fields
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Requires a non-null intent with an action. START and SET_ITEM only make sure the service is
     * running. SAVE_CACHE and LOAD_CACHE fall back to currentFileName when FILENAME is missing; if
     * both are empty, the guards in startSaving and load make the request a no-op.
     * START_NOT_STICKY means the system does not restart the service on its own after killing it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        if (action.equals("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.FILENAME");
            if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, nothing is written unless a change happened after the last
            // completed save started.
            if(!onlyIfChanged || hasChangedSinceSave()) {
                save(fileName);
            }
        } else if (action.equals("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.FILENAME");
            if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            load(fileName);
        } else if (action.equals("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCache.action.DOWNLOAD")) {
            final String key = intent.getStringExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.OVERWRITE", false);
            final boolean autoPlay = intent.getBooleanExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.AUTOPLAY", false);
            final PendingIntent pendingIntent = intent.getParcelableExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoPlay, pendingIntent);
        } else if (action.equals("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCache.action.DELETE")) {
            final String key = intent.getStringExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.FROM_URI");
            delete(key);
        } else if (action.equals("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind, rather than onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // ------------------------
    //  Receiver for downloads
    // ------------------------
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Handles the downloader's five events. An event applies to the current map when it was
         * tagged with currentFileName or when the current map already holds the key. DOWNLOADING
         * does not return, but none of the later action checks match it.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFileName = intent.getStringExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentList = (audioCacheFileName != null && audioCacheFileName.equals(currentFileName));
            if ("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.FROM_URI");
                // Adding the key to the pending set here means a download reported by the
                // downloader also goes through the completion, cancel and error bookkeeping below.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentList || cacheMap.hasItem(fromUri))) {
                    final String toPath = intent.getStringExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(isCurrentList || cacheMap.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.TO_PATH");
                        // Marks the item enabled and DOWNLOADED. The autoplay intent is fired only
                        // when AUTOPLAY is set; if its target has been cancelled, the exception is
                        // swallowed and nothing else changes.
                        cacheMap.setEnabled(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.AUTOPLAY", false)) {
                            final PendingIntent pendingIntent = intent.getParcelableExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (final PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the key is removed from the set; removing it first would
                        // always make this false for another list's download, so the active count
                        // would never be decremented.
                        final boolean isPending = (isCurrentList || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // At 0 the save check runs before stopForeground(true), which also removes
                        // the notification. A count that would go below 0 is held at 0.
                        if(isPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                startSavingIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // not the current list: hand the result over to the updater
                    if(!isCurrentList) {
                        final String toPath = intent.getStringExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.TO_PATH");
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updaterIntent.putExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }
            if ("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentList || cacheMap.hasItem(fromUri))) {
                    // Both counts default to 0, and with a maximum of 0 and determinate mode the
                    // notification shows no progress bar. For example, 512000 of 1024000 bytes
                    // shows a half-full bar labelled with the file's base name. notify reuses the
                    // foreground notification's id, so it updates that same notification.
                    final long progress = intent.getLongExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.PROGRESS_BYTES", 0);
                    final long progressMax = intent.getLongExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.TO_PATH");
                    final Notification notification = getNotificationBuilder()
                            .setContentText(baseName(path))
                            .setProgress((int) progressMax, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.FROM_URI");
                // Cancellation marks the item CANCELLED and, for the current list or a pending
                // key, releases its slot in the pending set and the active count.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentList || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if(isCurrentList || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            startSavingIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;

            }
            if ("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.FROM_URI");
                // The item is marked ERROR, and the downloader's message is passed on when there
                // is one; otherwise the generic error goes out. Pending bookkeeping then matches
                // the cancel case.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentList || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    final String extraInfo = intent.getStringExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.ERROR_MESSAGE");
                    if(extraInfo != null && extraInfo.length() > 0) {
                        broadcastErrorMessage(fromUri, extraInfo);
                    } else {
                        broadcastError();
                    }
                    if(isCurrentList || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            startSavingIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    // ------------------------
    //  Receiver for updates
    // ------------------------
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Handles the updater's results for downloads of another list. The current map's item
         * statuses are not touched here. SAVED is re-broadcast as DOWNLOADED and may fire the
         * autoplay intent, and each of the three events releases the pending slot and active count
         * only when the key is still pending.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.PATH");
                    if (intent.getBooleanExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.AUTOPLAY", false)) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A key that is no longer pending, for example one already removed by the
                    // downloader receiver, still gets its DOWNLOADED broadcast but does not lower
                    // the active count a second time.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            startSavingIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            if ("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            startSavingIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            startSavingIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    // ------------------------
    //  Receiver for saver
    // ------------------------
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Only events naming the save currently in flight are acted on, so a late result from an
         * earlier save is ignored. Whether the save succeeded, was cancelled or failed, the
         * in-flight name is cleared and any queued load is started.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Changes made while the save ran may be missing from the file, so they
                    // still count as unsaved.
                    lastSavedTime = savingStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    // if we have a queued load then action it
                    if(queuedFileName != null && queuedFileName.length() > 0) {
                        load(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            if ("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    // if we have a queued load then action it
                    if(queuedFileName != null && queuedFileName.length() > 0) {
                        load(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            if ("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A failed save leaves lastSavedTime unchanged, so the same changes still
                    // count as unsaved for the next check.
                    broadcastError();
                    savingFileName = "";
                    // if we have a queued load then action it
                    if(queuedFileName != null && queuedFileName.length() > 0) {
                        load(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    // ------------------------
    //  Receiver for loader
    // ------------------------
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Handles the loader's four events. With MERGE_AND_DELETE, a cache file other than the
         * current one is folded into the current list and then removed. Otherwise only a load of
         * the current file is adopted, through setCurrentFile.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.MERGE_AND_DELETE", false)) {
                        boolean mergedAndDeleted = false;
                        // Example: current "list1" and a merge-and-delete load of "old". The
                        // loaded map receives the current map through merge, becomes cacheMap, and
                        // is registered under "list1". The file "old" in the app's private files
                        // directory is deleted in the background, flagged not found, and dropped
                        // from cacheMaps. Nothing is broadcast unless a map for "old" was
                        // registered.
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap cacheToMerge = getCacheMap(fileName);
                            if (cacheToMerge != null) {
                                cacheToMerge.deleteListener = deleteListener;
                                cacheToMerge.statusListener = statusListener;
                                if (cacheToMerge != cacheMap && cacheMap != null) {
                                    cacheToMerge.merge(cacheMap);
                                }
                                cacheMap = cacheToMerge;
                                putCacheMap(currentFileName, cacheMap);
                                // delete the merged cache file
                                final File cacheFile = getFileStreamPath(fileName);
                                final String cacheFilePath = cacheFile.getAbsolutePath();
                                if(cacheFile.exists()) {
                                    new AsyncFileDeleter(
                                            new AsyncFileDeleter.DeleteCallback() {
                                                @Override
                                                public final void onResult(final boolean success) {
                                                }
                                            }
                                    ).execute(cacheFilePath);
                                }
                                // flag this cache as "not found"
                                markNotFound(AudioCacheService.this, fileName);
                                // remove the cached map from memory
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                mergedAndDeleted = true;
                            }
                        }
                        if (mergedAndDeleted) {
                            // Stamping the change time makes the next save check write the merged
                            // map under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // if this is for the current list then update the cacheMap
                        if (fileName.equals(currentFileName)) {
                            // Adopts the registered map for the current file and merges the
                            // previous map into it when they differ; a LOADED event for any other
                            // file only clears loadingFileName.
                            setCurrentFile(fileName, true);
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        } else if (fileName.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
                return;
            }
            if ("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }
            if ("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.FILENAME");
                // For merge-and-delete loads a missing file is only recorded in preferences, so
                // isMarkedNotFound can report it later. A missing ordinary load is reported as an
                // error only when it is the load in flight.
                if (intent.getBooleanExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    // the file being loaded was not found
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
            if ("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.FILENAME");
                // Errors from merge-and-delete loads are not broadcast and leave loadingFileName
                // unchanged.
                if (!intent.getBooleanExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Assigned after the cacheMap field's initialiser has run, which is why maps get it in
     * onCreate and setCurrentFile. Each change stamps lastChangeTime for hasChangedSinceSave,
     * broadcasts STATUS_CHANGE, and then notifies the outside listener if one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(final String fileName, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(fileName, status);
            if(listener != null) {
                listener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * The status is sent as its enum constant name, so receivers compare strings against
     * CacheItem.Status names; the FILE extra carries whatever the map passes as the first
     * argument.
     */
    private void broadcastStatusChanged(final String fileName, final CacheItem.Status status) {
        final Intent intent = new Intent();
        intent.setAction("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.STATUS", status.name());
        intent.putExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Re-broadcasts the downloader's DOWNLOADING event under this service's own action, with the
     * key and target path.
     */
    private void broadcastDownloading(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.FROM_URI", key);
        intent.putExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only for a save that completed under the file name in flight; cancelled or failed saves
     * use CANCELLED or ERROR instead.
     */
    private void broadcastSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

}
