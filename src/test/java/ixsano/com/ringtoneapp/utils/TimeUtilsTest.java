/*
 * 125999 ms gives 02:05, so leftover milliseconds are dropped; from one hour on, the hours lead,
 * padded with a space.
 */
package ixsano.com.ringtoneapp.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeUtilsTest {
    @Test
    public void formatsMinutesWithZerosAndHoursWithASpace() {
        assertEquals("02:05", TimeUtils.formatDuration(125999));
        assertEquals(" 1:02:05", TimeUtils.formatDuration(3725000));
    }
}
