/*
 * Sends one form POST over HttpURLConnection and reads the whole answer as UTF-8 text. The body is
 * written exactly as given, so the caller must url-encode it first. Any status outside 200–299
 * becomes an IOException carrying the code. The connection is always disconnected in the finally
 * block.
 */
package com.ixrino.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a url-encoded form and returns the answer.
 */
public class HttpRequest {

	/**
	 * Throws when the post cannot be made or the server does not answer 2xx.
	 */
	public String sendPost(String url, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			// Needed before getOutputStream, otherwise no body can be written.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// Blocks until the server's status line arrives.
			int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				throw new IOException("form post answered " + code);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				answer.write(buf, 0, len);
			}
			in.close();
			return answer.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
