/*
 * load hands its result to the given Callback: the loaded endpoints, or onFailed.
 */
package net.jalrono.endpoints.providers;

import java.util.List;

import net.jalrono.endpoints.models.Endpoint;

/**
 * A source of more endpoints.
 */
public interface Provider {
    void load(Callback callback);

    interface Callback {
        void onLoaded(List<Endpoint> endpoints);

        void onFailed();
    }
}
