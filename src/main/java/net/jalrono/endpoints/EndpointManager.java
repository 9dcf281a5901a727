package net.jalrono.endpoints;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.jalrono.endpoints.models.DomainFrontingEndpoint;
import net.jalrono.endpoints.models.Endpoint;
import net.jalrono.endpoints.providers.EndpointListProvider;
import net.jalrono.endpoints.providers.Provider;

/**
 * Rates the API endpoints: each starts at INITIAL_RATING, loses a point per failed request and is
 * dropped at zero or when killed. When the last one is dropped, more are loaded through the
 * provider; until they arrive the built-in ones serve again.
 */
public class EndpointManager {
    private static final int INITIAL_RATING = 3;

    private final Map<Endpoint, Integer> ratings = new LinkedHashMap<>();
    private final Provider provider = new EndpointListProvider();
    private boolean isLoading;

    public EndpointManager(Context context) {
        addDefaultEndpoints();
    }

    private void addDefaultEndpoints() {
        ratings.put(new Endpoint("api.example", 443), INITIAL_RATING);
        ratings.put(new DomainFrontingEndpoint("api2.example", 443, "api.example"), INITIAL_RATING);
    }

    /**
     * On a tie the earlier endpoint wins.
     */
    public synchronized Endpoint getHighestRatedEndpoint() {
        if (ratings.isEmpty()) {
            addDefaultEndpoints();
        }
        Endpoint best = null;
        for (Map.Entry<Endpoint, Integer> entry : ratings.entrySet()) {
            if (best == null || entry.getValue() > ratings.get(best)) {
                best = entry.getKey();
            }
        }
        return best;
    }

    public synchronized void reduceRating(Endpoint endpoint) {
        Integer rating = ratings.get(endpoint);
        if (rating == null) {
            return;
        }
        if (rating <= 1) {
            killEndpoint(endpoint);
        } else {
            ratings.put(endpoint, rating - 1);
        }
    }

    public synchronized void killEndpoint(Endpoint endpoint) {
        ratings.remove(endpoint);
        if (ratings.isEmpty()) {
            loadEndpoints();
        }
    }

    private void loadEndpoints() {
        if (isLoading) {
            return;
        }
        isLoading = true;
        provider.load(new Provider.Callback() {
            @Override
            public void onLoaded(List<Endpoint> endpoints) {
                synchronized (EndpointManager.this) {
                    isLoading = false;
                    // The loaded list takes the place of the built-in endpoints that filled in.
                    if (!endpoints.isEmpty()) {
                        ratings.clear();
                    }
                    for (Endpoint endpoint : endpoints) {
                        ratings.put(endpoint, INITIAL_RATING);
                    }
                }
            }

            @Override
            public void onFailed() {
                synchronized (EndpointManager.this) {
                    isLoading = false;
                }
            }
        });
    }
}
