package net.jalrono.connection.models;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One line of the connection log. Level 0 is information and 2 an error.
 */
public class LogItem {
    public final int level;
    public final long time;
    public final String message;

    public LogItem(int level, String message) {
        this.level = level;
        this.time = System.currentTimeMillis();
        this.message = message;
    }

    /**
     * The line as shown and copied: "HH:mm:ss message".
     */
    @Override
    public String toString() {
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(time)) + " " + message;
    }
}
