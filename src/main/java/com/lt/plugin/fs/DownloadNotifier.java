package com.lt.plugin.fs;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.k_2;

import com.liulishuo.okdownload.g_2;
import com.liulishuo.okdownload.j.d.a;
import com.liulishuo.okdownload.j.j.b;
import com.lt.plugin.CallbackUtils;
import com.lt.plugin.PluginCallback;
import com.lt.plugin.PluginUtils;
import com.lt.plugin.ResultListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Download listener that mirrors task progress into a notification and forwards progress and the
 * final result to the callbacks registered per task id.
 */
public class DownloadNotifier extends b {

    private final Context context;
    private NotificationManager notificationManager;
    private k_2.c builder;
    private k_2.a action;
    private int totalLength;
    private final Map<String, Object> resultMap;
    private final Map<Integer, PluginCallback> pendingCallbacks;
    private final Map<Integer, ResultListener<Boolean>> pendingListeners;

    public DownloadNotifier(Context context) {
        // The application context is kept so the notifier, which outlives a single call, does not
        // hold the activity.
        this.context = context.getApplicationContext();
        resultMap = new HashMap<>(3);
        pendingCallbacks = new HashMap<>(3);
        pendingListeners = new HashMap<>(3);
    }

    public void addListener(com.liulishuo.okdownload.c task, ResultListener<Boolean> listener) {
        // Keyed by the task id, the same key used when posting the notification.
        pendingListeners.put(task.ʼ(), listener);
    }

    public void addCallback(com.liulishuo.okdownload.c task, PluginCallback listener) {
        pendingCallbacks.put(task.ʼ(), listener);
    }

    public void setup() {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_MIN keeps download notifications silent and collapsed.
            NotificationChannel channel = new NotificationChannel("download", "download", NotificationManager.IMPORTANCE_MIN);
            notificationManager.createNotificationChannel(channel);
        }
        builder = new k_2.c(context, "download");
        builder.ʻ(4);
        builder.ʼ(true);
        builder.ʽ(true);
        builder.ʼ(-2);
        builder.ʼ(context.getString(Strings.plugin_fs_title, ""));
        builder.ʻ(" ");
        builder.ʽ(Drawables.ic_launcher);
        builder.ʻ(PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        // Action is never assigned in this class, so this branch is skipped unless it is set
        // elsewhere.
        if (action != null) {
            builder.ʻ(action);
        }
    }

    @Override
    public void ʼ(com.liulishuo.okdownload.c task, int blockIndex, Map<String, List<String>> requestHeaderFields) {
        builder.ʽ("connectStart");
        builder.ʻ("The connect of " + blockIndex + " block for this task is " + "connecting");
        builder.ʻ(0, 0, true);
        notificationManager.notify(task.ʼ(), builder.ʻ());
    }

    @Override
    public void ʻ(com.liulishuo.okdownload.c task) {
        builder.ʽ("taskStart");
        builder.ʼ(context.getString(Strings.plugin_fs_title, task.ʻ()));
        builder.ʼ(true);
        builder.ʻ(false);
        builder.ʻ("The task is started");
        builder.ʻ(0, 0, true);
        notificationManager.notify(task.ʼ(), builder.ʻ());
    }

    @Override
    public void ʻ(com.liulishuo.okdownload.c task, int blockIndex, int responseCode, Map<String, List<String>> responseHeaderFields) {
        builder.ʽ("connectStart");
        builder.ʻ("The connect of " + blockIndex + " block for this task is " + "connected");
        builder.ʻ(0, 0, true);
        notificationManager.notify(task.ʼ(), builder.ʻ());
    }

    @Override
    public void ʻ(com.liulishuo.okdownload.c task, com.liulishuo.okdownload.core.breakpoint.c info, boolean fromBreakpoint,
            com.liulishuo.okdownload.j.j.c.b.b_2 model) {
        Log.d("NotificationActivity", "infoReady " + info + " " + fromBreakpoint);
        if (fromBreakpoint) {
            builder.ʽ("fromBreakpoint");
        } else {
            builder.ʽ("fromBeginning");
        }
        builder.ʻ("FromBreakpoint[" + fromBreakpoint + "]");
        // The casts to int overflow for downloads larger than 2 GB.
        builder.ʻ((int) info.ˉ(), (int) info.ˊ(), true);
        notificationManager.notify(task.ʼ(), builder.ʻ());
        // Stored in a single field, so concurrent downloads overwrite each other's total.
        totalLength = (int) info.ˉ();
    }

    @Override
    public void ʻ(com.liulishuo.okdownload.c task, int blockIndex, long currentOffset, g_2 block) {}

    @Override
    public synchronized void ʻ(com.liulishuo.okdownload.c task, long currentOffset, g_2 block) {
        builder.ʻ(block.ˆ());
        builder.ʻ(totalLength, (int) currentOffset, false);
        notificationManager.notify(task.ʼ(), builder.ʻ());

        // The shared map is reused. The method is synchronized, so progress and end events do not
        // interleave while it is being built.
        resultMap.clear();
        resultMap.put("a", 0);
        resultMap.put("t", totalLength);
        resultMap.put("d", currentOffset);
        // The final true appears to keep the callback alive for further progress events.
        CallbackUtils.sendJsonResult(0, PluginUtils.toJson(resultMap), pendingCallbacks.get(task.ʼ()), true);
    }

    @Override
    public void ʻ(com.liulishuo.okdownload.c task, int blockIndex, com.liulishuo.okdownload.core.breakpoint.a info, g_2 blockSpeed) {}

    @Override
    public synchronized void ʻ(com.liulishuo.okdownload.c task, a cause, Exception realCause, g_2 block) {
        builder.ʼ(false);
        builder.ʼ(context.getString(Strings.plugin_fs_title, task.ʻ()));
        builder.ʻ(true);
        builder.ʽ("taskEnd " + cause);

        String msg;
        resultMap.clear();
        // Result code "a": 0 while in progress, 1 when completed, 2 when canceled or failed.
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
        builder.ʻ(msg);
        if (a.COMPLETED == cause) {
            builder.ʻ(1, 1, false);
        }
        final com.liulishuo.okdownload.c fTask = task;
        final a fCause = cause;
        // The listener and the final notification run after 100 ms on the main thread, after the
        // final callback below has been sent. Auto-open therefore follows the completion result.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ResultListener<Boolean> listener = pendingListeners.get(fTask.ʼ());
                if (listener != null) {
                    pendingListeners.remove(fTask.ʼ());
                    listener.onResult(fCause == a.COMPLETED);
                }
                notificationManager.notify(fTask.ʼ(), builder.ʻ());
            }
        }, 100);
        PluginCallback listener = pendingCallbacks.get(task.ʼ());
        if (listener != null) {
            // Removed before sending, so a repeated end event cannot reach the callback twice.
            pendingCallbacks.remove(task.ʼ());
            CallbackUtils.sendJsonResult(0, PluginUtils.toJson(resultMap), listener, true);
        }
    }
}
