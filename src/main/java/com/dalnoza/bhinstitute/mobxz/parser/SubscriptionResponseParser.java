/*
 * Turns a subscription XML reply into a SubscriptionResponse in two pull-parsing passes. The outer
 * pass in parseResponse creates the response at the retdata start tag, then stores the ErrorCode
 * text and the res text. The res text is itself XML, so parseResTag escapes it, parses it again
 * and fills the response's app list with one SubscriptionData per i element. Any exception in
 * either pass is printed and makes the whole result null.
 */
package com.dalnoza.bhinstitute.mobxz.parser;

import com.dalnoza.bhinstitute.mobxz.model.SubscriptionData;
import com.dalnoza.bhinstitute.mobxz.model.SubscriptionResponse;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SubscriptionResponseParser {

	/**
	 * Parses the subscription response.
	 * 
	 * @param xmlResponse
	 *            the xml response
	 * @return the subscription response
	 */
	public static SubscriptionResponse parseResponse(String xmlResponse) {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(new StringReader(xmlResponse));
			int eventType = xpp.getEventType();
			SubscriptionResponse response = null;
			String tagValue = "";

			while (eventType != XmlPullParser.END_DOCUMENT) {
				String tagName = xpp.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// Text is collected per element: it is cleared at every start and end tag and
					// appended on each TEXT event, so an end tag sees only the text since the
					// previous tag.
					tagValue = "";
					// start of the returned data -> create the response object
					if (tagName.equals("retdata")) {
						response = new SubscriptionResponse();
					}
					break;

				case XmlPullParser.TEXT:
					tagValue += xpp.getText();
					break;

				case XmlPullParser.END_TAG:
					if (tagName.equals("ErrorCode")) {
						// Assumes retdata opened earlier; if ErrorCode or res closes first,
						// response is still null, this call throws, and the catch makes the method
						// return null.
						response.setErrorCode(tagValue);
					} else if ("res".equals(tagName)) {
						response.setRes(tagValue);
						// The inner parse runs as soon as res closes, so an exception from it
						// discards the whole response.
						parseResTag(response, response.getRes());
					}

					tagValue = "";
					break;
				default:
					break;
				}

				eventType = xpp.next();
			}

			return response;

		} catch (Exception e) {

			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Parses the res tag.
	 * 
	 * @param response
	 *            the response
	 * @param xmlData
	 *            the resp string
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private static void parseResTag(SubscriptionResponse response,
			String xmlData) throws XmlPullParserException, IOException {
		// escape raw '&' and '?' so the embedded data can be parsed as XML
		xmlData = xmlData.replaceAll("&", "&amp;");
		// For example a&b?c becomes a&amp;b&#63;c, which the inner parser reads back as a&b?c.
		xmlData = xmlData.replaceAll("\\?", "&#63;");

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser xpp = factory.newPullParser();

		xpp.setInput(new StringReader(xmlData));
		int eventType = xpp.getEventType();
		String tagValue = "";
		boolean isAppItem = false;
		SubscriptionData appData = null;
		// A fresh list is set on every call, so only items from the most recent res element are
		// kept.
		response.setAppList(new ArrayList<SubscriptionData>());
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String tagName = xpp.getName();

			switch (eventType) {
			case XmlPullParser.START_TAG:
				tagValue = "";
				if ("i".equalsIgnoreCase(tagName)) {
					appData = new SubscriptionData();
					isAppItem = true;
				}
				break;
			case XmlPullParser.TEXT:
				tagValue += xpp.getText();
				break;
			case XmlPullParser.END_TAG: {
				if ("i".equalsIgnoreCase(tagName)) {
					isAppItem = false;
					response.getAppList().add(appData);
				} else if (isAppItem
						&& "n".equalsIgnoreCase(tagName)) {
					appData.setName(tagValue);
				} else if (isAppItem
						&& "tl".equalsIgnoreCase(tagName)) {
					appData.setTitle(tagValue);
				} else if (isAppItem
						&& "s".equalsIgnoreCase(tagName)) {
					appData.setStatus(tagValue);
				} else if (isAppItem
						&& "u".equalsIgnoreCase(tagName)) {
					appData.setUserId(tagValue);
				} else if (isAppItem
						&& "p"
								.equalsIgnoreCase(tagName)) {
					appData.setPassword(tagValue);
				} else if (isAppItem
						&& "url".equalsIgnoreCase(tagName)) {
					appData.setLink(tagValue);
				}
				tagValue = "";
				break;
			}
			default:
				break;
			}

			eventType = xpp.next();
		}
	}

}
