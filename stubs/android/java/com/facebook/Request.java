package com.facebook;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Facebook SDK's Graph request, answered by the in-memory graph (Graph) with the
 * session's token while the session is open. Asynchronous requests complete on the main thread.
 */
public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	public Response executeAndWait() {
		String token = session != null && session.isOpened() ? session.getAccessToken() : null;
		Response response = Graph.call(token, graphPath, parameters, httpMethod);
		if (callback != null)
			callback.onCompleted(response);
		return response;
	}

	public static void executeBatchAsync(final Request... requests) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (Request request : requests)
					request.executeAndWait();
			}
		});
	}

	/** Asks for the user's custom audience id, with the active session when none is given. */
	public static Request newCustomAudienceThirdPartyIdRequest(Session session, Context context, Callback callback) {
		return new Request(session != null ? session : Session.getActiveSession(), "app/custom_audience_third_party_id", null,
				HttpMethod.GET, callback);
	}
}
