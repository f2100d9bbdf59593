/*
 * Stand-in for the Facebook SDK 3.x, a sign-in service that is not served here: only the members
 * that CommentsActivity calls. See README.md.
 */
package com.facebook;

/**
 * Lacks the SDK's OPENING and CREATED_TOKEN_LOADED states.
 */
public enum SessionState {
	CREATED, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED
}
