/*
 * Stand-in for the Facebook SDK 3 Request (not served by any registry; the sign-in service is not
 * rebuilt): only the me-request, answered without any network call. Its user is a fixed plain test
 * user (id 100000000000001, "Test User", test.user@example.com); with no open session it fails.
 */
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;
	private Bundle parameters = new Bundle();

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	public final void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public final Response executeAndWait() {
		Response response;
		GraphUser user = null;
		if (session == null || !session.isOpened()) {
			response = new Response(null, new FacebookException("Session not open"));
		} else {
			final JSONObject json = testUser(parameters.getString("fields"));
			user = new GraphUser() {
				@Override
				public String getId() {
					return json.optString("id", null);
				}

				@Override
				public String getName() {
					return json.optString("name", null);
				}

				@Override
				public JSONObject getInnerJSONObject() {
					return json;
				}
			};
			response = new Response(json, null);
		}
		if (callback != null) {
			callback.onCompleted(user, response);
		}
		return response;
	}

	/** The test user's fields, limited to those listed in "fields" when that is given (id always comes). */
	private static JSONObject testUser(String fields) {
		String[][] all = { { "id", "100000000000001" }, { "name", "Test User" }, { "email", "test.user@example.com" } };
		String wanted = fields == null ? null : "," + fields.replace(" ", "") + ",";
		JSONObject json = new JSONObject();
		try {
			for (String[] field : all) {
				if (wanted == null || field[0].equals("id") || wanted.contains("," + field[0] + ",")) {
					json.put(field[0], field[1]);
				}
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}
}
