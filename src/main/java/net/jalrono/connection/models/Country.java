package net.jalrono.connection.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.jalrono.free.R;

/**
 * A country of the list with its servers. Only AVAILABLE countries can be connected to; AUTO stands
 * for "the best available country" and is not one itself.
 */
public class Country {
    public enum Type {
        AUTO, AVAILABLE, UNAVAILABLE
    }

    public static final Country AUTO = new Country("AUTO", Type.AUTO, Integer.MAX_VALUE, new ArrayList<Server>());

    public final String code;
    public final Type type;
    public final int priority;
    public final List<Server> servers;
    private Server selectedServer = Server.AUTO;

    /**
     * A country with no servers is UNAVAILABLE.
     */
    public Country(String code, boolean p2p, int priority, List<Server> servers) {
        this(code, servers.isEmpty() ? Type.UNAVAILABLE : Type.AVAILABLE, priority, servers);
    }

    private Country(String code, Type type, int priority, List<Server> servers) {
        this.code = code;
        this.type = type;
        this.priority = priority;
        this.servers = servers;
    }

    public Server getSelectedServer() {
        return selectedServer;
    }

    public void setSelectServer(Server server) {
        selectedServer = server;
    }

    /**
     * Lowest priority value wins; on a tie the earlier server stays. Null when there are none.
     */
    public Server getBestServer() {
        Server bestServer = null;
        for (Server server : servers) {
            if (bestServer == null || server.priority < bestServer.priority) {
                bestServer = server;
            }
        }
        return bestServer;
    }

    /**
     * The flag from the assets (flags/xx.png by lower-case code), or null when there is none.
     */
    public Bitmap getFlag(Context context) {
        try {
            InputStream in = context.getAssets().open("flags/" + code.toLowerCase(Locale.US) + ".png");
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The country's name in the device language.
     */
    public String getName(Context context) {
        if (type == Type.AUTO) {
            return context.getString(R.string.auto);
        }
        return new Locale("", code).getDisplayCountry();
    }
}
