/*
 * Holds one outgoing API call: the command, name/value parameters kept in the order added, an
 * optional value for commands whose path takes a parameter, and a retry counter that other code
 * reads and resets.
 */
package net.jalrono.api.models;

import java.util.ArrayList;
import java.util.List;

public class Request {
    private List<NameValuePair> params;
    private String urlParam;

    public final Command command;

    /**
     * Set to 0 here, and reset to 0 by the JSON processor when it gets an invalid-token reply.
     */
    public int attempts;

    public void addParam(String name, String value) {
        params.add(new NameValuePair(name, value));
    }

    public List<NameValuePair> getParams() {
        return params;
    }

    public String getUrlParam() {
        return urlParam;
    }

    public void setUrlParam(String urlParam) {
        this.urlParam = urlParam;
    }

    public Request(Command command) {
        this.command = command;
        this.params = new ArrayList<>();
        attempts = 0;
    }

    @Override
    public String toString() {
        return "Request{" +
                "command=" + command.name +
                ", params=" + params +
                ", attempts=" + attempts +
                '}';
    }
}
