/*
 * Exposes the launcher mipmap id that DownloadNotifier uses as its small icon.
 */
package com.lt.plugin.fs;

public final class Drawables {
    public static final int ic_launcher = R.mipmap.ic_launcher;
}
