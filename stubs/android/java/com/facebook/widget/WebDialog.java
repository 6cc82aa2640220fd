package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

/**
 * Stand-in for the Facebook SDK's web dialogs. The feed dialog offers Post and the requests dialog
 * Send, which post the parameters to the user's "feed" or "apprequests" edge of the in-memory graph
 * and complete with the new id ("post_id", or "request" and the "to[i]" recipients) or, on a Graph
 * error, a FacebookException; Cancel completes with no values; closing the dialog completes with a
 * FacebookOperationCanceledException.
 */
public class WebDialog extends AlertDialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	WebDialog(Context context, final Session session, final String edge, final Bundle parameters, final OnCompleteListener listener) {
		super(context);
		setMessage(String.valueOf(parameters.get("message")));
		setButton(BUTTON_POSITIVE, edge.equals("feed") ? "Post" : "Send", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Response response = new Request(session, "me/" + edge, parameters, HttpMethod.POST, null).executeAndWait();
				if (response.getError() != null) {
					listener.onComplete(null, new FacebookException(response.getError().toString()));
					return;
				}
				String id = (String) response.getGraphObject().getProperty("id");
				Bundle values = new Bundle();
				if (edge.equals("feed")) {
					values.putString("post_id", id);
				} else {
					values.putString("request", id);
					String[] to = parameters.getString("to", "").split(",");
					for (int i = 0; i < to.length; i++)
						values.putString("to[" + i + "]", to[i]);
				}
				listener.onComplete(values, null);
			}
		});
		setButton(BUTTON_NEGATIVE, "Cancel", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onComplete(new Bundle(), null);
			}
		});
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onComplete(null, new FacebookOperationCanceledException("User closed the dialog"));
			}
		});
	}

	public static class Builder {
		private final Context context;
		private final Session session;
		private final String edge;
		private final Bundle parameters;
		private OnCompleteListener listener;

		Builder(Context context, Session session, String edge, Bundle parameters) {
			this.context = context;
			this.session = session;
			this.edge = edge;
			this.parameters = parameters;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, session, edge, parameters, listener);
		}
	}

	public static class FeedDialogBuilder extends Builder {
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, session, "feed", parameters);
		}
	}

	public static class RequestsDialogBuilder extends Builder {
		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, session, "apprequests", parameters);
		}
	}
}
