/*
 * Checks DateUtil's fixed date formats on one local date, and how it tells today and yesterday
 * apart.
 */
package com.syrarel.tskapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class DateUtilTest {

    @Test
    public void formatsDates() {
        // Calendar months count from zero, so MARCH gives month 03; the date is built and
        // formatted in the default time zone.
        Date date = new GregorianCalendar(2015, Calendar.MARCH, 4, 5, 6, 7).getTime();
        assertEquals("2015-03-04", DateUtil.toDateString(date));
        assertEquals("2015-03-04", DateUtil.courseExpiredDate(date));
        assertEquals("2015-03-04 05:06", DateUtil.toDateTimeString(date));
        assertEquals("2015-03-04 05:06:07", DateUtil.toLongDateString(date));
        assertEquals("03-04 05:06", DateUtil.chatFormDate(date));
    }

    @Test
    public void tellsYesterdayAndToday() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 9);
        c.set(Calendar.MINUTE, 8);
        // A time of today shows only hour and minute, while the older date above also showed month
        // and day.
        assertEquals("09:08", DateUtil.chatFormDate(c.getTime()));
        assertFalse(DateUtil.isPreDay(DateUtil.toDateString(c.getTime())));
        c.add(Calendar.DAY_OF_MONTH, -1);
        assertTrue(DateUtil.isPreDay(DateUtil.toDateString(c.getTime())));
    }
}
