// Stand-in for the Tencent Weibo SDK's HTTP client: real form and multipart posts over HttpURLConnection.
package com.tencent.weibo.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Sends a form or multipart POST over HttpURLConnection and returns the response body as UTF-8
 * text; the multipart post splits the query string back into decoded fields, then appends each
 * file part.
 */
public class QHttpClient {
	public String httpPost(String url, String queryString) throws IOException {
		HttpURLConnection c = open(url, "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(queryString.getBytes("UTF-8"));
		}
		return read(c);
	}

	public String httpPostWithFile(String url, String queryString, List<NameValuePair> files) throws IOException {
		String b = "qhttp" + System.nanoTime();
		HttpURLConnection c = open(url, "multipart/form-data; boundary=" + b);
		try (OutputStream out = c.getOutputStream()) {
			for (String kv : queryString.split("&")) {
				int i = kv.indexOf('=');
				part(out, b, "name=\"" + URLDecoder.decode(kv.substring(0, i), "UTF-8") + "\"");
				out.write((URLDecoder.decode(kv.substring(i + 1), "UTF-8") + "\r\n").getBytes("UTF-8"));
			}
			for (NameValuePair f : files) {
				File file = new File(f.getValue());
				part(out, b, "name=\"" + f.getName() + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream");
				Files.copy(file.toPath(), out);
				out.write("\r\n".getBytes("UTF-8"));
			}
			out.write(("--" + b + "--\r\n").getBytes("UTF-8"));
		}
		return read(c);
	}

	private static HttpURLConnection open(String url, String type) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", type);
		return c;
	}

	private static void part(OutputStream out, String b, String disposition) throws IOException {
		out.write(("--" + b + "\r\nContent-Disposition: form-data; " + disposition + "\r\n\r\n").getBytes("UTF-8"));
	}

	private static String read(HttpURLConnection c) throws IOException {
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}
}
