/*
 * Stand-in for the Facebook SDK 3.x, a sign-in service that is not served here: only the members
 * that CommentsActivity calls. See README.md.
 */
package com.facebook.widget;

import android.os.Bundle;

public class FacebookDialog {

	public static class PendingCall {
	}

	public interface Callback {
		void onError(PendingCall pendingCall, Exception error, Bundle data);

		void onComplete(PendingCall pendingCall, Bundle data);
	}
}
