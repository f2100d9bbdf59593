/*
 * Holds parsed course data: each course has an id, name, type, radius, trigger URL, flag and list
 * of latitude/longitude points, plus a hotspot count.
 */
package com.dalnoza.bhinstitute.mobxz.model;

import java.util.List;

public class Courses {
	
	public static class Point {
		public double mLon;
		public double mLat;
	}
	
	public static class Course {
		public boolean mIsTriggered;
		public int mId;
		public String mName;
		public String mType;
		public int mRadius;
		public String mUrlToTrigger;
		public List<Point> mPoints;
	}
	
	public List<Course> mCourse;
	public int  mNoOfHotspots;

}
