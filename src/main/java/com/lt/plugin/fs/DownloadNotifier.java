/*
 * Shows one Android notification per download task and reports progress and end results back to
 * plugin callbacks, acting as an OkDownload listener. setup() must run before any listener event,
 * since it creates the notification manager, the channel and the single builder that every event
 * method edits and posts under the task id. infoReady stores each task's total length. progress
 * reads that length to draw the bar and sends a JSON map with keys a, t and d. taskEnd drops the
 * length, sends a final map with keys a and m, and removes the task's callback. Callbacks and
 * listeners are looked up by task id, so they must be registered before the task is enqueued.
 */
package com.lt.plugin.fs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.breakpoint.BlockInfo;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed;
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;
import com.lt.plugin.CallbackUtils;
import com.lt.plugin.PluginCallback;
import com.lt.plugin.PluginUtils;
import com.lt.plugin.ResultListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance serves many tasks. The maps are keyed by task id, but the builder and resultMap are
 * shared and rebuilt on each event.
 */
public class DownloadNotifier extends DownloadListener4WithSpeed {

    private final Context context;
    /**
     * Both stay null until setup() runs, and every event method dereferences them.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;
    private NotificationCompat.Action action;
    /**
     * Total byte length per task id. infoReady writes it, progress reads it and taskEnd removes
     * it.
     */
    private final Map<Integer, Long> totalLengths;
    /**
     * Reused for every JSON reply and cleared before each use, so a progress map never carries a
     * leftover m key from an earlier end result.
     */
    private final Map<String, Object> resultMap;
    /**
     * Per-task callback that receives every progress map and then, once, the end map, after which
     * it is removed.
     */
    private final Map<Integer, PluginCallback> pendingCallbacks;
    /**
     * One-shot per-task listener, told true only for a COMPLETED end and then removed.
     */
    private final Map<Integer, ResultListener<Boolean>> pendingListeners;

    public DownloadNotifier(Context context) {
        // Keeps the application context rather than the passed one, since the notifier outlives a
        // single call.
        this.context = context.getApplicationContext();
        resultMap = new HashMap<>(3);
        pendingCallbacks = new HashMap<>(3);
        pendingListeners = new HashMap<>(3);
        totalLengths = new HashMap<>(3);
    }

    /**
     * Replaces any listener already stored for the same task id.
     */
    public void addListener(DownloadTask task, ResultListener<Boolean> listener) {
        pendingListeners.put(task.getId(), listener);
    }

    /**
     * A second call for the same task id replaces the first callback.
     */
    public void addCallback(DownloadTask task, PluginCallback callback) {
        pendingCallbacks.put(task.getId(), callback);
    }

