/*
 * Every API call goes through request, which pairs names with values and form-encodes POST values,
 * then through send, which either hands the request to the transport with the shared JsonProcessor
 * or parks it in heldRequests. The transport is built with this object, which implements
 * SendFailedListener; onSendFailed re-enters send. onEvent drains heldRequests into send once
 * authorization arrives, which needs the constructor's event bus registration.
 */
package net.jalrono.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.jalrono.api.models.Command;
import net.jalrono.api.models.Request;
import net.jalrono.api.process.JsonProcessor;
import net.jalrono.api.process.Processor;
import net.jalrono.api.transport.OkHttpTransport;
import net.jalrono.api.transport.Transport;
import net.jalrono.auth.AuthManager;
import net.jalrono.base.utils.EventBus;
import net.jalrono.free.App;

import org.greenrobot.eventbus.Subscribe;

import static net.jalrono.api.models.Command.Accessibility.PRIVATE;
import static net.jalrono.api.models.Command.Accessibility.PUBLIC;
import static net.jalrono.api.models.Command.Method.GET;
import static net.jalrono.api.models.Command.Method.POST;
import static net.jalrono.api.models.Command.Type.EXTERNAL;
import static net.jalrono.api.models.Command.Type.INTERNAL;

/**
 * The API calls. A request that fails is sent again until it has been tried MAX_ATTEMPTS times,
 * then reported to its listener as a failure. A private request is never sent without a token: it
 * is held, authorization is asked for, and it goes out on the next AuthorizedEvent.
 */
public class Api implements Transport.SendFailedListener {
    /**
     * Ids run 1 to 9 with no repeats. TOKEN_RENEW and REGISTER are the only PUBLIC commands, so
     * only they go out while unauthorized, and only the two connection reports use the INTERNAL
     * host.
     */
    public static final Command TOKEN_RENEW = new Command("tokenRenew", 1, EXTERNAL, false, PUBLIC, POST);
    public static final Command REGISTER = new Command("register", 2, EXTERNAL, false, PUBLIC, POST);
    public static final Command CONNECTIONS = new Command("connections", 3, EXTERNAL, false, PRIVATE, GET);
    public static final Command OPENVPN_CERT = new Command("openvpnCert", 4, EXTERNAL, false, PRIVATE, GET);
    public static final Command IP = new Command("ip", 5, EXTERNAL, false, PRIVATE, GET);
    public static final Command PRESHARED_CONFIG = new Command("presharedConfig", 6, EXTERNAL, false, PRIVATE, GET);
    public static final Command CONNECTION_START = new Command("connectionStart", 7, INTERNAL, false, PRIVATE, POST);
    public static final Command CONNECTION_ERROR = new Command("connectionError", 8, INTERNAL, false, PRIVATE, POST);
    public static final Command DISABLE_DNS_FILTER = new Command("disableDnsFilter", 9, EXTERNAL, false, PRIVATE, POST);

    /**
     * onSendFailed counts a failure before comparing. If attempts starts at 0, a retryable request
     * is sent three times: the first two failures raise it to 1 and 2 and the request is sent
     * again, while the third reaches 3 and is reported.
     */
    private static final int MAX_ATTEMPTS = 3;
    /**
     * The status a failure is reported with when no response gave one.
     */
    private static final int NO_STATUS = -1;

    public final String userAgent;
    private final Transport transport;
    private final Processor processor;
    /**
     * Shared between send and onEvent; each access locks the list itself.
     */
    private final List<HeldRequest> heldRequests = new ArrayList<>();

