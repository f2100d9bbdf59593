/*
 * Extracts the text of the DownloadCourseResult element from an XML reply, returning null when
 * that element is absent or parsing throws.
 */
package com.dalnoza.bhinstitute.mobxz.parser;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DownloadCourseUrlParser {

	public static String parseResponse(String xmlData) {

		try {
			XmlPullParser xpp = XmlPullParserFactory.newInstance()
					.newPullParser();
			xpp.setInput(new StringReader(xmlData));
			int eventType = xpp.getEventType();
			String result = null;
			String tagValue = "";
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String tagName = xpp.getName();

				// Text is cleared only at end tags, so white space between the previous end tag
				// and the DownloadCourseResult start tag stays in the result.
				if (eventType == XmlPullParser.TEXT) {
					tagValue += xpp.getText();
				} else if (XmlPullParser.END_TAG == eventType) {

					if (tagName.equals("DownloadCourseResult")) {
						// When the element appears more than once, the last one wins.
						result = tagValue;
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
