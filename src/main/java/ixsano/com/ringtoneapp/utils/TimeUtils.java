/*
 * Formats a millisecond duration as minutes:seconds, adding an hours field once it reaches an
 * hour.
 */
package ixsano.com.ringtoneapp.utils;

import android.annotation.SuppressLint;

public class TimeUtils {
    @SuppressLint("DefaultLocale")
    public static String formatDuration(int duration) {
        int seconds = duration / 1000;
        int minutes = seconds / 60;
        int hours = minutes / 60;
        int min = minutes % 60;
        int sec = seconds % 60;
        String time;
        if (hours != 0) {
            // Example: 3725000 ms gives 1 h, 2 min, 5 s, formatted " 1:02:05"; %2d pads
            // single-digit hours with a space.
            time = String.format("%2d:%02d:%02d", hours, min, sec);
        } else {
            time = String.format("%02d:%02d", min, sec);
        }
        return time;
    }
}