    public Api(Context context) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup still yields a well-formed agent, JalronoFree/unknown
            // (Android <release>).
            version = "unknown";
        }
        userAgent = "JalronoFree/" + version + " (Android " + Build.VERSION.RELEASE + ")";
        transport = new OkHttpTransport(this);
        processor = new JsonProcessor();
        // Without this registration onEvent never runs, and held private requests are never sent.
        EventBus.register(this);
    }

    public void tokenRenew(String permanentToken, ResponseListener listener) {
        send(request(TOKEN_RENEW, "permanentToken", permanentToken), listener);
    }

    public void register(String deviceId, ResponseListener listener) {
        send(request(REGISTER, "deviceId", deviceId), listener);
    }

    public void connections(String protocol, ResponseListener listener) {
        send(request(CONNECTIONS, "protocol", protocol), listener);
    }

    public void openvpnCert(ResponseListener listener) {
        send(request(OPENVPN_CERT), listener);
    }

    public void ip(ResponseListener listener) {
        send(request(IP), listener);
    }

    public void preSharedConfig(String serverId, String proto, ResponseListener listener) {
        send(request(PRESHARED_CONFIG, "serverId", serverId, "proto", proto), listener);
    }

    public void connectionStart(String serverId, boolean isAuto, String bestServerId, ResponseListener listener) {
        send(request(CONNECTION_START, "serverId", serverId, "isAuto", String.valueOf(isAuto),
                "bestServerId", bestServerId), listener);
    }

    /**
     * A report: nobody listens for the answer.
     */
    public void connectionError(String serverId, boolean isAuto, String proto, String protocol, String port) {
        send(request(CONNECTION_ERROR, "serverId", serverId, "isAuto", String.valueOf(isAuto), "proto", proto,
                "protocol", protocol, "port", port), null);
    }

    public void disableDnsFilter(ResponseListener listener) {
        send(request(DISABLE_DNS_FILTER), listener);
    }

    /**
     * A plain GET outside the API, such as an endpoint list.
     */
    public void get(String url, GetResponseListener listener) {
        // Bypasses send, so no token check or holding applies to plain GETs.
        transport.get(url, listener);
    }

    public void closeConnections() {
        transport.closeConnections();
    }

    /**
     * POST values are form-encoded here, since the transport sends them as given; GET values are
     * encoded by the transport.
     */
    private static Request request(Command command, String... namesAndValues) {
        Request request = new Request(command);
        // Arguments alternate name, value. An odd count throws ArrayIndexOutOfBoundsException when
        // i + 1 runs past the end.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // A null value becomes the text null, so connectionStart with a null bestServerId
            // sends bestServerId=null.
            String value = String.valueOf(namesAndValues[i + 1]);
            if (command.method == POST) {
                try {
                    // For example, a b&c becomes a+b%26c, so a value cannot break the form body.
                    value = URLEncoder.encode(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is required on every Java platform, so this is not expected to happen.
                    throw new IllegalStateException(e);
                }
            }
            request.addParam(namesAndValues[i], value);
        }
        return request;
    }

    private void send(Request request, ResponseListener listener) {
        // Checked on every send, including resends from onSendFailed and onEvent. A request whose
        // authorization lapsed between attempts is held again rather than sent without a token.
        if (request.command.accessibility == PRIVATE && !App.getAuthManager().isAuthorized()) {
            synchronized (heldRequests) {
                heldRequests.add(new HeldRequest(request, listener));
            }
            // authorize is called once per held request, even when earlier ones are already
            // waiting.
            App.getAuthManager().authorize();
            return;
        }
        transport.send(request, processor, listener);
    }

    @Override
    public void onSendFailed(boolean retry, Request request, Transport transport, Processor processor, ResponseListener listener) {
        // attempts lives on the Request, so the count carries across holding and resending.
        request.attempts++;
        if (retry && request.attempts < MAX_ATTEMPTS) {
            send(request, listener);
        } else {
            // NO_STATUS stands in here because the failure came without a response status.
            processor.processFailure(request, NO_STATUS, listener);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onEvent(AuthManager.AuthorizedEvent event) {
        List<HeldRequest> requests;
        synchronized (heldRequests) {
            // Sending from a copy outside the lock matters because send may add a request back to
            // heldRequests, which would break iteration over the live list.
            requests = new ArrayList<>(heldRequests);
            heldRequests.clear();
        }
        for (HeldRequest held : requests) {
            send(held.request, held.listener);
        }
    }

    /**
     * Keeps the listener with its request, since send needs both when the request is released.
     */
    private static class HeldRequest {
        private final Request request;
        private final ResponseListener listener;

        private HeldRequest(Request request, ResponseListener listener) {
            this.request = request;
            this.listener = listener;
        }
    }
}
