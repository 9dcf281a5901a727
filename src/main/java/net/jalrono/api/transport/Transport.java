package net.jalrono.api.transport;

import net.jalrono.api.GetResponseListener;
import net.jalrono.api.ResponseListener;
import net.jalrono.api.models.Request;
import net.jalrono.api.process.Processor;

/**
 * Sends requests and hands their responses to a Processor.
 */
public abstract class Transport {
	public interface SendFailedListener {
		/**
		 * A request did not get a final answer. retry is false when sending it again cannot help.
		 */
		void onSendFailed(boolean retry, Request request, Transport transport, Processor processor, ResponseListener listener);
	}

	public abstract void send(Request request, Processor processor, ResponseListener listener);

	public abstract void get(String url, GetResponseListener listener);

	public abstract void closeConnections();
}