    /**
     * Must run once before any event arrives. On API level O and later the builder's channel id
     * "download" must match an existing channel, so the channel is created first, with minimum
     * importance.
     */
    public void setup() {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("download", "download", NotificationManager.IMPORTANCE_MIN);
            notificationManager.createNotificationChannel(channel);
        }
        builder = new NotificationCompat.Builder(context, "download");
        builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
        builder.setOngoing(true);
        // With alert-once set, the many notify calls for one id sound or vibrate at most once.
        builder.setOnlyAlertOnce(true);
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        builder.setContentTitle(context.getString(Strings.plugin_fs_title, ""));
        builder.setContentText(" ");
        builder.setSmallIcon(Drawables.ic_launcher);
        // The content intent wraps an empty Intent with FLAG_IMMUTABLE.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        if (action != null) {
            builder.addAction(action);
        }
    }

    @Override
    public void connectStart(DownloadTask task, int blockIndex, Map<String, List<String>> requestHeaderFields) {
        builder.setTicker("connectStart");
        builder.setContentText("The connect of " + blockIndex + " block for this task is connecting");
        // A max of 0 with indeterminate true shows an animated bar while no length is known.
        builder.setProgress(0, 0, true);
        notificationManager.notify(task.getId(), builder.build());
    }

    @Override
    public void taskStart(DownloadTask task) {
        builder.setTicker("taskStart");
        // The title now includes the task's file name; setup() filled the same format with an
        // empty string.
        builder.setContentTitle(context.getString(Strings.plugin_fs_title, task.getFilename()));
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setContentText("The task is started");
        builder.setProgress(0, 0, true);
        notificationManager.notify(task.getId(), builder.build());
    }

    @Override
    public void connectEnd(DownloadTask task, int blockIndex, int responseCode, Map<String, List<String>> responseHeaderFields) {
        builder.setTicker("connectStart");
        builder.setContentText("The connect of " + blockIndex + " block for this task is connected");
        builder.setProgress(0, 0, true);
        notificationManager.notify(task.getId(), builder.build());
    }

    @Override
    public void infoReady(DownloadTask task, BreakpointInfo info, boolean fromBreakpoint,
            Listener4SpeedAssistExtend.Listener4SpeedModel model) {
        Log.d("NotificationActivity", "infoReady " + info + " " + fromBreakpoint);
        if (fromBreakpoint) {
            builder.setTicker("fromBreakpoint");
        } else {
            builder.setTicker("fromBeginning");
        }
        builder.setContentText("FromBreakpoint[" + fromBreakpoint + "]");
        // Indeterminate stays true here, so these numbers are not drawn as a bar until progress
        // switches to determinate.
        builder.setProgress((int) info.getTotalLength(), (int) info.getTotalOffset(), true);
        notificationManager.notify(task.getId(), builder.build());
        // Stored per task id, so concurrent downloads keep their own totals.
        totalLengths.put(task.getId(), info.getTotalLength());
    }

    @Override
    public void progressBlock(DownloadTask task, int blockIndex, long currentOffset, SpeedCalculator blockSpeed) {}

    @Override
    public synchronized void progress(DownloadTask task, long currentOffset, SpeedCalculator taskSpeed) {
        // Falls back to 0 when infoReady has not run for this id, which gives an empty determinate
        // bar. Example: total 1000 and offset 250 draw a quarter-full bar and send {a:0, t:1000,
        // d:250}.
        long totalLength = totalLengths.getOrDefault(task.getId(), 0L);
        builder.setContentTitle(context.getString(Strings.plugin_fs_title, task.getFilename()));
        // speed() is OkDownload's formatted speed text for the whole task.
        builder.setContentText(taskSpeed.speed());
        builder.setProgress((int) totalLength, (int) currentOffset, false);
        notificationManager.notify(task.getId(), builder.build());

        resultMap.clear();
        resultMap.put("a", 0);
        resultMap.put("t", totalLength);
        resultMap.put("d", currentOffset);
        // Sent on every progress event; the callback stays registered until taskEnd removes it.
        CallbackUtils.sendJsonResult(0, PluginUtils.toJson(resultMap), pendingCallbacks.get(task.getId()), true);
    }

    @Override
    public void blockEnd(DownloadTask task, int blockIndex, BlockInfo info, SpeedCalculator blockSpeed) {}

    @Override
    public synchronized void taskEnd(DownloadTask task, EndCause cause, Exception realCause, SpeedCalculator taskSpeed) {
        // Ongoing is turned off and auto-cancel on, so the finished notification can be dismissed.
        builder.setOngoing(false);
        builder.setContentTitle(context.getString(Strings.plugin_fs_title, task.getFilename()));
        builder.setAutoCancel(true);
        builder.setTicker("taskEnd " + cause);

        String msg;
        resultMap.clear();
        // The value a is 1 only for COMPLETED; CANCELED and every other cause give 2 and differ
        // only in m. Example: a failure whose exception message is "timeout" gives an m made of
        // the cause name, a colon and "timeout". With no exception, a fixed fallback text follows
        // the colon.
        switch (cause) {
            case COMPLETED:
                resultMap.put("a", 1);
                msg = context.getString(Strings.plugin_fs_done);
                break;
            case CANCELED:
                resultMap.put("a", 2);
                msg = "已取消";
                break;
            default:
                resultMap.put("a", 2);
                msg = cause + ":" + (realCause != null ? realCause.getLocalizedMessage() : "未知错误");
                break;
        }
        resultMap.put("m", msg);
        builder.setContentText(msg);
        // Only a completed task forces a full bar (1 of 1); other ends keep whatever progress the
        // builder last held.
        if (EndCause.COMPLETED == cause) {
            builder.setProgress(1, 1, false);
        }
        // Built now, so another task's later use of the shared builder does not reach it.
        final Notification notification = builder.build();
        // Removed as soon as the task ends, before the delayed work runs.
        totalLengths.remove(task.getId());
        // After 100 ms, this runs on the main thread: first the one-shot listener, then the
        // posting of the prebuilt final notification. The callback below is answered at once,
        // before this runnable runs.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ResultListener<Boolean> listener = pendingListeners.get(task.getId());
                if (listener != null) {
                    pendingListeners.remove(task.getId());
                    listener.onResult(cause == EndCause.COMPLETED);
                }
                notificationManager.notify(task.getId(), notification);
            }
        }, 100);
        // Removing the callback makes the end map its last reply.
        PluginCallback callback = pendingCallbacks.get(task.getId());
        if (callback != null) {
            pendingCallbacks.remove(task.getId());
            CallbackUtils.sendJsonResult(0, PluginUtils.toJson(resultMap), callback, true);
        }
    }
}
