package net.jalrono.api.models;

/**
 * An API call: its path name, an id the processor dispatches on, which host serves it, whether it
 * needs the token and how it is sent.
 */
public class Command {
    public enum Type {
        /**
         * Sent to the highest rated endpoint.
         */
        EXTERNAL,
        /**
         * Sent to the statistics host.
         */
        INTERNAL
    }

    public enum Accessibility {
        PUBLIC,
        /**
         * Sent with the token, so only while authorized.
         */
        PRIVATE
    }

    public enum Method {
        GET, POST
    }

    public final String name;
    public final int id;
    public final Type type;
    public final boolean isUrlParametrized;
    public final Accessibility accessibility;
    public final Method method;

    public Command(String name, int id, Type type, boolean isUrlParametrized, Accessibility accessibility, Method method) {
        this.name = name;
        this.id = id;
        this.type = type;
        this.isUrlParametrized = isUrlParametrized;
        this.accessibility = accessibility;
        this.method = method;
    }
}
