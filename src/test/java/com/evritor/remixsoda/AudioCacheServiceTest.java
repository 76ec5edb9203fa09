/*
 * Drives AudioCacheService under Robolectric against a local HTTP server and checks its
 * broadcasts, items and files. Each test works through host, reading the broadcasts it saw by
 * action, and calls host.run before checking work that the service handed on.
 */
package com.evritor.remixsoda;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Actions and expected broadcasts are built from these prefixes, as in BROADCAST + "ERROR".
     */
    private static final String ACTION = "com.evritor.remixsoda.AudioCache.action.";
    private static final String BROADCAST = "com.evritor.remixsoda.AudioCache.broadcast.";
    private static final String EXTRA = "com.evritor.remixsoda.extra.";
    /**
     * Served as every .mp3 body and written into seeded files, so downloaded and seeded contents
     * both compare against it.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4, 5};

    private final ServiceHost host = new ServiceHost();
    private HttpServer server;

    /** Serves AUDIO as audio/mpeg for *.mp3, a page as text/html for *.html, and 404 for /missing*. */
    @Before
    public void serve() throws Exception {
        // Port 0 takes any free port, and uri reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            // Any path not ending in .mp3 gets the page, and /missing.mp3 gets the audio bytes
            // with status 404.
            final byte[] body = path.endsWith(".mp3") ? AUDIO : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            // Passing the body length sends a Content-Length header, so the downloader sees a
            // known total.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServing() {
        server.stop(0);
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent intent(String action) {
        return new Intent(ACTION + action).setClass(host.app, AudioCacheService.class);
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        // The cast is unchecked because ServiceBinder's type argument is erased.
        return ((ServiceBinder<AudioCacheService>) host.bind(intent("START"))).getService();
    }

    private File file(AudioCacheService service, String name) throws Exception {
        final File file = new File(service.getCacheDirectory(), name);
        // Creates the cache folder and, for locked/inside.mp3, the locked subfolder.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        return file;
    }

    @Test
    public void downloadFetchesIntoTheCacheAndAutoplays() throws Exception {
        final String uri = uri("/song.mp3");
        final Intent download = intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(
                        host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE));
        final AudioCacheService service = host.start(download);

        assertEquals(uri, host.broadcasts(BROADCAST + "DOWNLOADING").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("DOWNLOADED", host.broadcasts(BROADCAST + "STATUS_CHANGE").get(2).getStringExtra(EXTRA + "STATUS"));
        assertEquals(service.getFilePath(uri),
                host.broadcasts(BROADCAST + "DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(service.isCached(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        // The .part file is gone once the rename into place has succeeded.
        assertFalse(new File(service.getTempPath(uri)).exists());
        // The AUTOPLAY_INTENT PendingIntent sent its "play" broadcast.
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // The same request again: the item is already cached, so one ALREADY_IN_CACHE comes and
        // the DOWNLOADED count stays at one, meaning there is no second fetch.
        final AudioCacheService again = host.start(download);
        assertEquals(1, host.broadcasts(BROADCAST + "ALREADY_IN_CACHE").size());
        assertEquals(1, host.broadcasts(BROADCAST + "DOWNLOADED").size());
        assertFalse(shadowOf(again).isLastForegroundNotificationAttached());
    }

    @Test
    public void aMissingFileOrAPageIsAnError() throws Exception {
        // /missing.mp3 fails on its 404 status, while /page.html is served with 200 as text/html
        // and must still end in ERROR. Clearing broadcasts each round keeps the counts per path.
        for (String path : new String[] {"/missing.mp3", "/page.html"}) {
            host.broadcasts.clear();
            final AudioCacheService service = host.start(intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri(path)));
            assertEquals(1, host.broadcasts(BROADCAST + "ERROR").size());
            assertTrue(host.broadcasts(BROADCAST + "DOWNLOADED").isEmpty());
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri(path)).status);
            assertFalse(service.isCached(uri(path)));
            // No file may be left at the target path.
            assertFalse(new File(service.getFilePath(uri(path))).exists());
        }
    }

    @Test
    public void deleteRemovesTheFileOrResetsAGoneOne() throws Exception {
        final AudioCacheService service = bind();
        final File file = file(service, "kept.mp3");
        service.cache.setPath("kept", file.getPath());
        // Marking the item kept is what makes isCached true, as aBoundClientReadsAndSetsItems
        // shows.
        service.setItemKeep("kept", true);
        host.start(intent("DELETE").putExtra(EXTRA + "FROM_URI", "kept"));

        final Intent deleted = host.broadcasts(BROADCAST + "DELETED").get(0);
        assertEquals("kept", deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached("kept"));
        // Deleting resets the item's status to READY.
        assertEquals(CacheItem.Status.READY, service.getItem("kept").status);

        host.broadcasts.clear();
        // "gone" points at the file already deleted above: deleteDownload still accepts it and
        // resets the item, but sends no DELETED.
        service.cache.setPath("gone", file.getPath());
        service.setItemKeep("gone", true);
        assertTrue(service.deleteDownload("gone"));
        host.run();
        assertFalse(service.isCached("gone"));
        assertTrue(host.broadcasts(BROADCAST + "DELETED").isEmpty());
    }

    @Test
    public void aSavedCacheLoadsIntoANewService() throws Exception {
        final AudioCacheService service = host.start(intent("START"));
        service.cache.setPath("k", "/music/k.mp3");
        service.setItemKeep("k", true);
        host.start(intent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"));
        assertEquals("saved", host.broadcasts(BROADCAST + "SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.app.getFileStreamPath("saved").exists());

        AudioCacheService.registerCache("saved", null);
        host.stop(AudioCacheService.class);
        final AudioCacheService fresh = host.start(intent("START"));
        // A new instance, so the item found below was not kept in the old one.
        assertNotSame(service, fresh);
        fresh.loadCacheFor("saved", false);
        host.run();
        assertEquals("saved", host.broadcasts(BROADCAST + "LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(fresh.isCached("k"));
        assertEquals("/music/k.mp3", fresh.getFilePath("k"));

        // A name with no file behind it ends in a single ERROR broadcast.
        host.start(intent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "never-saved"));
        assertEquals(1, host.broadcasts(BROADCAST + "ERROR").size());
    }

    @Test
    public void anOldCacheFileMergesIntoTheCurrentOne() throws Exception {
        final AudioCacheService service = host.start(intent("START"));
        service.setItemState("current", CacheItem.Status.READY);
        // Written with AudioCacheMap.save directly, in the layout the loader reads.
        final AudioCacheMap old = new AudioCacheMap(10, null);
        old.setPath("old", "/music/old.mp3");
        old.setDownloaded("old", true);
        old.save(host.app.getFileStreamPath("old-cache"));

        // The loader is started directly with MERGE_AND_DELETE; the old item must join the current
        // cache beside the current item, and the old file must be gone and reported as not found.
        host.start(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old-cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertEquals("old-cache", host.broadcasts(BROADCAST + "LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("old"));
        assertTrue(service.hasItem("current"));
        assertFalse(host.app.getFileStreamPath("old-cache").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "old-cache"));
    }

    @Test
    public void aDownloadForAnOldCacheFileIsRecordedThere() throws Exception {
        final AudioCacheService service = bind();
        final String uri = uri("/late.mp3");
        // "before" is current when the download starts, and "after" replaces it before host.run
        // lets the download finish.
        service.loadCacheFor("before", false);
        assertTrue(service.downloadFile(uri));
        service.loadCacheFor("after", false);
        host.run();

        assertEquals(uri, host.broadcasts(BROADCAST + "DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        // The finished download is not in the now-current cache; it was written into the "before"
        // file, which is read back into a fresh map.
        assertFalse(service.hasItem(uri));
        final AudioCacheMap before = new AudioCacheMap(10, null);
        before.load(host.app.getFileStreamPath("before"));
        assertTrue(before.isDownloaded(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(before.getPath(uri)).toPath()));
    }

    @Test
    public void aBoundClientReadsAndSetsItems() throws Exception {
        final AudioCacheService service = bind();
        // setItemProgress sends no status change, so these three calls give two STATUS_CHANGE
        // broadcasts, the last one reporting CANCELLED.
        service.setItemProgressWithState("k", 40, CacheItem.Status.DOWNLOADING);
        service.setItemProgress("k", 50);
        service.setItemState("k", CacheItem.Status.CANCELLED);
        host.run();
        assertEquals(2, host.broadcasts(BROADCAST + "STATUS_CHANGE").size());
        final Intent changed = host.broadcasts(BROADCAST + "STATUS_CHANGE").get(1);
        assertEquals("CANCELLED", changed.getStringExtra(EXTRA + "STATUS"));
        assertEquals("k", changed.getStringExtra(EXTRA + "FILE"));
        assertEquals(50, service.getItem("k").progress);
        assertTrue(service.hasItem("k"));
        // An item that is present is not cached until it is marked kept.
        assertFalse(service.isCached("k"));
        service.setItemKeep("k", true);
        assertTrue(service.isCached("k"));
        assertFalse(service.hasItem("other"));
        // An unknown key yields an empty item with the default READY status, without adding it.
        assertEquals(CacheItem.Status.READY, service.getItem("other").status);
        assertFalse(service.getCacheDirectory().isEmpty());
        service.cache.setPath("k", "/music/k.mp3");
        assertEquals("/music/k.mp3" + AudioCacheMap.TEMP_SUFFIX, service.getTempPath("k"));
    }

    @Test
    public void pastItsSizeTheMapDropsTheLeastRecentlyUsedItem() throws Exception {
        final AudioCacheService service = bind();
        final File first = file(service, "first.mp3");
        final File locked = new File(service.getCacheDirectory(), "locked");
        file(service, "locked/inside.mp3");
        service.cache.setPath("first", first.getPath());
        service.cache.setPath("locked", locked.getPath());
        // Reading first makes it more recently used than locked, leaving locked as the eldest.
        service.getItem("first");
        // Together with first and locked this is one item past the default size, so exactly one
        // eviction follows, and it takes locked.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize() - 1; i++) {
            service.setItemState("item" + i, CacheItem.Status.READY);
        }
        host.run();
        // locked is a folder with a file in it, so deleting it fails: the item still leaves, and
        // an ERROR broadcast names its path.
        assertFalse(service.hasItem("locked"));
        assertTrue(service.hasItem("first"));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, locked.getPath()),
                host.broadcasts(BROADCAST + "ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));

        // One more item pushes out first, now the eldest; its file is deleted and DELETED names
        // its key and path.
        service.setItemState("one more", CacheItem.Status.READY);
        host.run();
        assertFalse(service.hasItem("first"));
        assertFalse(first.exists());
        final Intent deleted = host.broadcasts(BROADCAST + "DELETED").get(0);
        assertEquals("first", deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(first.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void mergeBringsInOnlyTheItemsThisMapLacks() {
        final AudioCacheMap current = new AudioCacheMap(10, null);
        current.setPath("both", "/current");
        final AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("both", "/other");
        other.setPath("new", "/new");
        current.merge(other);
        // The item both maps hold keeps this map's path.
        assertEquals("/current", current.getPath("both"));
        assertEquals("/new", current.getPath("new"));
    }
}
