/*
 * Holds a list of courses, each with a name and numeric id; the list starts empty and setCourses
 * replaces it.
 */
package com.dalnoza.bhinstitute.mobxz.model;

import java.util.ArrayList;
import java.util.List;

public class AllCoursesResponse {
	
	public static class Course {
		public String mName;
		public int mId;
	}
	
	public List<Course> mCourses = new ArrayList<AllCoursesResponse.Course>();

	public void setCourses(List<Course> courses) {
		mCourses = courses;
	}

	public List<Course> getCourses() {
		return mCourses;
	}

}
