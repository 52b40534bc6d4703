/* Stand-in for the Facebook SDK 3 Response (not served by any registry): a request's outcome, the error null when it worked. */
package com.facebook;

import org.json.JSONObject;

public class Response {

	private final JSONObject graphObject;
	private final FacebookException error;

	Response(JSONObject graphObject, FacebookException error) {
		this.graphObject = graphObject;
		this.error = error;
	}

	/**
	 * The SDK 3 Response returns a FacebookRequestError here, not a FacebookException.
	 */
	public final FacebookException getError() {
		return error;
	}

	@Override
	public String toString() {
		return "{Response: graphObject: " + graphObject + ", error: " + (error == null ? "null" : error.getMessage()) + "}";
	}
}
