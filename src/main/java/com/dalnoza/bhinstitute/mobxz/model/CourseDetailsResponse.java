/*
 * Holds one encoded response string, stored and returned unchanged by its setter and getter.
 */
package com.dalnoza.bhinstitute.mobxz.model;

public class CourseDetailsResponse {
	
	private String mEncodedResponse;

	public void setEncodedResponse(String encodedResponse) {
		mEncodedResponse = encodedResponse;
	}

	public String getEncodedResponse() {
		return mEncodedResponse;
	}

}
