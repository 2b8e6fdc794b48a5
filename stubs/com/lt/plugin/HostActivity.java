// Stand-in for the host app's SDK (package com.lt.plugin, not served anywhere): the host's
// activity, as the plug-in sees it.
package com.lt.plugin;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class HostActivity extends Activity {

    public interface PermissionListener {
        void onResult(List<String> grantedPermissions, boolean isAllGranted);
    }

    /** Calls the listener at once with the permissions already granted; no dialog is shown. */
    public void requestPermissions(PermissionListener listener, String[] permissions) {
        List<String> granted = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            }
        }
        listener.onResult(granted, granted.size() == permissions.length);
    }
}
