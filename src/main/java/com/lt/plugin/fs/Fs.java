/*
 * Implements file operations for a plugin host. Each public method takes JSON parameters, the host
 * activity and a callback, resolves paths through PluginUtils.pathToFile (key s for the source, d
 * for a destination) and answers with code 0 on success or 1 with a message. Writes take their
 * data from key a, Base64-decoded for the binary variants. download checks for an http(s) URL,
 * builds a single-connection OkDownload task, lazily creates one shared DownloadNotifier,
 * registers the callback and an optional auto-open listener on it, and only then enqueues the task
 * through the DownloadQueue singleton. open, share and auto-open build URIs through
 * PluginUtils.getUriForFile and pick a MIME type from the extension, falling back to text/plain.
 */
package com.lt.plugin.fs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.liulishuo.okdownload.DownloadListener;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.UnifiedListenerManager;
import com.lt.plugin.CallbackUtils;
import com.lt.plugin.HostActivity;
import com.lt.plugin.Plugin;
import com.lt.plugin.PluginCallback;
import com.lt.plugin.PluginUtils;
import com.lt.plugin.fs.model.DownloadParams;
import com.lt.plugin.fs.model.OpenParams;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class Fs implements Plugin {

    /**
     * Decodes the Base64 in key a and appends it. When resolveFile returns null it has already
     * replied, so writeFile just returns.
     */
    public void appendBinary(JSONObject ps, HostActivity host, PluginCallback cb) {
        writeFile(resolveFile(host, ps, cb), ps.optString("a"), true, cb, true);
    }

    /**
     * Writes key a as text, appending to any existing content.
     */
    public void appendText(JSONObject ps, HostActivity host, PluginCallback cb) {
        writeFile(resolveFile(host, ps, cb), ps.optString("a"), false, cb, true);
    }

    /**
     * Copies only a regular file and never overwrites: an existing destination is an error.
     * Missing parent directories of the destination are created first.
     */
    public void copy(JSONObject ps, HostActivity host, PluginCallback cb) {
        File srcFile = resolveFile(host, ps, cb);
        if (srcFile == null) return;
        if (!srcFile.exists() || !srcFile.isFile()) {
            CallbackUtils.sendResult(1, "source file not exist", cb);
            return;
        }
        File dstFile = resolveFileByKey(host, ps, cb, "d");
        if (dstFile == null) return;
        if (dstFile.exists()) {
            CallbackUtils.sendResult(1, "destination file is exist", cb);
            return;
        }
        File dir = dstFile.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        String err = "";
        try (InputStream in = new FileInputStream(srcFile); OutputStream out = new FileOutputStream(dstFile)) {
            // Reads in 512 KiB chunks; read returns -1 at end of file, which ends the loop.
            byte[] buffer = new byte[1024 * 512];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            err = e.getMessage();
            e.printStackTrace();
        }
        CallbackUtils.sendResult(TextUtils.isEmpty(err) ? 0 : 1, err, cb);
    }

    /**
     * Reports success whenever the path resolves, whatever deleteFile does.
     */
    public void delete(JSONObject ps, HostActivity host, PluginCallback cb) {
        File file = resolveFile(host, ps, cb);
        if (file == null) return;
        PluginUtils.deleteFile(file, true);
        CallbackUtils.sendResult(0, "", cb);
    }

    /**
     * Synchronized so that two concurrent calls cannot each create a notifier. A null
     * DownloadParams returns without any reply.
     */
    public synchronized void download(JSONObject ps, HostActivity host, PluginCallback cb) {
        DownloadParams p = PluginUtils.fromJson(ps.toString(), DownloadParams.class);
        if (p == null) return;
        if (TextUtils.isEmpty(p.url)) {
            CallbackUtils.sendResult(1, "missing url", cb);
            return;
        }
        if (!URLUtil.isHttpUrl(p.url) && !URLUtil.isHttpsUrl(p.url)) {
            CallbackUtils.sendResult(1, "must be a http or https url", cb);
            return;
        }
        File file = resolvePath(host, p.path, cb);
        if (file == null) return;
        // An existing directory at the target path is refused; an existing file is left to the
        // task's settings.
        if (file.exists() && file.isDirectory()) {
            CallbackUtils.sendResult(1, "path is a directory and exist", cb);
            return;
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        // Uses one connection and no pre-allocation, and sends progress callbacks at most every
        // 800 ms on the UI thread. With force false, OkDownload may pass a task it already
        // completed instead of fetching it again.
        DownloadTask task = new DownloadTask.Builder(p.url, file)
                .setFilenameFromResponse(false).setPassIfAlreadyCompleted(!p.force).setConnectionCount(1)
                .setPreAllocateLength(false).setMinIntervalMillisCallbackProcess(800).setWifiRequired(false)
                .setAutoCallbackToUIThread(true).setPriority(0).setReadBufferSize(4096)
                .setFlushBufferSize(16384).setSyncBufferSize(1024 * 64).setSyncBufferIntervalMillis(2000)
                .build();
        // The first download creates the notifier and calls setup() before anything can reach it;
        // later downloads reuse it.
        if (notifier == null) {
            notifier = new DownloadNotifier(host);
            notifier.setup();
        }
        // Registered before enqueue, so the first progress event finds the callback.
        notifier.addCallback(task, cb);
        if (p.autoOpen) {
            // Opens with a null callback, so a failure to open after completion produces no reply.
            notifier.addListener(task, completed -> {
                if (completed)
                    openFile(host, p.path, null);
            });
        }
        // On TIRAMISU and later, the notification permission is requested first, and the task is
        // enqueued in the result callback whether or not it was granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            host.requestPermissions((grantedPermissions, isAllGranted) -> DownloadQueue.getInstance().enqueue(task, notifier), new String[]{"android.permission.POST_NOTIFICATIONS"});
        } else
            DownloadQueue.getInstance().enqueue(task, notifier);
    }

    /**
     * Code 0 when the path exists, as a file or a directory, and 1 when it does not; no message is
     * sent.
     */
    public void exist(JSONObject ps, HostActivity host, PluginCallback cb) {
        File file = resolveFile(host, ps, cb);
        if (file == null) return;
        CallbackUtils.sendResult(!file.exists() ? 1 : 0, null, cb);
    }

    public void list(JSONObject ps, HostActivity host, PluginCallback cb) {
        // Passing a null callback stops resolvePath from replying, so the JSON object with key msg
        // below is the only error reply.
        File parent = resolveFile(host, ps, null);
        try {
            if (parent == null) {
                JSONObject error = new JSONObject();
                error.put("msg", host.getString(Strings.plugin_fs_e_path));
                CallbackUtils.sendResult(1, error.toString(), cb);
                return;
            }
            List<String> paths = new ArrayList<>();
            // A missing path yields an empty list. listFiles returns null for a regular file, so
            // listing a file returns that file's own path.
            if (parent.exists()) {
                File[] files = parent.listFiles();
                if (files == null) {
                    String path = PluginUtils.fileToPath(host, parent);
                    if (!TextUtils.isEmpty(path)) {
                        paths.add(path);
                    }
                } else {
                    for (File child : files) {
                        // Children that fileToPath maps to an empty path are left out; the rest
                        // are sorted as strings.
                        String path = PluginUtils.fileToPath(host, child);
                        if (!TextUtils.isEmpty(path)) {
                            paths.add(path);
                        }
                    }
                }
                Collections.sort(paths);
            }
            CallbackUtils.sendList(paths, cb);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void md5(JSONObject ps, HostActivity host, PluginCallback cb) {
        digest(ps, host, cb, "MD5");
    }

    public void mkdir(JSONObject ps, HostActivity host, PluginCallback cb) {
        File file = resolveFile(host, ps, cb);
        if (file == null) return;
        // mkdirs returns false when the directory already exists, so an existing directory reports
        // 1, as does a failure to create it.
        CallbackUtils.sendResult(!file.mkdirs() ? 1 : 0, null, cb);
    }

    public void open(JSONObject ps, HostActivity host, PluginCallback cb) {
        // A null OpenParams returns without a reply.
        OpenParams p = PluginUtils.fromJson(ps.toString(), OpenParams.class);
        if (p == null) return;
        // openFile returns null after it has already sent an error, so nothing more is sent.
        String err = openFile(host, p.s, cb);
        if (err == null) return;
        // openFile returns an empty string on success, which gives code 0.
        CallbackUtils.sendResult(TextUtils.isEmpty(err) ? 0 : 1, err, cb);
    }

    public void readBinary(JSONObject ps, HostActivity host, PluginCallback cb) {
        File file = resolveFile(host, ps, cb);
        if (file == null) return;
        if (!file.exists() || !file.isFile()) {
            CallbackUtils.sendResult(1, "file not exist", cb);
            return;
        }
        String err = "";
        String data = "";
        try {
            // The buffer is sized to the file length and filled by one read. The result is encoded
            // with Base64 DEFAULT flags, which wrap lines.
            byte[] buffer = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            int n = in.read(buffer);
            in.close();
            data = Base64.encodeToString(buffer, 0, n, Base64.DEFAULT);
        } catch (Exception e) {
            err = e.getMessage();
            e.printStackTrace();
        }
        CallbackUtils.sendResult(TextUtils.isEmpty(err) ? 0 : 1, TextUtils.isEmpty(err) ? data : err, cb);
    }

    public void readText(JSONObject ps, HostActivity host, PluginCallback cb) {
        File file = resolveFile(host, ps, cb);
        if (file == null) return;
        if (!file.exists() || !file.isFile()) {
            CallbackUtils.sendResult(1, "file not exist", cb);
            return;
        }
        String err = "";
        StringBuilder content = new StringBuilder();
        try {
            FileReader in = new FileReader(file);
            BufferedReader reader = new BufferedReader(in);
            String line;
            // readLine strips each line terminator, and one \n is appended after every line.
            // Example: the bytes a\r\nb come back as a\nb\n.
            while ((line = reader.readLine()) != null) {
                content.append(line).append('\n');
            }
            reader.close();
        } catch (Exception e) {
            err = e.getMessage();
            e.printStackTrace();
        }
        CallbackUtils.sendResult(TextUtils.isEmpty(err) ? 0 : 1, TextUtils.isEmpty(err) ? content.toString() : err, cb);
    }

    public void sha1(JSONObject ps, HostActivity host, PluginCallback cb) {
        digest(ps, host, cb, "SHA-1");
    }

    public void sha256(JSONObject ps, HostActivity host, PluginCallback cb) {
        digest(ps, host, cb, "SHA-256");
    }

    /**
     * Sends the file as an ACTION_SEND stream through a chooser; code 0 only means the chooser
     * started.
     */
    public void share(JSONObject ps, HostActivity host, PluginCallback cb) {
        File file = resolveFile(host, ps, cb);
        if (file == null) return;
        if (!file.exists() || !file.isFile()) {
            CallbackUtils.sendResult(1, "file not exist", cb);
            return;
        }
        // mimeTypeOf may return null for an unknown extension or an empty string for none; isEmpty
        // covers both.
        String type = mimeTypeOf(file.toString());
        if (TextUtils.isEmpty(type)) type = "text/plain";
        Uri data = PluginUtils.getUriForFile(host, file);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_STREAM, data);
        sendIntent.setType(type);
        String err = "";
        try {
            host.startActivity(Intent.createChooser(sendIntent, host.getString(Strings.plugin_fs_share)));
        } catch (Exception e) {
            err = e.getMessage();
            e.printStackTrace();
        }
        CallbackUtils.sendResult(TextUtils.isEmpty(err) ? 0 : 1, err, cb);
    }

    /**
     * Replies "0" with code 0 for a missing path or a directory, and otherwise with the length in
     * bytes.
     */
    public void size(JSONObject ps, HostActivity host, PluginCallback cb) {
        File file = resolveFile(host, ps, cb);
        if (file == null) return;
        CallbackUtils.sendResult(0, file.exists() && file.isFile() ? String.valueOf(file.length()) : "0", cb);
    }

    public void toAbsolute(JSONObject ps, HostActivity host, PluginCallback cb) {
        File file = resolveFile(host, ps, cb);
        if (file == null) return;
        // Replies with the path string of the File that pathToFile built.
        CallbackUtils.sendResult(0, file.toString(), cb);
    }

    public void toUri(JSONObject ps, HostActivity host, PluginCallback cb) {
        File file = resolveFile(host, ps, cb);
        if (file == null) return;
        // Uri.fromFile gives a file-scheme URI, unlike the URIs that open and share build.
        CallbackUtils.sendResult(0, Uri.fromFile(file).toString(), cb);
    }

    /**
     * Extracts into directory d, creating it if missing; a regular file at d is refused.
     */
    public void unzip(JSONObject ps, HostActivity host, PluginCallback cb) {
        File srcFile = resolveFile(host, ps, cb);
        if (srcFile == null) return;
        if (!srcFile.exists() || !srcFile.isFile()) {
            CallbackUtils.sendResult(1, "zip file not exist", cb);
            return;
        }
        File dstFile = resolveFileByKey(host, ps, cb, "d");
        if (dstFile == null) return;
        if (dstFile.exists() && dstFile.isFile()) {
            CallbackUtils.sendResult(1, "destination file is exist", cb);
            return;
        }
        if (!dstFile.exists())
            dstFile.mkdirs();
        String err = "";
        try (ZipFile zipFile = new ZipFile(srcFile)) {
            Enumeration<? extends ZipEntry> zipEnumeration = zipFile.entries();
            ZipEntry zipEntry;
            byte[] readBuffer = new byte[1024 * 64];
            int readLen;
            // The canonical form resolves .. and symbolic links, so entry paths can be compared
            // with it by prefix.
            String dstPath = dstFile.getCanonicalPath();
            if (zipEnumeration != null) {
                while (zipEnumeration.hasMoreElements()) {
                    zipEntry = zipEnumeration.nextElement();
                    File entryFile = new File(dstFile, zipEntry.getName());
                    // entries must stay inside the destination directory
                    String entryPath = entryFile.getCanonicalPath();
                    // Example: with destination /x/out, the entry ../y resolves to /x/y and fails.
                    // A sibling path such as /x/output also fails, because the prefix includes the
                    // separator. The exception stops extraction and leaves entries already written
                    // in place.
                    if (!entryPath.equals(dstPath) && !entryPath.startsWith(dstPath + File.separator)) {
                        throw new IOException("invalid zip entry: " + zipEntry.getName());
                    }
                    if (zipEntry.isDirectory()) {
                        entryFile.mkdirs();
                    } else {
                        // Parents are created here too, since a file entry can come before its
                        // directory entry or have none at all.
                        File entryDir = entryFile.getParentFile();
                        if (entryDir != null && !entryDir.exists()) {
                            entryDir.mkdirs();
                        }
                        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(entryFile));
                                InputStream is = zipFile.getInputStream(zipEntry)) {
                            // The buffer is shared across entries; -1 ends each entry's copy.
                            while ((readLen = is.read(readBuffer, 0, readBuffer.length)) >= 0) {
                                os.write(readBuffer, 0, readLen);
                            }
                            os.flush();
                        }
                    }
                }
            }
        } catch (Exception e) {
            err = e.getMessage();
            e.printStackTrace();
        }
        CallbackUtils.sendResult(TextUtils.isEmpty(err) ? 0 : 1, err, cb);
    }

    public void writeBinary(JSONObject ps, HostActivity host, PluginCallback cb) {
        writeFile(resolveFile(host, ps, cb), ps.optString("a"), true, cb, false);
    }

    public void writeText(JSONObject ps, HostActivity host, PluginCallback cb) {
        writeFile(resolveFile(host, ps, cb), ps.optString("a"), false, cb, false);
    }

    /**
     * Shared by md5, sha1 and sha256. An empty file is rejected rather than hashed.
     */
    private void digest(JSONObject ps, HostActivity host, PluginCallback cb, String algorithm) {
        File file = resolveFile(host, ps, cb);
        if (file == null) return;
        if (!file.exists() || !file.isFile()) {
            CallbackUtils.sendResult(1, "file not exist", cb);
            return;
        }
        if (file.length() == 0) {
            CallbackUtils.sendResult(1, "file is empty", cb);
            return;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            FileInputStream in = new FileInputStream(file);
            byte[] buffer = new byte[1024 * 64];
            int length;
            while ((length = in.read(buffer)) > 0)
                digest.update(buffer, 0, length);
            in.close();
            byte[] bytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte aByte : bytes) {
                // Masking maps each byte to 0–255, and single digits get a leading zero. Example:
                // byte 0x0A becomes "a", padded to "0a". The result is lowercase hex: 32
                // characters for MD5, 40 for SHA-1 and 64 for SHA-256.
                String hex = Integer.toHexString(aByte & 0xFF);
                if (hex.length() < 2)
                    sb.append(0);
                sb.append(hex);
            }
            CallbackUtils.sendResult(0, sb.toString(), cb);
        } catch (Exception e) {
            e.printStackTrace();
            CallbackUtils.sendResult(1, e.getMessage(), cb);
        }
    }

    /**
     * The extension is taken from the path string and lowercased before lookup. Example:
     * report.PDF gives pdf and then application/pdf. Returns an empty string when there is no
     * extension and null for one the map does not know.
     */
    private String mimeTypeOf(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return !TextUtils.isEmpty(extension) ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()) : "";
    }

    /**
     * Returns null once it has sent an error, or when the path cannot be resolved and cb is null.
     * Otherwise it returns an empty string on success or the exception message on failure.
     */
    private String openFile(HostActivity host, String path, PluginCallback cb) {
        File file = resolvePath(host, path, cb);
        if (file == null) return null;
        if (!file.exists() || !file.isFile()) {
            CallbackUtils.sendResult(1, "file not exist", cb);
            return null;
        }
        String type = mimeTypeOf(file.toString());
        if (TextUtils.isEmpty(type)) type = "text/plain";
        Uri data = PluginUtils.getUriForFile(host, file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the viewer start in a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(data, type);
        String err = "";
        try {
            // The URI grant is inside the try, so a failure there is reported like a failed start.
            PluginUtils.grantUriPermissions(host, data, intent);
            host.startActivity(intent);
        } catch (Exception e) {
            err = e.getMessage();
            e.printStackTrace();
        }
        return err;
    }

    /**
     * Shared by the four write methods: append chooses between appending and truncating, and
     * isBinary between Base64 bytes and text. file is null only after resolveFile has already
     * replied.
     */
    private void writeFile(File file, String data, boolean isBinary, PluginCallback cb, boolean append) {
        if (file == null) return;

        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }

        String err = "";
        try {
            if (isBinary) {
                // Invalid Base64 raises IllegalArgumentException, which the catch below reports as
                // a failure.
                byte[] buffer = Base64.decode(data, Base64.DEFAULT);
                try (FileOutputStream out = new FileOutputStream(file, append)) {
                    out.write(buffer);
                    out.flush();
                }
            } else {
                // FileWriter uses the platform default charset, which is UTF-8 on Android.
                try (FileWriter out = new FileWriter(file, append)) {
                    out.write(data);
                    out.flush();
                }
            }
        } catch (Exception e) {
            err = e.getMessage();
            e.printStackTrace();
        }
        CallbackUtils.sendResult(TextUtils.isEmpty(err) ? 0 : 1, err, cb);
    }

    private File resolveFile(Context context, JSONObject ps, PluginCallback cb) {
        return resolveFileByKey(context, ps, cb, "s");
    }

    /**
     * optString returns an empty string for a missing key, and that string is passed on to
     * pathToFile as is.
     */
    private File resolveFileByKey(Context context, JSONObject ps, PluginCallback cb, String key) {
        String path = ps.optString(key);
        return resolvePath(context, path, cb);
    }

    /**
     * Sends the path error only when cb is non-null; callers return on null, so only one reply
     * goes out.
     */
    private File resolvePath(Context context, String path, PluginCallback cb) {
        File file = PluginUtils.pathToFile(context, path);
        if (file == null && cb != null) {
            CallbackUtils.sendResult(1, context.getString(Strings.plugin_fs_e_path), cb);
        }
        return file;
    }

    /**
     * Created on the first download and shared by all later ones for the lifetime of this Fs.
     */
    private DownloadNotifier notifier;

    /**
     * Holds one UnifiedListenerManager for all downloads. enqueueTaskWithUnifiedListener attaches
     * the listener to the task and enqueues it.
     */
    private static class DownloadQueue {
        private final UnifiedListenerManager dispatcher = new UnifiedListenerManager();

        void enqueue(DownloadTask task, DownloadListener listener) {
            dispatcher.enqueueTaskWithUnifiedListener(task, listener);
        }

        /**
         * Holder idiom: the JVM creates the instance once, on the first getInstance call.
         */
        private static class InstanceHolder {
            private static final DownloadQueue instance = new DownloadQueue();
        }

        static DownloadQueue getInstance() {
            return InstanceHolder.instance;
        }
    }
}
