package com.dalnoza.bhinstitute.mobxz.parser;

import com.dalnoza.bhinstitute.mobxz.model.AllCoursesResponse;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads ArrayOfcn/cn lists; returns null on any parse error or when no ArrayOfcn root appears.
 */
public final class AllCoursesParser {
	
	/**
	 * Parse the response data from the XML server
	 * 
	 * @param xmlData : {@link String}
	 * @return {@link AllCoursesResponse}
	 */
	public static AllCoursesResponse parseResponse(String xmlData) {

		try {
			XmlPullParser xpp = XmlPullParserFactory.newInstance()
					.newPullParser();
			xpp.setInput(new StringReader(xmlData));
			int eventType = xpp.getEventType();
			AllCoursesResponse result = null;
			// Text is cleared at each start and end tag, so each value holds only its leaf's text,
			// without the white space that comes before it.
			String tagValue = "";
			AllCoursesResponse.Course course = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String tagName = xpp.getName();

				if (eventType == XmlPullParser.START_TAG) {
					tagValue = "";
					if (tagName.equals("ArrayOfcn")) {
						result = new AllCoursesResponse();
					} else if (tagName.equals("cn")) {
						course = new AllCoursesResponse.Course();
					}
				} else if (eventType == XmlPullParser.TEXT) {
					tagValue += xpp.getText();
				} else if (XmlPullParser.END_TAG == eventType) {

					if (tagName.equals("cn")) {
						// A cn before ArrayOfcn gives a NullPointerException here, which the catch
						// turns into a null result.
						result.mCourses.add(course);

					} else if (tagName.equals("I")) {
						// Empty or non-numeric text throws NumberFormatException and discards the
						// whole result.
						course.mId = Integer.parseInt(tagValue);
					} else if (tagName.equals("N")) {
						course.mName = tagValue;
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

}
