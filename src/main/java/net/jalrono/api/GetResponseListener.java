package net.jalrono.api;

/**
 * Result of a plain GET: the body whatever the status, or a failure to get one.
 */
public interface GetResponseListener {
    void onResponse(String response);

    void onFailure();
}
