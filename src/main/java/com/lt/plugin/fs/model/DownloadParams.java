/*
 * Public fields with the same names as download's JSON keys, such as url, path and autoOpen.
 */
package com.lt.plugin.fs.model;

public class DownloadParams {
    public String url;
    public String path;
    public boolean force;
    public boolean autoOpen;
}
