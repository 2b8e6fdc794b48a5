// Stand-in for the host app's SDK (package com.lt.plugin, not served anywhere).
package com.lt.plugin;

public interface ResultListener<T> {
    void onResult(T result);
}
