package com.dalnoza.bhinstitute.mobxz.parser;

import com.dalnoza.bhinstitute.mobxz.model.ProductResponse;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses the XML response of the GetCourseContentURL service.
 */
public class ProductResponseParser {

	
	/**
	 * Parses the items.
	 *
	 * @param xmlResponse
	 *            the xml response
	 * @return the product response, or null on error
	 */
	public static ProductResponse parseItems(String xmlResponse) {
		try {
		    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		    XmlPullParser xpp = factory.newPullParser();

		    xpp.setInput( new StringReader(xmlResponse ) );
			int eventType = xpp.getEventType();
			// This stays null unless a GetCourseContentURLResponse start tag is seen, so a reply
			// without that element also gives null.
			ProductResponse productResponse = null;
			String tagValue = "";
		    
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String tagName =  xpp.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					tagValue = "";
					//start of the response -> create the response object
					if (tagName.equals("GetCourseContentURLResponse")) {
						productResponse = new ProductResponse();
					}
					break;
					
				case XmlPullParser.TEXT:
					// A single text node can arrive as several TEXT events, so the pieces are
					// appended rather than replaced.
					tagValue+= xpp.getText();
					break;
					
				case XmlPullParser.END_TAG:
					// course content url
					if(tagName.equals("GetCourseContentURLResult")){
						// This needs GetCourseContentURLResponse to have opened first. Otherwise
						// productResponse is null here, the exception is caught, and null is
						// returned.
						productResponse.setCourseContentUrl(tagValue);
					}
					
					tagValue = "";
					break;
					default:
						break;
				}
		    	
		    	eventType = xpp.next();
		    }
			
			return productResponse;
	    	
		} catch(Exception e){
			
			e.printStackTrace();
		}

		return null;
		
	}
}
