/*
 * Drives Fs the way the host does: each method is looked up by name through reflection and given a
 * JSONObject, the HostActivity and a callback that records each result. call() clears the shared
 * results list first, so right after it returns the list holds only what that call sent
 * synchronously. Relative paths in the JSON land under the activity's files directory, which
 * file() mirrors so tests can check bytes on disk. The download test serves bytes from a local
 * HTTP server and pumps Robolectric's paused main looper until both downloads report their end.
 */
package com.lt.plugin.fs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.liulishuo.okdownload.OkDownloadProvider;
import com.lt.plugin.HostActivity;
import com.lt.plugin.PluginCallback;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Calls Fs as the host does: by method name, with a JSONObject, a HostActivity and a PluginCallback. */
@RunWith(RobolectricTestRunner.class)
public class FsTest {

    /**
     * JUnit builds a new FsTest for each test method, so each test gets a fresh activity and Fs.
     */
    private final HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
    private final Fs fs = new Fs();
    /**
     * The download test's progress callbacks keep appending here after call() has returned.
     */
    private final List<String> results = new ArrayList<>();

    /** Calls the method and returns the results it sent, "code result" each, joined by "|". */
    private String call(String method, String json) throws Exception {
        results.clear();
        PluginCallback cb = (code, result, keep) -> results.add(code + " " + result);
        // Every job shares this three-argument signature, so the name alone picks the method; an
        // unknown name throws NoSuchMethodException.
        Fs.class.getMethod(method, JSONObject.class, HostActivity.class, PluginCallback.class)
                .invoke(fs, new JSONObject(json), host, cb);
        // An empty string means nothing was sent before invoke returned.
        return String.join("|", results);
    }

    private File file(String path) {
        // Resolves a relative path the same way the jobs do, so assertions read the file a call
        // wrote.
        return new File(host.getFilesDir(), path);
    }

    @Test
    public void writeAndReadText() throws Exception {
        assertEquals("0 ", call("writeText", "{\"s\":\"dir/a.txt\",\"a\":\"one\"}"));
        // readText returns each line followed by \n, so the CRLF written here reads back as a
        // plain \n and the last line gains one.
        assertEquals("0 ", call("appendText", "{\"s\":\"dir/a.txt\",\"a\":\"\\r\\ntwo\"}"));
        assertEquals("0 one\ntwo\n", call("readText", "{\"s\":\"dir/a.txt\"}"));
    }

    @Test
    public void writeAndReadBinary() throws Exception {
        // AAEC decodes to bytes 0, 1, 2; the append adds /w==, a single 0xff.
        assertEquals("0 ", call("writeBinary", "{\"s\":\"b.bin\",\"a\":\"AAEC\"}"));
        assertEquals("0 ", call("appendBinary", "{\"s\":\"b.bin\",\"a\":\"/w==\"}"));
        assertArrayEquals(new byte[]{0, 1, 2, (byte) 0xff}, Files.readAllBytes(file("b.bin").toPath()));
        // readBinary re-encodes the whole four-byte file as AAEC/w== with a trailing newline.
        assertEquals("0 AAEC/w==\n", call("readBinary", "{\"s\":\"b.bin\"}"));
        // Base64 that Android refuses (one lone character) answers once, with a failure.
        assertTrue(call("writeBinary", "{\"s\":\"c.bin\",\"a\":\"A\"}").startsWith("1 "));
        // Exactly one result, so a failed decode is not followed by a success.
        assertEquals(1, results.size());
    }

    @Test
    public void copyNeverOverwrites() throws Exception {
        call("writeText", "{\"s\":\"src.txt\",\"a\":\"data\"}");
        call("writeText", "{\"s\":\"old.txt\",\"a\":\"old\"}");
        // The missing new/ parent of the destination is created.
        assertEquals("0 ", call("copy", "{\"s\":\"src.txt\",\"d\":\"new/dst.txt\"}"));
        assertEquals("data", new String(Files.readAllBytes(file("new/dst.txt").toPath())));
        // An existing destination fails with a plain-text message and keeps its old contents.
        assertEquals("1 destination file is exist", call("copy", "{\"s\":\"src.txt\",\"d\":\"old.txt\"}"));
        assertEquals("old", new String(Files.readAllBytes(file("old.txt").toPath())));
        assertEquals("1 source file not exist", call("copy", "{\"s\":\"none.txt\",\"d\":\"x.txt\"}"));
    }

