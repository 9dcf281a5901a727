/*
 * An immutable name and value; toString joins them with no encoding, so a and b give a=b.
 */
package net.jalrono.api.models;

public class NameValuePair {
    public final String name;
    public final String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
