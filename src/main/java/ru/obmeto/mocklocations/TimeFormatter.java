package ru.obmeto.mocklocations;

import android.content.Context;

public class TimeFormatter {
    private Context context;

    public TimeFormatter(Context context) {
        this.context = context;
    }

    /**
     * Seconds are shown only when days, hours and minutes are all 0. For example, 3,725,000 ms
     * gives 1 hour 2 minutes and drops the 5 seconds. Days are not capped.
     */
    public String formatDuration(long milliseconds) {
        long seconds = milliseconds / 1000 % 60;
        long minutes = milliseconds / 60000 % 60;
        long hours = milliseconds / (60 * 60000) % 24;
        long days = milliseconds / (60 * 60000) / 24;
        String readableTime = "";
        if (days != 0) {
            readableTime += days + " " + context.getResources().getString(R.string.d) + " ";
        }
        if (hours != 0) {
            readableTime += hours + " " + context.getResources().getString(R.string.hr) + " ";
        }
        if (minutes != 0) {
            readableTime += minutes + " " + context.getResources().getString(R.string.min);
        }
        // Under a minute, the string starts with a space, and 0 ms still yields a "0" seconds
        // entry.
        if (days == 0 & hours == 0 & minutes == 0) {
            readableTime += " " + seconds + " " + context.getResources().getString(R.string.sec);
        }
        return readableTime;
    }

    /**
     * Like formatDuration, but always appends seconds, so 3,725,000 ms gives 1 hour 2 minutes 5
     * seconds.
     */
    public String formatDurationFull(long milliseconds) {
        long seconds = milliseconds / 1000 % 60;
        long minutes = milliseconds / 60000 % 60;
        long hours = milliseconds / (60 * 60000) % 24;
        long days = milliseconds / (60 * 60000) / 24;
        String readableTime = "";
        if (days != 0) {
            readableTime += days + " " + context.getResources().getString(R.string.d) + " ";
        }
        if (hours != 0) {
            readableTime += hours + " " + context.getResources().getString(R.string.hr) + " ";
        }
        if (minutes != 0) {
            readableTime += minutes + " " + context.getResources().getString(R.string.min);
        }
        readableTime += " " + seconds + " " + context.getResources().getString(R.string.sec);
        return readableTime;
    }
}
