/*
 * Holds one app of the subscription reply as plain strings. Title and status have getters, but
 * name, user id, password and link have only setters, so this class offers no way to read them
 * back.
 */
package com.dalnoza.bhinstitute.mobxz.model;

/**
 * One app of the subscription reply.
 */
public class SubscriptionData {

	private String name;
	private String title;
	private String status;
	private String userId;
	private String password;
	private String link;

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setLink(String link) {
		this.link = link;
	}
}
