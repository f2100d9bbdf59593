/*
 * Builds a multipart/form-data POST as it goes. The constructor opens the connection and its
 * output stream at once, each addFormField or addFilePart call writes one part straight onto that
 * stream, and finish() writes the closing boundary and then reads the reply. Calls must therefore
 * follow that order, and nothing can be added after finish(). Text goes through the PrintWriter
 * while file bytes go to the raw stream beneath it, so the writer is flushed before and after each
 * file's bytes to keep the two in order.
 */
package com.dalnoza.bhinstitute.mobxz.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A multipart/form-data POST: form fields and files, sent by finish().
 */
public class MultipartUtility {

	private static final String LINE_FEED = "\r\n";

	/**
	 * Taken from the clock when the instance is made, so each instance has its own separator line.
	 */
	private final String boundary = "===" + System.currentTimeMillis() + "===";
	private final String charset;
	private final HttpURLConnection connection;
	private final OutputStream outputStream;
	private final PrintWriter writer;

	/** A null charset means UTF-8. */
	public MultipartUtility(String requestURL, String charset) throws IOException {
		this.charset = charset == null ? "UTF-8" : charset;
		connection = (HttpURLConnection) new URL(requestURL).openConnection();
		connection.setUseCaches(false);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		outputStream = connection.getOutputStream();
		// Autoflush acts only on println, printf and format, so the append calls below flush by
		// hand.
		writer = new PrintWriter(new OutputStreamWriter(outputStream, this.charset), true);
	}

	public void addFormField(String name, String value) {
		writer.append("--" + boundary).append(LINE_FEED);
		writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED);
		writer.append("Content-Type: text/plain; charset=" + charset).append(LINE_FEED);
		writer.append(LINE_FEED).append(value).append(LINE_FEED);
		writer.flush();
	}

	public void addFilePart(String fieldName, File uploadFile) throws IOException {
		writer.append("--" + boundary).append(LINE_FEED);
		writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\""
				+ uploadFile.getName() + "\"").append(LINE_FEED);
		// The type is guessed from the file name's extension, and an unknown one falls back to
		// application/octet-stream.
		String type = HttpURLConnection.guessContentTypeFromName(uploadFile.getName());
		writer.append("Content-Type: " + (type == null ? "application/octet-stream" : type)).append(LINE_FEED);
		writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
		writer.append(LINE_FEED);
		writer.flush();

		InputStream inputStream = new FileInputStream(uploadFile);
		byte[] buffer = new byte[4096];
		for (int read; (read = inputStream.read(buffer)) != -1;) {
			outputStream.write(buffer, 0, read);
		}
		outputStream.flush();
		inputStream.close();
		writer.append(LINE_FEED);
		writer.flush();
	}

	/** Ends the form, sends it and returns the reply's body; a status other than 200 throws. */
	public String finish() throws IOException {
		writer.append("--" + boundary + "--").append(LINE_FEED);
		// Closing the writer also closes the underlying output stream, which ends the request body
		// so that the status can be read.
		writer.close();

		int status = connection.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK) {
			throw new IOException("Server returned non-OK status: " + status);
		}
		InputStream in = connection.getInputStream();
		StringBuilder response = new StringBuilder();
		byte[] buffer = new byte[4096];
		for (int read; (read = in.read(buffer)) != -1;) {
			response.append(new String(buffer, 0, read, charset));
		}
		in.close();
		connection.disconnect();
		return response.toString();
	}
}
