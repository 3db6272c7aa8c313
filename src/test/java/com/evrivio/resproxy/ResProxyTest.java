package com.evrivio.resproxy;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import com.evrivio.lobby.LobbyHarness;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResProxyTest {
    static final String URL = "http://resproxy.localhost/main/";
    static final int OK = PluginResult.Status.OK.ordinal();
    static final String LOCAL = "127.0.0.1";
    LobbyHarness app;
    File cache, index;

    @Before
    public void start() throws Exception {
        app = new LobbyHarness();
        cache = startedCache(app);
        index = new File(cache, "index/main");
        index.mkdirs();
        Files.write(new File(index, "a.js").toPath(), "var a;".getBytes());
    }

    File startedCache(LobbyHarness h) throws Exception {
        assertEquals(OK, h.exec("ResProxy", "start", "[\"main\", []]").await().getStatus());
        File last = new File(h.activity.getFilesDir(), "lastCachePath.txt");
        return new File(Files.readAllLines(last.toPath()).get(0));
    }

    @Test
    public void startPicksAWritableCacheAndReusesAnEarlierOneOnlyWithIndex() throws Exception {
        assertTrue(cache.isDirectory() && cache.canWrite());
        File last = new File(app.activity.getFilesDir(), "lastCachePath.txt");
        File bare = new File(app.activity.getFilesDir(), "bare");
        bare.mkdirs();
        Files.write(last.toPath(), bare.getPath().getBytes());
        assertEquals(cache, startedCache(new LobbyHarness()));
        File earlier = new File(app.activity.getFilesDir(), "earlier");
        new File(earlier, "index").mkdirs();
        Files.write(last.toPath(), earlier.getPath().getBytes());
        assertEquals(earlier, startedCache(new LobbyHarness()));
    }

    @Test
    public void detectUpdateAnswersStatusAndUrl() throws Exception {
        PluginResult r = app.exec("ResProxy", "detectUpdate", "[\"main\"]").await();
        assertEquals("0", r.getMultipartMessage(0).getMessage());
        assertEquals(URL, r.getMultipartMessage(1).getStrMessage());
    }

    @Test
    public void preloadReportsEachFileThenTheUrl() throws Exception {
        Files.write(new File(index, "b.css").toPath(), "b{}".getBytes());
        LobbyHarness.Callback cb = app.exec("ResProxy", "preload", "[\"main\"]");
        assertEquals(3, cb.results.size());
        for (int i = 0; i < 2; i++) {
            PluginResult p = cb.results.get(i);
            assertTrue(p.getKeepCallback());
            JSONObject progress = new JSONObject(p.getMessage());
            assertEquals(i + 1, progress.getInt("loaded"));
            assertEquals(2, progress.getInt("total"));
        }
        assertEquals(OK, cb.results.get(2).getStatus());
        assertEquals(URL, cb.results.get(2).getStrMessage());
    }

    @Test
    public void preloadResAnswersTheUrl() throws Exception {
        PluginResult r = app.exec("ResProxy", "preloadRes", "[\"main\", \"a.js\"]").await();
        assertEquals(OK, r.getStatus());
        assertEquals(URL, r.getStrMessage());
    }

    @Test
    public void deleteCachedResRemovesTheFile() throws Exception {
        assertEquals(OK, app.exec("ResProxy", "deleteCachedRes", "[\"main\", \"a.js\"]").await().getStatus());
        assertFalse(new File(index, "a.js").exists());
    }

    @Test
    public void webViewClientServesCachedFilesAndAssets() throws Exception {
        WebResourceResponse cached = ask(URL + "a.js");
        assertEquals("var a;", read(cached.getData()));
        assertEquals("text/javascript", cached.getMimeType());
        // not cached: the packaged asset <index>/<res>
        WebResourceResponse asset = ask("http://resproxy.localhost/www/index.html");
        byte[] page = app.activity.getAssets().open("www/index.html").readAllBytes();
        assertArrayEquals(page, asset.getData().readAllBytes());
        assertEquals("text/html", asset.getMimeType());
        assertNull(ask(URL + "gone.js").getData());
        // the WebView closes what it read: each file is let go
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 3; i++) {
            ask(URL + "a.js").getData().close();
            ask("http://resproxy.localhost/www/index.html").getData().close();
        }
        assertEquals(open, new File("/proc/self/fd").list().length);
    }

    /** Asks as the WebView does, through the client of MainActivity's SystemWebView. */
    WebResourceResponse ask(String url) {
        SystemWebView view = (SystemWebView) app.webView().getView();
        return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, url);
    }

    @Test
    public void shouldInterceptRequestServesCachedFiles() throws Exception {
        WebResourceResponse r = ResProxy.shouldInterceptRequest(URL + "a.js", null, null);
        assertEquals("var a;", read(r.getData()));
        assertEquals(404, ResProxy.shouldInterceptRequest(URL + "gone.js", null, null).getStatusCode());
        assertNull(ResProxy.shouldInterceptRequest("http://other.localhost/main/a.js", null, null));
    }

    @Test
    public void downloadUrlFetchesIntoPathWithRefererAndReports() throws Exception {
        AtomicReference<String> referer = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(LOCAL, 0), 0);
        server.createContext("/", ex -> {
            referer.set(ex.getRequestHeaders().getFirst("Referer"));
            ex.sendResponseHeaders(200, 10);
            ex.getResponseBody().write("0123456789".getBytes());
            ex.close();
        });
        server.start();
        File out = new File(index, "sub/d.bin");
        Engine engine = engine();
        String progress = null, r;
        try {
            engine.DownloadURL("http://" + LOCAL + ":" + server.getAddress().getPort() + "/d.bin", out.getPath(), 7, "main");
            while ((r = engine.reports.poll(10, SECONDS)).startsWith("progress")) {
                progress = r;
            }
        } finally {
            server.stop(0);
        }
        assertEquals("progress 7 10 10", progress);
        assertEquals("complete 7 200 10", r);
        assertEquals("0123456789", new String(Files.readAllBytes(out.toPath())));
        assertFalse(new File(out.getPath() + ".downloading").exists());
        assertEquals("lobby/main", referer.get());

        int closed;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(LOCAL))) {
            closed = s.getLocalPort();
        }
        engine.DownloadURL("http://" + LOCAL + ":" + closed + "/x", new File(index, "x").getPath(), 8, "main");
        assertEquals("complete 8 -1 0", engine.reports.poll(10, SECONDS));
    }

    /** ResProxy as the plugin set it up, keeping what it reports to the engine. */
    Engine engine() {
        ResProxy plugin = app.plugin("ResProxy");
        LobbyHarness.idle();
        Engine engine = new Engine();
        engine.threadPool = Executors.newSingleThreadExecutor();
        engine.m_urlReferer = plugin.m_urlReferer;
        engine.m_cronetInitialized = plugin.m_cronetInitialized;
        return engine;
    }

    static class Engine extends ResProxy {
        final BlockingQueue<String> reports = new LinkedBlockingQueue<>();

        @Override
        void DownloadProgress(int ctxID, int currentLen, int totalLen, int deltaLen) {
            reports.add("progress " + ctxID + " " + currentLen + " " + totalLen);
        }

        @Override
        void DownloadComplete(int ctxID, int httpStatusCode, int contentLength) {
            reports.add("complete " + ctxID + " " + httpStatusCode + " " + contentLength);
        }

    }

    static String read(InputStream in) throws Exception {
        return new String(in.readAllBytes());
    }
}
