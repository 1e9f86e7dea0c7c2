/*
 * Checks TimeUtil's text form of a study time and its hour and minute parts.
 */
package com.syrarel.tskapp.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeUtilTest {

    @Test
    public void studyTimeIsShownAsHoursMinutesSeconds() {
        // 3723000 ms is 3723 s, that is 1 h 2 min 3 s.
        assertEquals("01:02:03", TimeUtil.longTimeToString(3723000));
        assertEquals("100:00:00", TimeUtil.longTimeToString(100L * 3600 * 1000));
        assertEquals("01:02:03", TimeUtil.timeToString(3723));
        // The minute part is what is left after whole hours: 2, not 62.
        assertEquals(2, TimeUtil.getStudyTimeMinutes(3723000));
        assertEquals(1, TimeUtil.getStudyTimeHour(3723000));
    }
}
