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
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance(); // Creates
																				// a
																				// new
																				// instance
																				// of
																				// XmlPullParserFactory
																				// that
																				// can
																				// be
																				// used
																				// to
																				// create
																				// XML
																				// pull
																				// parsers.
			XmlPullParser xpp = factory.newPullParser(); // Gets an XmlPullParser
															// using all the
															// factory
															// configuration. The
															// user will need to
															// call setInput(Reader)
															// on the returned
															// parser to setup the
															// input before
															// parsing.

			xpp.setInput(new StringReader(xmlResponse));
			int eventType = xpp.getEventType();
			SubscriptionResponse response = null;
			String currentTag = "";

			while (eventType != XmlPullParser.END_DOCUMENT) {
				String attributeValue = xpp.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					currentTag = "";
					// start of the returned data -> create the response object
					if (attributeValue.equals("retdata")) {
						response = new SubscriptionResponse();
					}
					break;

				case XmlPullParser.TEXT:
					currentTag += xpp.getText();
					break;

				case XmlPullParser.END_TAG:
					if (attributeValue.equals("ErrorCode")) {
						response.setErrorCode(currentTag);
					} else if ("res".equals(attributeValue)) {
						response.setRes(currentTag);
						parseResTag(response, response.getRes());
					}

					currentTag = "";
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
		xmlData = xmlData.replaceAll("\\?", "&#63;");

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance(); // Creates
																			// a
																			// new
																			// instance
																			// of
																			// XmlPullParserFactory
																			// that
																			// can
																			// be
																			// used
																			// to
																			// create
																			// XML
																			// pull
																			// parsers.
		XmlPullParser xpp = factory.newPullParser(); // Gets an XmlPullParser
														// using all the factory
														// configuration. The
														// user will need to
														// call setInput(Reader)
														// on the returned
														// parser to setup the
														// input before parsing.

		xpp.setInput(new StringReader(xmlData));
		int eventType = xpp.getEventType();
		String currentTag = "";
		boolean isMobileSetting = false;
		SubscriptionData appData = null;
		response.setAppList(new ArrayList<SubscriptionData>());
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String attributeValue = xpp.getName();

			switch (eventType) {
			case XmlPullParser.START_TAG:
				currentTag = "";
				if ("i".equalsIgnoreCase(attributeValue)) {
					appData = new SubscriptionData();
					isMobileSetting = true;
				}
				break;
			case XmlPullParser.TEXT:
				currentTag += xpp.getText();
				break;
			case XmlPullParser.END_TAG: {
				if ("i".equalsIgnoreCase(attributeValue)) {
					isMobileSetting = false;
					response.getAppList().add(appData);
				} else if (isMobileSetting
						&& "n".equalsIgnoreCase(attributeValue)) {
					appData.setName(currentTag);
				} else if (isMobileSetting
						&& "tl".equalsIgnoreCase(attributeValue)) {
					appData.setTitle(currentTag);
				} else if (isMobileSetting
						&& "s".equalsIgnoreCase(attributeValue)) {
					appData.setStatus(currentTag);
				} else if (isMobileSetting
						&& "u".equalsIgnoreCase(attributeValue)) {
					appData.setUserId(currentTag);
				} else if (isMobileSetting
						&& "p"
								.equalsIgnoreCase(attributeValue)) {
					appData.setPassword(currentTag);
				} else if (isMobileSetting
						&& "url".equalsIgnoreCase(attributeValue)) {
					appData.setLink(currentTag);
				}
				currentTag = "";
				break;
			}
			default:
				break;
			}

			eventType = xpp.next();
		}
	}

}
