package net.jalrono.endpoints.providers;

/**
 * The endpoint list that the API publishes.
 */
public class EndpointListProvider extends GETProvider {
    @Override
    String getSourceUrl() {
        return "https://endpoints.api.example/endpoints";
    }
}
