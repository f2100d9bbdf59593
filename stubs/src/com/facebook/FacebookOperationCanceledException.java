/*
 * Stand-in for the Facebook SDK 3.x, a sign-in service that is not served here: only the members
 * that CommentsActivity calls. See README.md.
 */
package com.facebook;

public class FacebookOperationCanceledException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
