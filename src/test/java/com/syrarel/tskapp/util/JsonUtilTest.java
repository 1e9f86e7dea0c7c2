/*
 * Checks JsonUtil's lenient reads: defaults for absent or null keys, and dates in each of three
 * forms.
 */
package com.syrarel.tskapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;

import org.json.JSONObject;
import org.junit.Test;

public class JsonUtilTest {

    @Test
    public void missingOrNullValuesGiveDefaults() throws Exception {
        // The numbers arrive as JSON strings, so getInt and getFloat must parse text; s holds JSON
        // null rather than being absent.
        JSONObject o = new JSONObject("{\"s\":null,\"n\":\"12\",\"p\":\"3.5\",\"d\":\"x\"}");
        assertEquals("", JsonUtil.getString(o, "s"));
        assertEquals("", JsonUtil.getString(o, "none"));
        assertEquals(12, JsonUtil.getInt(o, "n"));
        assertEquals(0, JsonUtil.getInt(o, "none"));
        assertEquals(0f, JsonUtil.getFloat(o, "none"), 0f);
        assertEquals(3.5f, JsonUtil.getFloat(o, "p"), 0f);
        // A key that holds JSON null does not count as existing.
        assertFalse(JsonUtil.exists(o, "s"));
        assertNull(JsonUtil.getDate(o, "none"));
        // Text in neither date form gives null rather than an exception.
        assertNull(JsonUtil.getDate(o, "d"));
    }

    @Test
    public void datesAreReadInEachAcceptedForm() throws Exception {
        JSONObject o = new JSONObject("{\"a\":\"2015-03-04 05:06:07\",\"b\":\"2015-03-04\",\"c\":1425416767000}");
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2015-03-04 05:06:07"), JsonUtil.getDate(o, "a"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2015-03-04"), JsonUtil.getDate(o, "b"));
        // A number is taken as epoch milliseconds without change.
        assertEquals(1425416767000L, JsonUtil.getDate(o, "c").getTime());
    }
}
