package com.dalnoza.bhinstitute.mobxz.parser;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses the XML response of the GetAllCourseIds service.
 */
public class GetAllCourseIdsKeepParser {

	/**
	 * Parses the response.
	 * 
	 * @param xmlResponse
	 *            the xml response
	 * @return the text of the GetAllCourseIdsResult tag, or null on error
	 */
	public static String parseResponse(String xmlResponse) {

		// Each parser call builds its own factory and parser, so no parser state is shared between
		// calls.
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(new StringReader(xmlResponse));
			int eventType = xpp.getEventType();
			// Collects the text of the element now being read. It is cleared at every start and
			// end tag, so only text right before a closing tag is kept.
			String tagValue = "";
			String coursesKeepIds = "";

			while (eventType != XmlPullParser.END_DOCUMENT) {

				String tagName = xpp.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					tagValue = "";
					break;
				case XmlPullParser.TEXT:
					tagValue += xpp.getText();
					break;
				case XmlPullParser.END_TAG:
					if (tagName
							.equals("GetAllCourseIdsResult")) {
						// If the tag appears more than once, the last one wins.
						coursesKeepIds = tagValue;
					}
					tagValue = "";
					break;
				default:
					break;

				}

				eventType = xpp.next();
			}

			// An empty string means the reply had no GetAllCourseIdsResult tag. Null is returned
			// only when parsing throws.
			return coursesKeepIds;

		} catch (Exception e) {

			e.printStackTrace();
		}

		return null;

	}
}
