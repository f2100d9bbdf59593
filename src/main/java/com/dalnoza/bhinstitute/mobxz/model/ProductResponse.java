/*
 * Holds one course content URL string, stored by its setter and returned unchanged by its getter.
 */
package com.dalnoza.bhinstitute.mobxz.model;

public final class ProductResponse {
	
	private String courseContentUrl;

	public void setCourseContentUrl(String courseContentUrl) {
		this.courseContentUrl = courseContentUrl;
	}

	public String getCourseContentUrl() {
		return courseContentUrl;
	}

}
