/*
 * Converts between millisecond playback times and percentages and formats a time as h:m:ss text,
 * always working in whole seconds.
 */
package vn.obvirex.msocialvideodownloader;

public class PlaybackTimeHelper {
    /**
     * Whole seconds before and after scaling: (50, 125000) gives 125 × 0.5 = 62.5, truncated to
     * 62, so 62000.
     */
    public int calculateScaledValue(int percentage, int totalDuration) {
        return ((int) ((totalDuration / 1000) * (percentage / 100.0d))) * 1000;
    }

    /**
     * Both values drop to whole seconds: (30500, 120900) gives 30 / 120 × 100 = 25. When total is
     * under 1000 the divisor is 0.0, giving Infinity or NaN before the cast to int.
     */
    public int calculatePercent(long current, long total) {
        return (int) ((double) (int) (current / 1000) / (int) (total / 1000) * 100.0d);
    }

    /**
     * Minutes are never zero-padded, and hours appear only when nonzero: 3725000 gives "1:2:05"
     * and 65000 gives "1:05".
     */
    public String formatDuration(long time) {
        String hourString;
        String minuteString;
        String secondString;
        int hours = (int) (time / 3600000);
        int minutes = ((int) (time % 3600000)) / 60000;
        int seconds = (int) (((time % 3600000) % 60000) / 1000);
        if (hours > 0) {
            hourString = hours + ":";
        } else {
            hourString = "";
        }
        minuteString = minutes + "";
        if (seconds < 10) {
            secondString = "0" + seconds;
        } else {
            secondString = seconds + "";
        }
        return hourString + minuteString + ":" + secondString;
    }
}
