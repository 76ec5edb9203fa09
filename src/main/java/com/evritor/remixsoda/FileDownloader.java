/*
 * Each request ends in DOWNLOADED, CANCELLED or ERROR, with DOWNLOADING and a PROGRESS per chunk
 * sent first when the body is fetched. Every failure deletes the .part file and puts the
 * exception's message in ERROR_MESSAGE, and the connection is disconnected whatever happens.
 */
package com.evritor.remixsoda;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into the temporary file beside TO_PATH and moves it to TO_PATH when
 * complete.
 */
public class FileDownloader extends CacheWorker {

    public FileDownloader() {
        super("FileDownloader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final File file = new File(intent.getStringExtra("com.evritor.remixsoda.extra.TO_PATH"));
        // OVERWRITE defaults to false, so an existing file ends the request at once, with no
        // network access.
        if (!intent.getBooleanExtra("com.evritor.remixsoda.extra.OVERWRITE", false) && file.exists()) {
            reply("DOWNLOADED", intent);
            return;
        }
        // Writing beside the target keeps a half-written file from ever appearing at TO_PATH.
        final File tempFile = new File(file.getPath() + AudioCacheMap.TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(
                    intent.getStringExtra("com.evritor.remixsoda.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept",
                    intent.getStringExtra("com.evritor.remixsoda.extra.ACCEPT_HEADER"));
            final int responseCode = connection.getResponseCode();
            if (responseCode >= 400) {
                // A 404 becomes "HTTP 404" plus the server's reason phrase, which the client
                // receives as ERROR_MESSAGE.
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                    "com.evritor.remixsoda.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off, so "text/html; charset=utf-8" is checked as text/html; a
            // missing header or list lets any type through.
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            reply("DOWNLOADING", intent);
            // This is -1 when the server sends no length, and it is passed on unchanged.
            final long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(tempFile)) {
                final byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    // Checked before writing, so a chunk read after a cancel is dropped.
                    if (cancelled) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // A copy, so progress extras never reach the request that later replies carry;
                    // a 5-byte body read in one chunk gives one PROGRESS with PROGRESS_BYTES 5.
                    reply("PROGRESS", new Intent(intent)
                            .putExtra("com.evritor.remixsoda.extra.PROGRESS_BYTES", progressBytes)
                            .putExtra("com.evritor.remixsoda.extra.TOTAL_BYTES", totalBytes));
                }
            }
            if (cancelled) {
                tempFile.delete();
                reply("CANCELLED", intent);
            } else if (tempFile.renameTo(file)) {
                reply("DOWNLOADED", intent);
            } else {
                // Goes to the catch below, which deletes the .part file and replies ERROR.
                throw new IOException("Unable to move " + tempFile + " to " + file);
            }
        } catch (IOException e) {
            // A malformed FROM_URI throws MalformedURLException, an IOException, so it ends here
            // too.
            tempFile.delete();
            reply("ERROR", new Intent(intent).putExtra(
                    "com.evritor.remixsoda.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
