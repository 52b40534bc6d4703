/*
 * Stand-in for the Facebook SDK 3 Session (not served by any registry; the sign-in service is not
 * rebuilt): openActiveSession signs in at once, without any login screen, as the fixed test user of
 * Request.newMeRequest, makes the session the active one and calls the StatusCallback with it.
 * Permissions asked for later are granted straight away.
 */
package com.facebook;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class NewPermissionsRequest {

		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = new ArrayList<String>(permissions);
		}

		/** Accepted and unused: the grant is immediate and nothing is really posted. */
		public NewPermissionsRequest setDefaultAudience(SessionDefaultAudience defaultAudience) {
			return this;
		}

		/** Accepted and unused: no login activity is started, so no result comes back. */
		public NewPermissionsRequest setRequestCode(int requestCode) {
			return this;
		}
	}

	private static Session activeSession;

	private SessionState state = SessionState.OPENED;
	private final List<String> permissions = new ArrayList<String>();

	private Session() {
	}

	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session();
		synchronized (Session.class) {
			activeSession = session;
		}
		if (callback != null) {
			callback.call(session, session.state, null);
		}
		return session;
	}

	public final boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public final List<String> getPermissions() {
		return Collections.unmodifiableList(new ArrayList<String>(permissions));
	}

	public final void requestNewPublishPermissions(NewPermissionsRequest request) {
		if (!isOpened()) {
			throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not open.");
		}
		for (String permission : request.permissions) {
			if (!permissions.contains(permission)) {
				permissions.add(permission);
			}
		}
	}

	public final void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
		permissions.clear();
	}
}
