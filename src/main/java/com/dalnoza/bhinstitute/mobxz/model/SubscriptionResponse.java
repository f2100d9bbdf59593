/*
 * Adds a list of SubscriptionData entries to the inherited response fields; SubscriptionActivity
 * reads the error code and this list.
 */
package com.dalnoza.bhinstitute.mobxz.model;

import java.util.List;

public class SubscriptionResponse extends GenericResponse {

	private List<SubscriptionData> appList;

	public List<SubscriptionData> getAppList() {
		return appList;
	}

	public void setAppList(List<SubscriptionData> appList) {
		this.appList = appList;
	}
}