    @Test
    public void mkdirSizeExistDelete() throws Exception {
        // mkdir answers the string null; only the code, 0 or 1, tells success from failure.
        assertEquals("0 null", call("mkdir", "{\"s\":\"t/sub\"}"));
        // Making the same directory again fails with code 1.
        assertEquals("1 null", call("mkdir", "{\"s\":\"t/sub\"}"));
        call("writeText", "{\"s\":\"t/sub/f.txt\",\"a\":\"abc\"}");
        assertEquals("0 3", call("size", "{\"s\":\"t/sub/f.txt\"}"));
        // A missing file reports size 0 as a success, not an error.
        assertEquals("0 0", call("size", "{\"s\":\"t/none.txt\"}"));
        // exist answers with its code alone: 0 for this directory, 1 after the deletion.
        assertEquals("0 null", call("exist", "{\"s\":\"t/sub\"}"));
        // Deleting t also removes the non-empty sub directory and f.txt beneath it.
        assertEquals("0 ", call("delete", "{\"s\":\"t\"}"));
        assertEquals("1 null", call("exist", "{\"s\":\"t\"}"));
    }

    @Test
    public void listSortsChildren() throws Exception {
        // b.txt is written before a.txt, so a sorted answer cannot come from creation order.
        call("writeText", "{\"s\":\"l/b.txt\",\"a\":\"b\"}");
        call("writeText", "{\"s\":\"l/a.txt\",\"a\":\"a\"}");
        // list answers a JSON array of child paths relative to the files directory, sorted by
        // name.
        assertEquals("0 [\"l/a.txt\",\"l/b.txt\"]", call("list", "{\"s\":\"l\"}"));
        // An empty path here fails with a JSON object whose msg holds the resource text, unlike
        // readText's bare message.
        assertEquals("1 {\"msg\":\"" + host.getString(Strings.plugin_fs_e_path) + "\"}", call("list", "{\"s\":\"\"}"));
    }

    @Test
    public void hashes() throws Exception {
        call("writeText", "{\"s\":\"h.txt\",\"a\":\"abc\"}");
        // The standard MD5, SHA-1 and SHA-256 digests of abc, as lower-case hex without
        // separators.
        assertEquals("0 900150983cd24fb0d6963f7d28e17f72", call("md5", "{\"s\":\"h.txt\"}"));
        assertEquals("0 a9993e364706816aba3e25717850c26c9cd0d89d", call("sha1", "{\"s\":\"h.txt\"}"));
        assertEquals("0 ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", call("sha256", "{\"s\":\"h.txt\"}"));
        call("writeText", "{\"s\":\"empty.txt\",\"a\":\"\"}");
        // A zero-length file is refused with code 1 rather than hashed.
        assertEquals("1 file is empty", call("md5", "{\"s\":\"empty.txt\"}"));
    }

    @Test
    public void resolvesPaths() throws Exception {
        assertEquals("0 " + file("x/y.txt"), call("toAbsolute", "{\"s\":\"x/y.txt\"}"));
        // toUri gives a file: URI, unlike the content URI that open passes on.
        assertEquals("0 " + Uri.fromFile(file("x/y.txt")), call("toUri", "{\"s\":\"x/y.txt\"}"));
        // Every job resolves its path the same way: an empty one is refused.
        assertEquals("1 " + host.getString(Strings.plugin_fs_e_path), call("readText", "{\"s\":\"\"}"));
    }

