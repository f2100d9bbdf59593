/*
 * Wraps one HttpURLConnection for a single request. The setters only record the method, body and
 * headers. The first getResponseCode() opens the connection, applies them, writes the body if
 * there is one and caches the status, so setters called after that have no effect.
 * getResponseData() goes through getResponseCode() and then reads either the normal stream or the
 * error stream before disconnecting.
 */
package com.dalnoza.bhinstitute.mobxz.helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request to a service: set it up, then getResponseCode() sends it and
 * getResponseData() reads the reply's body.
 */
public class HttpConnectionHelper {

	private final String url;
	private String requestMethod = "GET";
	private String postData;
	/**
	 * A LinkedHashMap keeps the headers in the order they were set, and setting a name again
	 * replaces its earlier value.
	 */
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private HttpURLConnection connection;
	private int responseCode;

	public HttpConnectionHelper(String url) {
		this.url = url;
	}

	public void setRequestMethod(String requestMethod) {
		this.requestMethod = requestMethod;
	}

	public void setPostData(String postData) {
		this.postData = postData;
	}

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	public void setContentType(String contentType) {
		setHeader("Content-Type", contentType);
	}

	public int getResponseCode() throws IOException {
		if (connection == null) {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(requestMethod);
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			if (postData != null) {
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(postData.getBytes("UTF-8"));
				out.close();
			}
			responseCode = connection.getResponseCode();
		}
		return responseCode;
	}

	public String getResponseData() throws IOException {
		getResponseCode();
		// Statuses of 400 and above are read from the error stream, which can be null when the
		// server sent no body; in that case the method returns an empty string.
		InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			for (int read; (read = in.read(buffer)) != -1;) {
				body.write(buffer, 0, read);
			}
			in.close();
		}
		connection.disconnect();
		return body.toString("UTF-8");
	}
}
