package com.syrarel.tskapp.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EscapeUtilTest {

    @Test
    public void undoesJavaScriptEscape() {
        // escape("中文 a+b%") in JavaScript
        assertEquals("中文 a+b%", EscapeUtil.unescape("%u4E2D%u6587%20a+b%25"));
        // a "%" without hex digits is kept
        assertEquals("100% %u12 %", EscapeUtil.unescape("100% %u12 %"));
    }
}
