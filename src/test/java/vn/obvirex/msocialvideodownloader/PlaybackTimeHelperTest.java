/*
 * Plain JUnit checks, without Robolectric, of PlaybackTimeHelper's conversion of milliseconds into
 * labels and between positions and percentages.
 */
package vn.obvirex.msocialvideodownloader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlaybackTimeHelperTest {
    private final PlaybackTimeHelper helper = new PlaybackTimeHelper();

    @Test
    public void formatsHoursOnlyWhenPresentAndPadsSeconds() {
        assertEquals("1:2:05", helper.formatDuration(3725000));
        assertEquals("1:05", helper.formatDuration(65000));
        assertEquals("0:00", helper.formatDuration(999));
    }

    @Test
    public void convertsBetweenPositionAndPercentInWholeSeconds() {
        assertEquals(25, helper.calculatePercent(30500, 120900));
        assertEquals(62000, helper.calculateScaledValue(50, 125000));
    }
}
