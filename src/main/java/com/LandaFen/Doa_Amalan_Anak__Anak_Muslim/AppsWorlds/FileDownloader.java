/*
 * The IntentService worker runs each request to the end before the next, so broadcasts of two
 * downloads never interleave. Every broadcast is local to the app and built by reply, so receivers
 * tell downloads apart by FROM_URI and TO_PATH. The order is: check for an existing file, connect,
 * refuse by status code or content type, stream into the part file, then rename.
 */
package com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP(S) into TO_PATH off the main thread, one request at a time, and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED or ERROR; each broadcast carries the request's extras.
 * The bytes go to a ".part" file first, so a refused or failed download leaves nothing at TO_PATH.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(final Intent request) {
        final File file = new File(request.getStringExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.TO_PATH"));
        // A file already there is kept as the download unless OVERWRITE is set.
        if (file.exists() && !request.getBooleanExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.OVERWRITE", false)) {
            // In this case no DOWNLOADING is sent and no connection is made.
            broadcast(reply("DOWNLOADED", request));
            return;
        }
        final File partFile = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            // Sent before connecting, so a receiver can show the download while the connection is
            // still being made.
            broadcast(reply("DOWNLOADING", request));
            connection = (HttpURLConnection) new URL(request.getStringExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.ACCEPT_HEADER"));
            final int code = connection.getResponseCode();
            // Codes of 400 and above, such as 404, become an IOException and so take the same path
            // as a network failure; the message then reads like HTTP 404 Not Found.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            final String type = connection.getContentType();
            final ArrayList<String> unacceptableMimeTypes = request.getStringArrayListExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: text/html; charset=utf-8 becomes text/html. Entries
            // must be lowercase to match, and a missing header or list skips the check.
            if (type != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLengthLong gives -1 when the length is unknown; that becomes 0, so
            // receivers never see a negative total.
            final long totalBytes = Math.max(connection.getContentLengthLong(), 0);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                final byte[] buffer = new byte[65536];
                long progressBytes = 0;
                // Starting at 0 makes the first chunk always report.
                long lastProgressTime = 0;
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // At most two progress reports a second reach the notification.
                    if (System.currentTimeMillis() - lastProgressTime >= 500) {
                        lastProgressTime = System.currentTimeMillis();
                        final Intent progress = reply("PROGRESS", request);
                        progress.putExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.TOTAL_BYTES", totalBytes);
                        broadcast(progress);
                    }
                }
            }
            // The streams are closed before this, so only a complete file is moved into place; a
            // false result becomes an error.
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
            broadcast(reply("DOWNLOADED", request));
        } catch (final IOException e) {
            // Any leftover part file is removed; a file already at TO_PATH stays, since only a
            // successful rename replaces it.
            partFile.delete();
            final Intent error = reply("ERROR", request);
            error.putExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.ERROR_MESSAGE", e.getMessage());
            broadcast(error);
        } finally {
            if (connection != null) {
                // Runs on every path once a connection was opened, errors included.
                connection.disconnect();
            }
        }
    }

    private static Intent reply(final String name, final Intent request) {
        final Intent intent = new Intent("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every request extra, so each reply also carries OVERWRITE,
        // ACCEPT_HEADER and the rest.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(final Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
