package net.jalrono.api.process;

import net.jalrono.api.ResponseListener;
import net.jalrono.api.models.Request;

/**
 * Turns a response into listener callbacks.
 */
public interface Processor {
    /**
     * Returns true when the request is done with, false when it should be sent again.
     */
    boolean process(Request request, int code, String response, ResponseListener responseListener);

    /**
     * Reports a request that will not be sent again.
     */
    void processFailure(Request request, int status, ResponseListener responseListener);
}
