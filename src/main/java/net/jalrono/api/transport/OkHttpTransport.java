/*
 * Builds an HTTP request for each API command, sends it asynchronously over an HTTP/1.1-only
 * client and passes the reply to a processor. send picks the base URL from the command type, then
 * adds the path, headers, token, agent and parameters before queuing the call. A build error or an
 * unfinished reply goes back through the send-failed listener, and the endpoint manager lowers the
 * endpoint's rating or drops it. get fetches a raw URL and returns only the body, and
 * closeConnections empties the shared connection pool.
 */
package net.jalrono.api.transport;

import android.net.Uri;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.Collections;
import java.util.Locale;

import net.jalrono.api.GetResponseListener;
import net.jalrono.api.ResponseListener;
import net.jalrono.api.models.Command;
import net.jalrono.api.models.NameValuePair;
import net.jalrono.api.models.Request;
import net.jalrono.api.process.Processor;
import net.jalrono.endpoints.models.DomainFrontingEndpoint;
import net.jalrono.endpoints.models.Endpoint;
import net.jalrono.free.App;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;

public class OkHttpTransport extends Transport {
	private static final String TAG = OkHttpTransport.class.getSimpleName();
	private final SendFailedListener sendFailedListener;

	private OkHttpClient client;

	public OkHttpTransport(SendFailedListener sendFailedListener) {
		this.sendFailedListener = sendFailedListener;

		client = new OkHttpClient.Builder()
				.protocols(Collections.singletonList(Protocol.HTTP_1_1))
				.build();
	}

	@Override
	public void send(Request request, final Processor processor, final ResponseListener listener) {
		final Command command = request.command;

        String endpointUrl = null;
        final Endpoint endpoint;
        switch (command.type) {
            case EXTERNAL:
                endpoint = App.getEndpointManager().getHighestRatedEndpoint();
                // External calls go to the best-rated endpoint; its URI loses "/call" and gains
                // "/v2", so ".../api/call" becomes ".../api/v2".
                endpointUrl = endpoint.uri.replace("/call", "") + "/v2";
                break;
            case INTERNAL:
                endpoint = null;
                endpointUrl = "https://stat.api.example";
                break;
            default:
                endpoint = null;
        }

        Uri.Builder builder = Uri.parse(endpointUrl).buildUpon();

		if (command.isUrlParametrized) {
			// The name is a format pattern here: "user/%s" with URL parameter "7" gives "user/7",
			// appended as already encoded so the slash stays a path separator; plain names are
			// encoded as a single segment.
			builder.appendEncodedPath(String.format(Locale.US, command.name, request.getUrlParam()));
		} else {
			builder.appendPath(command.name);
		}

		okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
		requestBuilder.addHeader("User-Agent", App.getApi().userAgent);

		//Append host header if needed
		if (endpoint instanceof DomainFrontingEndpoint) {
			// A fronting endpoint is reached at its URI but names a different host through this
			// header.
			requestBuilder.addHeader("Host", ((DomainFrontingEndpoint)endpoint).host);
		}

		//Append token to request
		if (command.accessibility == Command.Accessibility.PRIVATE) {
			// Callers must hold a valid token before sending a private command; otherwise this
			// throws on the calling thread instead of reporting a send failure.
			if (App.getAuthManager().isAuthorized()) {
				builder.appendQueryParameter("token", App.getAuthManager().getToken());
			} else {
				throw new RuntimeException("Trying to send private request but token is null or expired");
			}
		}

		//Append user agent
		builder.appendQueryParameter("agent", App.getApi().userAgent);

        switch (command.method) {
			case GET:
				for (NameValuePair pair : request.getParams()) {
					builder.appendQueryParameter(pair.name, pair.value);
				}
				break;
			case POST:
				FormBody.Builder formBodyBuilder = new FormBody.Builder();
				for (NameValuePair pair : request.getParams()) {
					// addEncoded sends names and values as given, so POST parameters must already
					// be form-encoded, unlike GET ones, which the URI builder encodes.
					formBodyBuilder.addEncoded(pair.name, pair.value);
				}

				requestBuilder.post(formBodyBuilder.build());
				break;
		}

		try {
			// OkHttp rejects a malformed URL here; the endpoint is then dropped entirely and the
			// failure is reported with false, while the network failures below pass true.
			requestBuilder.url(builder.build().toString());
		} catch (Exception e) {
			if (endpoint != null) {
				App.getEndpointManager().killEndpoint(endpoint);
			}
			sendFailedListener.onSendFailed(false, request, this, processor, listener);
			return;
		}

		okhttp3.Call call = client.newCall(requestBuilder.build());
		call.enqueue(new Callback() {
			@Override
			public void onResponse(okhttp3.Call call, Response response) {
				String responseString;
				try {
					responseString = response.body().string();
				} catch (IOException ignored) {
					sendFailed(endpoint, request, processor, listener);
					return;
				}

				// Runs on an OkHttp thread; the processor decides from the status and body whether
				// the request is done, and any other outcome counts as a failed send.
				boolean done = processor.process(request, response.code(), responseString, listener);
				if (!done) {
					sendFailed(endpoint, request, processor, listener);
				}
			}

			@Override
			public void onFailure(okhttp3.Call call, IOException e) {
				sendFailed(endpoint, request, processor, listener);
			}
		});

	}

	private void sendFailed(Endpoint endpoint, Request request, Processor processor, ResponseListener listener) {
		if (endpoint != null) {
			// Network and processing failures only lower the rating; internal commands have no
			// endpoint to rate.
			App.getEndpointManager().reduceRating(endpoint);
		}

		sendFailedListener.onSendFailed(true, request, this, processor, listener);
	}

	@Override
	public void get(String url, @NonNull final GetResponseListener listener) {
		okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();

		try {
			requestBuilder.url(url);
		} catch (Exception e) {
			listener.onFailure();
			return;
		}

		okhttp3.Request request = requestBuilder.build();
		okhttp3.Call call = client.newCall(request);

		call.enqueue(new Callback() {
			@Override
			public void onResponse(okhttp3.Call call, Response response) throws IOException {
				// The body is passed on whatever the status code; only a transport error reaches
				// onFailure.
				String body = response.body().string();
				listener.onResponse(body);
			}

			@Override
			public void onFailure(okhttp3.Call call, IOException e) {
				listener.onFailure();
			}
		});
	}

	public void closeConnections() {
		// Eviction runs on a new thread, so the caller never waits for sockets to close.
		new Thread(new Runnable() {
			@Override
			public void run() {
				client.connectionPool().evictAll();
			}
		}).start();
	}
}
