/*
 * Stand-in for the Facebook SDK 3.x, a sign-in service that is not served here: only the members
 * that CommentsActivity calls. See README.md.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/** A session that opens when asked, with the permissions asked for, and tells its callback. */
public class Session {

	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	private final List<String> permissions = new ArrayList<String>();
	private StatusCallback callback;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	public void openForRead(OpenRequest request) {
		open(request, SessionState.OPENED);
	}

	public void openForPublish(OpenRequest request) {
		open(request, SessionState.OPENED);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		open(request, SessionState.OPENED_TOKEN_UPDATED);
	}

	/**
	 * Opens at once, with no login screen, and calls the callback before returning, unlike the
	 * SDK, which first moves to OPENING and reports the outcome later.
	 */
	private void open(OpenRequest request, SessionState newState) {
		permissions.addAll(request.permissions);
		if (request.callback != null) {
			callback = request.callback;
		}
		state = newState;
		if (callback != null) {
			callback.call(this, state, null);
		}
	}

	/**
	 * The state changes here without the callback being told, unlike the SDK, which reports CLOSED
	 * to it.
	 */
	public void closeAndClearTokenInformation() {
		permissions.clear();
		state = SessionState.CLOSED;
	}

	/** There is no login screen here whose result could come back. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public static class Builder {
		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			return this;
		}

		public Session build() {
			return new Session();
		}
	}

	public static class OpenRequest {
		final List<String> permissions = new ArrayList<String>();
		StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions.addAll(permissions);
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest extends OpenRequest {
		public NewPermissionsRequest(Activity activity, String... permissions) {
			super(activity);
			setPermissions(Arrays.asList(permissions));
		}
	}
}
