// Stand-in for the host app's SDK (package com.lt.plugin, not served anywhere): where a plug-in's
// results go; keep is true while more results follow on the same call.
package com.lt.plugin;

public interface PluginCallback {
    void callback(int code, String result, boolean keep);
}
