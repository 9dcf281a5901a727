package net.jalrono.connection.utils;

import java.util.LinkedList;

import net.jalrono.base.utils.EventBus;
import net.jalrono.connection.models.LogItem;

/**
 * The connection log that the log screen shows, oldest first. It keeps the last MAX_ITEMS lines;
 * each line added and each line dropped is posted as an event. Safe to call from any thread.
 */
public class ConnectionLog {
    private static final int MAX_ITEMS = 500;
    private static final LinkedList<LogItem> items = new LinkedList<>();

    public static void info(String message) {
        add(new LogItem(0, message));
    }

    public static void error(String tag, String message) {
        add(new LogItem(2, tag + ": " + message));
    }

    public static void error(String tag, String message, Throwable e) {
        add(new LogItem(2, tag + ": " + message + ": " + e));
    }

    /**
     * The whole log as text, one line each.
     */
    public static synchronized String getLog() {
        StringBuilder sb = new StringBuilder();
        for (LogItem item : items) {
            sb.append(item).append('\n');
        }
        return sb.toString();
    }

    /**
     * A copy, so the caller may keep it while lines are added.
     */
    public static synchronized LinkedList<LogItem> getLogItems() {
        return new LinkedList<>(items);
    }

    private static void add(LogItem item) {
        LogItem removed = null;
        synchronized (ConnectionLog.class) {
            items.add(item);
            if (items.size() > MAX_ITEMS) {
                removed = items.removeFirst();
            }
        }
        if (removed != null) {
            EventBus.post(new LogItemRemovedEvent(removed));
        }
        EventBus.post(new LogItemAddedEvent(item));
    }

    public static class LogItemAddedEvent {
        public final LogItem logItem;

        public LogItemAddedEvent(LogItem logItem) {
            this.logItem = logItem;
        }
    }

    public static class LogItemRemovedEvent {
        public final LogItem logItem;

        public LogItemRemovedEvent(LogItem logItem) {
            this.logItem = logItem;
        }
    }

    private ConnectionLog() {
    }
}