    private void zip(String path, String entry) throws Exception {
        // Closing the stream writes the zip's central directory; without it the archive would be
        // truncated.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file(path)))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write("zipped".getBytes());
        }
    }

    @Test
    public void unzipStaysInsideDestination() throws Exception {
        zip("good.zip", "in/x.txt");
        assertEquals("0 ", call("unzip", "{\"s\":\"good.zip\",\"d\":\"out\"}"));
        // The entry's in/ subdirectory is created under the destination.
        assertEquals("zipped", new String(Files.readAllBytes(file("out/in/x.txt").toPath())));
        // An entry named ../x would resolve outside out2, to x in the files directory.
        zip("bad.zip", "../x");
        assertTrue(call("unzip", "{\"s\":\"bad.zip\",\"d\":\"out2\"}").startsWith("1 invalid zip entry"));
        // Nothing was written outside the destination.
        assertFalse(file("x").exists());
        // Each call lets go of the zip file, whether it succeeded or failed.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            // /proc/self/fd lists this process's open descriptors; one still resolving to a .zip
            // means a stream was left open.
            assertFalse(fd.getCanonicalPath().endsWith(".zip"));
        }
    }

    @Test
    public void openAndShare() throws Exception {
        call("writeText", "{\"s\":\"doc.html\",\"a\":\"<p>\"}");
        assertEquals("0 ", call("open", "{\"s\":\"doc.html\"}"));
        Intent view = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("text/html", view.getType());

        assertEquals("0 ", call("share", "{\"s\":\"doc.html\"}"));
        // share wraps an ACTION_SEND in a chooser; the inner intent carries the same content URI
        // in EXTRA_STREAM.
        Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(view.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // A missing file answers once, with the failure.
        assertEquals("1 file not exist", call("open", "{\"s\":\"none.pdf\"}"));
    }

    @Test
    public void downloadWithProgressNotificationAndAutoOpen() throws Exception {
        // Robolectric does not start content providers the way Android does at launch, so
        // OkDownload's is set up here.
        Robolectric.setupContentProvider(OkDownloadProvider.class);
        byte[] body = new byte[200_000];
        // The fixed seed gives the same 200,000 bytes on every run.
        new Random(1).nextBytes(body);
        // A 1000-byte body lets the second download report a different total.
        byte[] small = new byte[1000];
        // Port 0 lets the system pick a free port, read back later from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool serves both downloads' requests, each delayed 200 ms, at once rather than
        // one after another.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            byte[] bytes = exchange.getRequestURI().getPath().endsWith("small.bin") ? small : body;
            // A HEAD request gets headers only; -1 in sendResponseHeaders means no body.
            boolean head = exchange.getRequestMethod().equals("HEAD");
            // Time for the paused main looper to take infoReady before the data flows.
            LockSupport.parkNanos(200_000_000);
            // Content-Length is set by hand so a HEAD answer still states the full size.
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            exchange.sendResponseHeaders(200, head ? -1 : bytes.length);
            if (!head) exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/data.bin";
            call("download", "{\"url\":\"" + url + "\",\"path\":\"dl/data.bin\",\"autoOpen\":true}");
            // A second download at the same time reports against its own length.
            List<String> other = new ArrayList<>();
            // Replacing data with small in the URL picks the small body; its own list keeps its
            // results apart from results, without the code prefix.
            fs.download(new JSONObject("{\"url\":\"" + url.replace("data", "small") + "\",\"path\":\"dl/small.bin\"}"), host, (code, result, keep) -> other.add(result));
            long deadline = System.currentTimeMillis() + 30_000;
            // Loops until each download's last result is no longer a progress report (a=0) or 30 s
            // pass; idleMainLooper runs callbacks posted to the paused main looper, and the sleep
            // gives network threads time.
            while ((results.isEmpty() || results.get(results.size() - 1).contains("\"a\":0") || other.isEmpty() || other.get(other.size() - 1).contains("\"a\":0")) && System.currentTimeMillis() < deadline) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(2);
            }
            // Moves the paused clock 100 ms on so work posted with a delay after the end runs.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));

            assertArrayEquals(body, Files.readAllBytes(file("dl/data.bin").toPath()));
            // substring(2) drops the one-digit code and its space before parsing.
            JsonObject end = JsonParser.parseString(results.remove(results.size() - 1).substring(2)).getAsJsonObject();
            // The end report has a=1 and m set to the done string.
            assertEquals(1, end.get("a").getAsInt());
            assertEquals(host.getString(Strings.plugin_fs_done), end.get("m").getAsString());
            assertFalse(results.isEmpty());
            // Each earlier result is progress: a=0, t the full 200,000 and d never above it.
            for (String progress : results) {
                JsonObject p = JsonParser.parseString(progress.substring(2)).getAsJsonObject();
                assertEquals(0, p.get("a").getAsInt());
                assertEquals(body.length, p.get("t").getAsInt());
                assertTrue(p.get("d").getAsLong() <= body.length);
            }
            // The small download's reports all carry t=1000, so each download's total stays its
            // own.
            assertTrue(other.remove(other.size() - 1).contains("\"a\":1"));
            for (String progress : other) {
                assertEquals(small.length, JsonParser.parseString(progress).getAsJsonObject().get("t").getAsInt());
            }
            NotificationManager manager = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification title takes the file name as its argument.
            assertTrue(shadowOf(manager).getAllNotifications().stream()
                    .anyMatch(n -> n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains("data.bin")));
            // Only the large download set autoOpen, so a view activity follows its end.
            Intent view = shadowOf(host).getNextStartedActivity();
            assertNotNull(view);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
        } finally {
            // stop(0) shuts the server at once, whether or not the assertions passed.
            server.stop(0);
        }
    }

    @Test
    public void downloadRefusesBadParameters() throws Exception {
        assertEquals("1 missing url", call("download", "{\"path\":\"d.bin\"}"));
        // Schemes other than http and https, ftp here, are refused.
        assertEquals("1 must be a http or https url", call("download", "{\"url\":\"ftp://127.0.0.1/d.bin\",\"path\":\"d.bin\"}"));
        file("dir").mkdirs();
        // The refusal comes back within call(), so the directory check runs before any download
        // starts.
        assertEquals("1 path is a directory and exist", call("download", "{\"url\":\"http://127.0.0.1/d.bin\",\"path\":\"dir\"}"));
    }
}
