/*
 * Converts playback milliseconds to clock text, and converts between positions and seek-bar
 * percentages.
 */
package ixsano.com.ringtoneapp.utils;

public class Utilities {
    public String milliSecondsToTimer(long milliseconds) {
        return TimeUtils.formatDuration((int) milliseconds);
    }

    /** Percent of the song played; 0 while the length is unknown. */
    public int getProgressPercentage(long currentDuration, long totalDuration) {
        // Example: 50000 of 125000 ms gives 5000000 / 125000 = 40.
        return totalDuration > 0 ? (int) (currentDuration * 100 / totalDuration) : 0;
    }

    /** A seek bar percent back to milliseconds into the song. */
    public int progressToTimer(int progress, int totalDuration) {
        // Widening to long keeps progress times length from overflowing int; 40 percent of 125000
        // gives 50000.
        return (int) ((long) progress * totalDuration / 100);
    }
}
