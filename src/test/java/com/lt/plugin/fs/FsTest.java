package com.lt.plugin.fs;

import static org.junit.Assert.assertEquals;

import com.lt.plugin.HostActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FsTest {

    private final HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
    private final Fs fs = new Fs();
    private final List<String> results = new ArrayList<>();

    private String call(String method, String json) throws Exception {
        results.clear();
        Fs.class.getMethod(method, JSONObject.class, HostActivity.class, com.lt.plugin.PluginCallback.class)
                .invoke(fs, new JSONObject(json), host, (com.lt.plugin.PluginCallback) (code, result, keep) -> results.add(code + " " + result));
        return String.join("|", results);
    }

    @Test
    public void writeTextThenReadItBack() throws Exception {
        assertEquals("0 ", call("writeText", "{\"s\":\"dir/a.txt\",\"a\":\"one\"}"));
        assertEquals("0 ", call("appendText", "{\"s\":\"dir/a.txt\",\"a\":\"\\ntwo\"}"));
        assertEquals("0 one\ntwo\n", call("readText", "{\"s\":\"dir/a.txt\"}"));
    }
}
