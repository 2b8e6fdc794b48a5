package com.lt.plugin.fs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonParser;
import com.liulishuo.okdownload.OkDownloadProvider;
import com.lt.plugin.HostActivity;
import com.lt.plugin.PluginCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: plays the host app's part. Run with {@code mvn -B -q test -Dtest=FsExample -Dcalls=FILE},
 * where FILE holds one call a line, {@code methodName {json}}. Each call goes to the public method
 * of that name on one Fs, and each result is printed as "method code result"; at the end, the
 * notifications posted and the activities started.
 */
@RunWith(RobolectricTestRunner.class)
public class FsExample {

    /**
     * Downloads not yet over. The looper is pumped until this falls to 0 or the deadline passes.
     */
    private int downloadsRunning;

    @Test
    public void run() throws Exception {
        // What Android and the host do first: OkDownload's provider, the host's activity, one Fs.
        Robolectric.setupContentProvider(OkDownloadProvider.class);
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        Fs fs = new Fs();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty()) continue;
            // The limit of 2 keeps spaces inside the JSON argument. A bare name gets "{}".
            String[] parts = line.split(" ", 2);
            String name = parts[0];
            boolean download = name.equals("download");
            // Counted before the call, so an answer sent during the call cannot take the count
            // below 0.
            if (download) downloadsRunning++;
            PluginCallback cb = (code, result, keep) -> {
                System.out.println(name + " " + code + " " + result);
                // Progress results carry "a":0, and a failure code or any other "a" ends the
                // download. The code is checked first, so a failure message is never parsed as
                // JSON.
                if (download && (code != 0 || JsonParser.parseString(result).getAsJsonObject().get("a").getAsInt() != 0)) downloadsRunning--;
            };
            // A name without a public (JSONObject, HostActivity, PluginCallback) method throws and
            // stops the whole run.
            Fs.class.getMethod(name, JSONObject.class, HostActivity.class, PluginCallback.class)
                    .invoke(fs, new JSONObject(parts.length > 1 ? parts[1] : "{}"), host, cb);
        }
        // OkDownload posts its callbacks to the main looper, which Robolectric holds paused.
        long deadline = System.currentTimeMillis() + 60_000;
        while (downloadsRunning > 0 && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        // DownloadNotifier's last notification and auto-open come 100 ms after the end.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));

        NotificationManager manager = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " | progress " + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        }
        // Robolectric hands the started activities back newest first.
        List<Intent> started = new ArrayList<>();
        // Inserting each at the front puts them back in start order.
        for (Intent intent; (intent = shadowOf(host).getNextStartedActivity()) != null; ) started.add(0, intent);
        for (Intent intent : started) {
            // Set only on a chooser, where it is the wrapped intent.
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("activity: " + describe(intent) + (inner != null ? " around " + describe(inner) : ""));
        }
    }

    private static String describe(Intent intent) {
        return intent.getAction() + " type=" + intent.getType() + " data="
                + (intent.getData() != null ? intent.getData() : intent.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
