package com.lt.plugin.fs;

/**
 * Resource ids for the fs plug-in's strings, kept under short names for its code and tests.
 */
public final class Strings {
    /**
     * The notification's title; its one argument is the file name.
     */
    public static final int plugin_fs_title = R.string.plugin_fs_title;
    /**
     * The message "m" of a download's final result.
     */
    public static final int plugin_fs_done = R.string.plugin_fs_done;
    public static final int plugin_fs_share = R.string.plugin_fs_share;
    /**
     * The error for an empty path.
     */
    public static final int plugin_fs_e_path = R.string.plugin_fs_e_path;
}
