// Stand-in for the host app's SDK (package com.lt.plugin, not served anywhere): JSON, paths under
// the app's files directory, and content URIs from the FileProvider of the manifest.
package com.lt.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.util.Map;

public final class PluginUtils {

    private static final Gson GSON = new Gson();

    /** Null when the JSON does not fit the class. */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static String toJson(Map<String, Object> map) {
        return GSON.toJson(map);
    }

    /** Null for an empty path; an absolute path as given; any other relative to the files directory. */
    public static File pathToFile(Context context, String path) {
        if (TextUtils.isEmpty(path)) return null;
        File file = new File(path);
        return file.isAbsolute() ? file : new File(context.getFilesDir(), path);
    }

    /** The inverse of pathToFile. */
    public static String fileToPath(Context context, File file) {
        String root = context.getFilesDir() + File.separator;
        String path = file.toString();
        return path.startsWith(root) ? path.substring(root.length()) : path;
    }

    public static void deleteFile(File file, boolean recursive) {
        File[] children = recursive ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteFile(child, true);
            }
        }
        file.delete();
    }

    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public static void grantUriPermissions(Context context, Uri uri, Intent intent) {
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            context.grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }
}
