// Stand-in for the host app's SDK (package com.lt.plugin, not served anywhere): the plug-in marker.
package com.lt.plugin;

public interface Plugin {
}
