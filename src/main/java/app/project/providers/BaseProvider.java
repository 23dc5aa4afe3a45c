/*
 * Shared helpers for providers: access to the app's local broadcast manager, a broadcast that
 * carries only an error code, and translation of a finished task into such a code. Tasks fail with
 * ErrorException to carry a code, which getApiError reads back.
 */
package app.project.providers;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import app.project.App;

import bolts.Task;

public class BaseProvider {

	protected static LocalBroadcastManager getBroadcastManager() {
		return App.self.getLocalBroadcastManager();
	}

	protected static void sendBroadcast(String action, String apiError) {
		getBroadcastManager().sendBroadcast(new Intent(action)
				.putExtra("EXTRA_ERROR", apiError)
		);
	}

	/**
	 * Success yields null, cancellation "!Cancelled", an ErrorException its own code, and any
	 * other exception "!Internal".
	 */
	protected static String getApiError(Task<?> task) {
		final String apiError;

		if (task.isFaulted()) {
			final Exception ex = task.getError();

			apiError = (ex instanceof ErrorException) ? ((ErrorException) ex).getApiError() : "!Internal";
		} else {
			apiError = task.isCancelled() ? "!Cancelled" : null;
		}

		return apiError;
	}

	protected static class ErrorException extends Exception {
		private static final long serialVersionUID = 1L;

		protected String apiError;

		public ErrorException() {

		}

		public ErrorException(String apiError) {
			this.apiError = apiError;
		}

		public String getApiError() {
			return apiError;
		}
	}
}
