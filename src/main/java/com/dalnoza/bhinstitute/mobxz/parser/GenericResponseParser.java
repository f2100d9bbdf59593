/*
 * Reads ErrorCode and res text from a retdata or ReqData reply into a GenericResponse. The result
 * is null when neither root appears or any exception is thrown, including an ErrorCode that closes
 * before a root opens.
 */
package com.dalnoza.bhinstitute.mobxz.parser;

import com.dalnoza.bhinstitute.mobxz.model.GenericResponse;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class GenericResponseParser {

	/**
	 * Parse the response data from the XML server
	 * 
	 * @param xmlData : {@link String}
	 * @return {@link GenericResponse}
	 */
	public static GenericResponse parseResponse(String xmlData) {

		try {
			XmlPullParser xpp = XmlPullParserFactory.newInstance()
					.newPullParser();
			xpp.setInput(new StringReader(xmlData));
			int eventType = xpp.getEventType();
			GenericResponse result = null;
			String tagValue = "";
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String tagName = xpp.getName();

				if (eventType == XmlPullParser.START_TAG) {
					tagValue = "";
					// Both roots build the same object; a later root replaces the earlier result
					// and drops fields already set.
					if (tagName.equals("retdata")) {
						result = new GenericResponse();
					} else if (tagName.equals("ReqData")) {
						result = new GenericResponse();
					}
				} else if (eventType == XmlPullParser.TEXT) {
					tagValue += xpp.getText();
				} else if (XmlPullParser.END_TAG == eventType) {

					if (tagName.equals("ErrorCode")) {
						result.setErrorCode(tagValue);
					} else if ("res".equals(tagName)) {
						result.setRes(tagValue);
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
