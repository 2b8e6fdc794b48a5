// Stand-in for the host app's SDK (package com.lt.plugin, not served anywhere): hands a result to
// the callback; a null callback is passed over.
package com.lt.plugin;

import com.google.gson.Gson;

import java.util.List;

public final class CallbackUtils {

    public static void sendResult(int code, String msg, PluginCallback cb) {
        sendJsonResult(code, msg, cb, false);
    }

    public static void sendJsonResult(int code, String json, PluginCallback cb, boolean keep) {
        if (cb != null) {
            cb.callback(code, json, keep);
        }
    }

    public static void sendList(List<String> list, PluginCallback cb) {
        sendResult(0, new Gson().toJson(list), cb);
    }
}
