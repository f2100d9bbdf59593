/*
 * Stand-in for the Facebook SDK 3.x, a sign-in service that is not served here: only the members
 * that CommentsActivity calls. See README.md.
 */
package com.facebook.model;

public interface GraphObject {
	<T extends GraphObject> T cast(Class<T> graphObjectClass);
}
