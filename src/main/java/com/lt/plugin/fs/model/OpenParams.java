/*
 * One public field, s, the same key the open calls send.
 */
package com.lt.plugin.fs.model;

public class OpenParams {
    public String s;
}
