/*
 * Parses course XML in two steps. parseCourseDetails copies the text of GetLocationInfo_getResult
 * from an outer reply into a CourseDetailsResponse, and parseCoursesDecodedResponse reads a
 * courses document into a Courses object with points nested inside each course. Both return null
 * on any exception.
 */
package com.dalnoza.bhinstitute.mobxz.parser;

import android.util.Log;

import com.dalnoza.bhinstitute.mobxz.model.CourseDetailsResponse;
import com.dalnoza.bhinstitute.mobxz.model.Courses;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class CourseDetailsParser {

	public static CourseDetailsResponse parseCourseDetails(String xmlData) {
		try {
			XmlPullParser xpp = XmlPullParserFactory.newInstance()
					.newPullParser();
			xpp.setInput(new StringReader(xmlData));
			int eventType = xpp.getEventType();
			CourseDetailsResponse result = null;
			String tagValue = "";
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String tagName = xpp.getName();

				if (eventType == XmlPullParser.START_TAG) {
					tagValue = "";
					if (tagName.equals("GetLocationInfo_getResult")) {
						result = new CourseDetailsResponse();
					}
				} else if (eventType == XmlPullParser.TEXT) {
					tagValue += xpp.getText();
				} else if (XmlPullParser.END_TAG == eventType) {

					if (tagName.equals("GetLocationInfo_getResult")) {
						// Takes only the text since the last tag, so a child tag inside the result
						// element would cut the value short.
						result.setEncodedResponse(tagValue);
					}

					tagValue = "";
				}

				eventType = xpp.next();
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static Courses parseCoursesDecodedResponse(String xmlData) {
		try {
			XmlPullParser xpp = XmlPullParserFactory.newInstance()
					.newPullParser();
			xpp.setInput(new StringReader(xmlData));
			int eventType = xpp.getEventType();
			// courses must open before any course closes, and course before its fields or points,
			// or a null reference throws and null is returned.
			Courses result = null;
			String tagValue = "";
			Courses.Course currentCourse = null;
			Courses.Point currentPoint = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String tagName = xpp.getName();

				if (eventType == XmlPullParser.START_TAG) {
					tagValue = "";
					if (tagName.equals("courses")) {
						result = new Courses();
						result.mCourse = new ArrayList<Courses.Course>();
					} else if (tagName.equals("course")) {
						currentCourse = new Courses.Course();
					} else if (tagName.equals("points")) {
						currentCourse.mPoints = new ArrayList<Courses.Point>();
					} else if (tagName.equals("point")) {
						currentPoint = new Courses.Point();
					}

				} else if (eventType == XmlPullParser.TEXT) {
					tagValue += xpp.getText();
				} else if (XmlPullParser.END_TAG == eventType) {

					if (tagName.equals("noofhotspot")) {
						result.mNoOfHotspots = Integer.parseInt(tagValue);
					} else if (tagName.equals("type")) {
						currentCourse.mType = tagValue;
					} else if (tagName.equalsIgnoreCase("Name")) {
						currentCourse.mName = tagValue;
					} else if (tagName.equals("id")) {
						currentCourse.mId = Integer.parseInt(tagValue);
					} else if (tagName.equals("radius")) {
						// Parsed as a double then truncated toward zero, so "12.9" gives 12 and
						// "-3.7" gives -3.
						currentCourse.mRadius = (int) Double.parseDouble(tagValue);
					} else if (tagName.equals("urltotrigger")) {
						currentCourse.mUrlToTrigger = tagValue;
					} else if (tagName.equals("lat")) {
						currentPoint.mLat = Double.parseDouble(tagValue);
					} else if (tagName.equals("lon")) {
						currentPoint.mLon = Double.parseDouble(tagValue);
					} else if (tagName.equals("point")) {
						// A point joins its course only when its tag closes, after lat and lon
						// have filled it.
						currentCourse.mPoints.add(currentPoint);
						currentPoint = null;
					} else if (tagName.equals("course")) {
						// A course joins the list when it closes; one with no points element keeps
						// mPoints null.
						result.mCourse.add(currentCourse);
						currentCourse = null;
					}

					tagValue = "";
				}

				eventType = xpp.next();
			}

			return result;
		} catch (Exception e) {
			// Failures are logged at verbose level here rather than printed as a stack trace.
			Log.v("Course Details Parser",
					"Course details parse exception " + e.getMessage());
		}
		return null;
	}
}
