package net.jalrono.api;

/**
 * Marker for the listeners that JsonProcessor calls back; each command expects its own subtype.
 */
public interface ResponseListener {
}
