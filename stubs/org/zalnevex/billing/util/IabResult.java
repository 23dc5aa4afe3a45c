// A stand-in for the in-app billing helper library, which cannot be had here.
package org.zalnevex.billing.util;

/**
 * Outcome of a billing call: a response code (0 is success) and a message.
 */
public class IabResult {

	protected int response;
	protected String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
