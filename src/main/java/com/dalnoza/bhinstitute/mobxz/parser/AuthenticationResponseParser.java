/*
 * Turns an authentication reply into an AuthenticationResponse in two passes. parseResponse walks
 * the outer XML, creating the result at retdata and storing the ErrorCode and res text. The res
 * text is itself XML, which parseResTag escapes and parses again to build a MobileSettings from
 * the children of mobilesetting. An exception in either pass makes parseResponse print the stack
 * trace and return null, even when a result was partly built.
 */
package com.dalnoza.bhinstitute.mobxz.parser;

import com.dalnoza.bhinstitute.mobxz.model.AuthenticationResponse;
import com.dalnoza.bhinstitute.mobxz.model.MobileSettings;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AuthenticationResponseParser {

	/**
	 * Parse the response data from the XML server
	 * 
	 * @param xmlData : {@link String}
	 * @return {@link AuthenticationResponse}
	 */
	public static AuthenticationResponse parseResponse(String xmlData) {

		try {
			XmlPullParser xpp = XmlPullParserFactory.newInstance()
					.newPullParser();
			xpp.setInput(new StringReader(xmlData));
			int eventType = xpp.getEventType();
			AuthenticationResponse result = null;
			// Collects text that may arrive in several TEXT events; reset at every tag, so an end
			// tag sees only the text since the tag before it.
			String tagValue = "";
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String tagName = xpp.getName();

				if (eventType == XmlPullParser.START_TAG) {
					tagValue = "";
					// An ErrorCode or res that closes before retdata opens meets a null result,
					// throws, and the method returns null.
					if (tagName.equals("retdata")) {
						result = new AuthenticationResponse();
					}
				} else if (eventType == XmlPullParser.TEXT) {
					tagValue += xpp.getText();
				} else if (XmlPullParser.END_TAG == eventType) {

					if (tagName.equals("ErrorCode")) {
						result.setErrorCode(tagValue);
					} else if ("res".equals(tagName)) {
						result.setRes(tagValue);
						parseResTag(result, result.getRes());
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

	/**
	 * Builds and attaches the MobileSettings; parser errors propagate to parseResponse's catch.
	 */
	private static void parseResTag(AuthenticationResponse result,
			String resTag) throws XmlPullParserException, IOException {

		// Every & is escaped, even existing entities, so "&amp;" turns into "&amp;amp;"; each ?
		// outside "<?" and "?>" becomes a character reference, so an XML declaration stays whole.
		resTag = resTag.replaceAll("&", "&amp;").replaceAll("(?<!<)\\?(?!>)", "&#63;");
		XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
		xpp.setInput(new StringReader(resTag));
		int eventType = xpp.getEventType();
		String tagValue = "";
		// Set only between the mobilesetting start and end tags, so same-named tags elsewhere are
		// ignored.
		boolean isMobileSetting = false;
		MobileSettings mobileSettings = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String tagName = xpp.getName();

			if (eventType == XmlPullParser.START_TAG) {
				tagValue = "";
				// Tag names here match in any case, unlike the outer pass.
				if ("mobilesetting".equalsIgnoreCase(tagName)) {
					mobileSettings = new MobileSettings();
					isMobileSetting = true;
				}
			} else if (eventType == XmlPullParser.TEXT) {
				tagValue += xpp.getText();
			} else if (XmlPullParser.END_TAG == eventType) {
				if ("mobilesetting".equalsIgnoreCase(tagName)) {
					// Settings are attached only when mobilesetting closes; if it never closes,
					// result keeps no settings.
					result.setMobileSettings(mobileSettings);
					isMobileSetting = false;
				} else if (isMobileSetting && "appName".equalsIgnoreCase(tagName)) {
					mobileSettings.setAppName(tagValue);
				}else if (isMobileSetting && "triggerStatus".equalsIgnoreCase(tagName)) {
					// Boolean.parseBoolean gives true only for "true" in any case; "1", "yes" or
					// empty text give false.
					mobileSettings.setTriggerStatus(Boolean.parseBoolean(tagValue));
				} else if (isMobileSetting && "IsLiveChat".equalsIgnoreCase(tagName)) {
					mobileSettings.setLiveChat(Boolean.parseBoolean(tagValue));
				} else  if (isMobileSetting && "LiveChatUrl".equalsIgnoreCase(tagName)) {
					// setLiveChatUrl may swap one exact URL for a longer one; an empty tag passes
					// an empty string.
					mobileSettings.setLiveChatUrl(tagValue);
				} else  if (isMobileSetting && "IsFacebook".equalsIgnoreCase(tagName)) {
					mobileSettings.setFacebook(Boolean.parseBoolean(tagValue));
				} else  if (isMobileSetting && "IsGpsStatus".equalsIgnoreCase(tagName)) {
					mobileSettings.setGpsStatus(Boolean.parseBoolean(tagValue));
				} else  if (isMobileSetting && "IsHelp".equalsIgnoreCase(tagName)) {
					mobileSettings.setHelp(Boolean.parseBoolean(tagValue));
				} else  if (isMobileSetting && "IsLogOut".equalsIgnoreCase(tagName)) {
					mobileSettings.setLogOut(Boolean.parseBoolean(tagValue));
				} else  if (isMobileSetting && "IsMcCalculator".equalsIgnoreCase(tagName)) {
					mobileSettings.setMcCalculator(Boolean.parseBoolean(tagValue));
				} else  if (isMobileSetting && "IsQRCODE".equalsIgnoreCase(tagName)) {
					mobileSettings.setQRCode(Boolean.parseBoolean(tagValue));
				} else  if (isMobileSetting && "offline".equalsIgnoreCase(tagName)) {
					mobileSettings.setOffline(Boolean.parseBoolean(tagValue));
				}else if (isMobileSetting && "bluetooth".equalsIgnoreCase(tagName)) {
					mobileSettings.setBluetooth(Boolean.parseBoolean(tagValue));
				} else if (isMobileSetting && "comment".equalsIgnoreCase(tagName)) {
					mobileSettings.setComment(Boolean.parseBoolean(tagValue));
				}

				tagValue = "";
			}

			eventType = xpp.next();
		}
	}

}
